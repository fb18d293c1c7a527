package org.solmerio.lib.commons.filesystem;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Binary units of data size (powers of 1024), ordered from smallest to largest.
 */
public enum ByteUnit {

	/** Single bytes. */
	BYTES("B"),

	/** 1024 bytes. */
	KIBIBYTES("KiB"),

	/** 1024 KiB. */
	MEBIBYTES("MiB"),

	/** 1024 MiB. */
	GIBIBYTES("GiB"),

	/** 1024 GiB. */
	TEBIBYTES("TiB");

	/** Pattern for a measurement such as {@code "1 MiB"} or {@code "512KiB"}. */
	private static final Pattern MEASUREMENT_PATTERN = Pattern.compile("\\s*(\\d+)\\s*([a-zA-Z]+)\\s*");

	/** The abbreviation, e.g. "MiB". */
	private final String abbreviation;

	ByteUnit(String abbreviation) {
		this.abbreviation = abbreviation;
	}

	/** Returns the abbreviation of this unit, e.g. "MiB". */
	public String getAbbreviation() {
		return abbreviation;
	}

	/** Returns the number of bytes in one unit. */
	private long bytesPerUnit() {
		return 1L << (10 * ordinal());
	}

	/**
	 * Returns how many of the given (smaller or equal) unit make up one of this unit, e.g.
	 * {@code GIBIBYTES.getMultiplier(MEBIBYTES)} is 1024.
	 */
	public long getMultiplier(ByteUnit smallerUnit) {
		return bytesPerUnit() / smallerUnit.bytesPerUnit();
	}

	/** Converts the given amount of this unit to the given target unit (rounding down). */
	private long convertTo(long amount, ByteUnit target) {
		if (compareTo(target) >= 0) {
			return amount * getMultiplier(target);
		}
		return amount / target.getMultiplier(this);
	}

	/** Converts the given amount of this unit to bytes. */
	public long toBytes(long amount) {
		return convertTo(amount, BYTES);
	}

	/** Converts the given amount of this unit to KiB (rounding down). */
	public long toKibiBytes(long amount) {
		return convertTo(amount, KIBIBYTES);
	}

	/** Converts the given amount of this unit to MiB (rounding down). */
	public long toMebiBytes(long amount) {
		return convertTo(amount, MEBIBYTES);
	}

	/** Converts the given amount of this unit to GiB (rounding down). */
	public long toGibiBytes(long amount) {
		return convertTo(amount, GIBIBYTES);
	}

	/**
	 * Parses a measurement consisting of a whole number and a unit abbreviation (e.g. {@code "1 MiB"}, case
	 * insensitive) and returns it in the given target unit (rounding down).
	 *
	 * @throws IllegalArgumentException
	 *             if the text is no valid measurement.
	 */
	public static long parseUnitMeasurementAs(String measurement, ByteUnit targetUnit) {
		Matcher matcher = MEASUREMENT_PATTERN.matcher(measurement);
		if (!matcher.matches()) {
			throw new IllegalArgumentException("Not a valid data size: " + measurement);
		}
		long amount = Long.parseLong(matcher.group(1));
		String unitText = matcher.group(2).toLowerCase(Locale.ROOT);
		for (ByteUnit unit : values()) {
			if (unit.abbreviation.toLowerCase(Locale.ROOT).equals(unitText)) {
				return unit.convertTo(amount, targetUnit);
			}
		}
		throw new IllegalArgumentException("Unknown data size unit in: " + measurement);
	}
}
