package org.solmerio.lib.commons.date;

import java.time.Duration;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Constants and helpers for {@link Duration}s.
 */
public class DurationUtils {

	/** One second. */
	public static final Duration ONE_SECOND = Duration.ofSeconds(1);

	/** One minute. */
	public static final Duration ONE_MINUTE = Duration.ofMinutes(1);

	/** One hour. */
	public static final Duration ONE_HOUR = Duration.ofHours(1);

	/** One week (seven days). */
	public static final Duration ONE_WEEK = Duration.ofDays(7);

	/** One month, as a fixed duration of 30 days. */
	public static final Duration ONE_MONTH = Duration.ofDays(30);

	/** One year, as a fixed duration of 365 days. */
	public static final Duration ONE_YEAR = Duration.ofDays(365);

	private DurationUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns whether at least the given duration has passed since the given timestamp (milliseconds since the
	 * epoch), measured with {@link DateTimeUtils#millisNow()}.
	 */
	public static boolean hasElapsed(Duration duration, long timestamp) {
		return DateTimeUtils.millisNow() - timestamp >= duration.toMillis();
	}

	/** Same as {@link #hasElapsed(Duration, long)}. */
	public static boolean elapsed(Duration duration, long timestamp) {
		return hasElapsed(duration, timestamp);
	}

	/** Returns the smaller of the two durations. */
	public static Duration getSmallerDuration(Duration duration1, Duration duration2) {
		return duration1.compareTo(duration2) <= 0 ? duration1 : duration2;
	}

	/** Formats the duration for log and status messages, e.g. "1h 5m 30s" (see {@link DurationFormat#format}). */
	public static String formatDurationHumanReadable(Duration duration) {
		return DurationFormat.format(duration);
	}
}
