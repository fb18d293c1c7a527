package com.melnevo.index.system_info;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.OptionalDouble;

import org.solmerio.lib.commons.test.IndexValueClass;

/** A key-value entry in the system infos. */
@IndexValueClass
public class SystemInfoEntry implements Serializable {

	private static final long serialVersionUID = 1;

	/** Format for numbers, e.g. memory size. */
	public static final NumberFormat FORMAT = NumberFormat.getInstance(Locale.US);
	static {
		// Renders at most one decimal with no trailing zeros, e.g. 12.0 as "12" and 3.456 as
		// "3.5"; US locale fixes the separators.
		FORMAT.setMaximumFractionDigits(1);
		FORMAT.setMinimumFractionDigits(0);
	}

	@JsonProperty(value = "name")
	private final String name;

	@JsonProperty(value = "value")
	private final String value;

	/**
	 * The value as a number, if possible. Used for graphing. If this is
	 * negative, there is no numeric value.
	 */
	@JsonProperty(value = "numericValue")
	private final double numericValue;

	/** Constructor for entries without a numeric value. */
	public SystemInfoEntry(String name, String value) {
		// -1 is the sentinel that getNumericValue maps to empty.
		this(name, value, -1);
	}

	/**
	 * Constructor for double values.
	 */
	public SystemInfoEntry(String name, double value) {
		// A negative numeric value is displayed but treated as having no numeric value.
		this(name, FORMAT.format(value), value);
	}

	/**
	 * Constructor.
	 */
	public SystemInfoEntry(String name, String value, double numericValue) {
		this.name = name;
		this.value = value;
		this.numericValue = numericValue;
	}

	/** @return Name of the info */
	public String getName() {
		return name;
	}

	/** @return Value of the info */
	public String getValue() {
		return value;
	}

	/**
	 * @return The plain numeric value, if possible. Used for graphing.
	 */
	public OptionalDouble getNumericValue() {
		// NaN passes this test and is returned as present.
		if (numericValue < 0) {
			return OptionalDouble.empty();
		}
		return OptionalDouble.of(numericValue);
	}
}
