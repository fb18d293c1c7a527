package org.solmerio.lib.commons.date;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

/**
 * The units of a {@link Duration} as written by {@link DurationFormat}, each with its suffix (e.g. "5m").
 */
public enum EDurationUnit {

	/** Days of 24 hours. */
	DAYS("d", ChronoUnit.DAYS),

	/** Hours. */
	HOURS("h", ChronoUnit.HOURS),

	/** Minutes. */
	MINUTES("m", ChronoUnit.MINUTES),

	/** Seconds. */
	SECONDS("s", ChronoUnit.SECONDS),

	/** Milliseconds. */
	MILLISECONDS("ms", ChronoUnit.MILLIS);

	/** The suffix that marks a number as given in this unit. */
	private final String suffix;

	/** The corresponding {@link ChronoUnit}. */
	private final ChronoUnit chronoUnit;

	EDurationUnit(String suffix, ChronoUnit chronoUnit) {
		this.suffix = suffix;
		this.chronoUnit = chronoUnit;
	}

	/** Returns the suffix that marks a number as given in this unit. */
	public String getSuffix() {
		return suffix;
	}

	/** Returns the duration of the given amount of this unit. */
	public Duration toDuration(long amount) {
		return Duration.of(amount, chronoUnit);
	}
}
