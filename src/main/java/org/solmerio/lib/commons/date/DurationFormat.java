package org.solmerio.lib.commons.date;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Textual format of {@link Duration}s as used in options: numbers with a unit suffix (see {@link EDurationUnit}),
 * e.g. "1d 2h 30m 15s 500ms". {@link #format(Duration)} writes the canonical form, which {@link #parse} reads
 * back.
 */
public class DurationFormat {

	/** A bare, non-negative number, which is interpreted in the default unit. */
	private static final Pattern BARE_NUMBER = Pattern.compile("\\d+");

	/** A sequence of numbers with unit suffixes, optionally separated by whitespace. */
	private static final Pattern DURATION = Pattern.compile("(\\s*\\d+\\s*(ms|d|h|m|s))+\\s*",
			Pattern.CASE_INSENSITIVE);

	/** One number with its unit suffix. */
	private static final Pattern PART = Pattern.compile("(\\d+)\\s*(ms|d|h|m|s)", Pattern.CASE_INSENSITIVE);

	private DurationFormat() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Parses the given text, e.g. "2h 30m" or "90s". A bare number is interpreted in the given default unit, e.g.
	 * "5" with {@link EDurationUnit#MINUTES} gives five minutes. Surrounding whitespace is ignored.
	 *
	 * @throws IllegalArgumentException
	 * 		if the text is not a valid duration
	 */
	public static Duration parse(String text, EDurationUnit defaultUnit) {
		String trimmed = text.trim();
		try {
			if (BARE_NUMBER.matcher(trimmed).matches()) {
				return defaultUnit.toDuration(Long.parseLong(trimmed));
			}
			if (!DURATION.matcher(trimmed).matches()) {
				throw new IllegalArgumentException("Invalid duration: '" + text + "'");
			}
			Duration result = Duration.ZERO;
			Matcher matcher = PART.matcher(trimmed);
			while (matcher.find()) {
				result = result.plus(unitForSuffix(matcher.group(2)).toDuration(Long.parseLong(matcher.group(1))));
			}
			return result;
		} catch (ArithmeticException e) {
			// NumberFormatException is an IllegalArgumentException already; overflows are reported the same way.
			throw new IllegalArgumentException("Duration too long: '" + text + "'", e);
		}
	}

	/** Returns the unit for the given suffix (case-insensitive). */
	private static EDurationUnit unitForSuffix(String suffix) {
		String lowerCaseSuffix = suffix.toLowerCase(Locale.ROOT);
		for (EDurationUnit unit : EDurationUnit.values()) {
			if (unit.getSuffix().equals(lowerCaseSuffix)) {
				return unit;
			}
		}
		throw new IllegalArgumentException("Unknown duration unit: " + suffix);
	}

	/**
	 * Formats the duration in canonical form, i.e. its non-zero days, hours, minutes, seconds and milliseconds, e.g.
	 * "1d 2h 30m". A zero duration gives "0s".
	 */
	public static String format(Duration duration) {
		List<String> parts = new ArrayList<>();
		addPart(parts, duration.toDaysPart(), EDurationUnit.DAYS);
		addPart(parts, duration.toHoursPart(), EDurationUnit.HOURS);
		addPart(parts, duration.toMinutesPart(), EDurationUnit.MINUTES);
		addPart(parts, duration.toSecondsPart(), EDurationUnit.SECONDS);
		addPart(parts, duration.toMillisPart(), EDurationUnit.MILLISECONDS);
		if (parts.isEmpty()) {
			return "0" + EDurationUnit.SECONDS.getSuffix();
		}
		return String.join(" ", parts);
	}

	/** Adds the amount with the unit's suffix to the parts unless it is zero. */
	private static void addPart(List<String> parts, long amount, EDurationUnit unit) {
		if (amount != 0) {
			parts.add(amount + unit.getSuffix());
		}
	}
}
