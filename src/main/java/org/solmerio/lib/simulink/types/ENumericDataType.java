package org.solmerio.lib.simulink.types;

import java.math.BigDecimal;

/**
 * The built-in numeric data types of Simulink with their value ranges. The constant names are the upper-case data
 * type names (e.g. {@code INT8} for {@code int8}).
 */
public enum ENumericDataType {

	/** boolean: 0 to 1. */
	BOOLEAN("0", "1"),

	/** int8. */
	INT8("-128", "127"),

	/** uint8. */
	UINT8("0", "255"),

	/** int16. */
	INT16("-32768", "32767"),

	/** uint16. */
	UINT16("0", "65535"),

	/** int32. */
	INT32("-2147483648", "2147483647"),

	/** uint32. */
	UINT32("0", "4294967295"),

	/** int64. */
	INT64("-9223372036854775808", "9223372036854775807"),

	/** uint64. */
	UINT64("0", "18446744073709551615"),

	/** half (IEEE 754 half precision). */
	HALF("-65504", "65504"),

	/** single (IEEE 754 single precision). */
	SINGLE("-3.4028234663852886E38", "3.4028234663852886E38"),

	/** double (IEEE 754 double precision). */
	DOUBLE("-1.7976931348623157E308", "1.7976931348623157E308");

	/** The smallest value. */
	private final BigDecimal min;

	/** The largest value. */
	private final BigDecimal max;

	ENumericDataType(String min, String max) {
		this.min = new BigDecimal(min);
		this.max = new BigDecimal(max);
	}

	/** Returns the smallest value of the type. */
	public BigDecimal min() {
		return min;
	}

	/** Returns the largest value of the type. */
	public BigDecimal max() {
		return max;
	}

	/** Returns whether the type is a floating point type. */
	public boolean isFloatingPoint() {
		return this == HALF || this == SINGLE || this == DOUBLE;
	}

	/** Returns whether the range of this type contains the range of the other type. */
	public boolean contains(ENumericDataType other) {
		return min.compareTo(other.min) <= 0 && max.compareTo(other.max) >= 0;
	}
}
