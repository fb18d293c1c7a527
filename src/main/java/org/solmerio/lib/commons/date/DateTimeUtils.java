package org.solmerio.lib.commons.date;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Access to the current time and time zone and formatting of timestamps. All "now" methods read the same
 * {@link Clock}, which is the system clock in the server's default zone unless replaced by
 * {@link #setFixedClock(Instant)} (e.g. for debugging and tests), so that all time-dependent code sees the same
 * time.
 */
public class DateTimeUtils {

	/** Formatter for dates and times shown in the UI. */
	public static final DateTimeFormatter UI_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss",
			Locale.ENGLISH);

	/** Formatter for dates and times in mails, which also names the time zone. */
	private static final DateTimeFormatter MAIL_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm z",
			Locale.ENGLISH);

	/**
	 * The latest instant that can still be converted to epoch milliseconds (see {@link Instant#toEpochMilli()}),
	 * unlike {@link Instant#MAX}.
	 */
	public static final Instant MAX_SAFE_INSTANT = Instant.ofEpochMilli(Long.MAX_VALUE);

	/** The clock used for all time queries. */
	private static volatile Clock clock = Clock.systemDefaultZone();

	private DateTimeUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the clock used for all time queries. */
	public static Clock getClock() {
		return clock;
	}

	/** Fixes the clock to the given instant (in the server's default zone) until {@link #resetClock()} is called. */
	public static void setFixedClock(Instant instant) {
		clock = Clock.fixed(instant, ZoneId.systemDefault());
	}

	/** Resets the clock to the system clock in the server's default zone. */
	public static void resetClock() {
		clock = Clock.systemDefaultZone();
	}

	/** Applies the given function (e.g. {@code LocalDate::now}) to the clock and returns its result. */
	public static <T> T withClock(Function<Clock, T> function) {
		return function.apply(clock);
	}

	/** Returns the current instant. */
	public static Instant now() {
		return clock.instant();
	}

	/** Returns the current time in milliseconds since the epoch. */
	public static long millisNow() {
		return clock.millis();
	}

	/** Returns the current date and time in the configured zone (see {@link #getZone()}). */
	public static ZonedDateTime zonedNow() {
		return ZonedDateTime.now(clock);
	}

	/** Returns the configured time zone, i.e. the zone of the clock (by default that of the server). */
	public static ZoneId getZone() {
		return clock.getZone();
	}

	/** Returns the given instant in the configured zone. */
	public static ZonedDateTime atZone(Instant instant) {
		return instant.atZone(getZone());
	}

	/** Returns the given timestamp (milliseconds since the epoch) in the configured zone. */
	public static ZonedDateTime atZone(long timestamp) {
		return atZone(Instant.ofEpochMilli(timestamp));
	}

	/** Returns the amount of time from {@code start} to {@code end} in the given unit, truncated. */
	public static long diff(Instant start, Instant end, TimeUnit unit) {
		return unit.convert(Duration.between(start, end));
	}

	/** Creates a formatter for the given pattern which does not depend on the default locale. */
	public static DateTimeFormatter createDateTimeFormatter(String pattern) {
		return DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH);
	}

	/** Formats the given timestamp (milliseconds since the epoch) in the configured zone with the given formatter. */
	public static String formatTimestamp(long timestamp, DateTimeFormatter formatter) {
		return formatter.format(atZone(timestamp));
	}

	/** Formats the given timestamp (milliseconds since the epoch) for display in the UI. */
	public static String getUiFormattedDateString(long timestamp) {
		return formatTimestamp(timestamp, UI_FORMATTER);
	}

	/** Formats the given timestamp (milliseconds since the epoch) for mails, including the time zone. */
	public static String getMailFormattedDateString(long timestamp) {
		return formatTimestamp(timestamp, MAIL_FORMATTER);
	}
}
