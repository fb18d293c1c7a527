package com.melnevo.core.user;

import java.time.Duration;
import java.time.Period;
import java.time.temporal.TemporalAmount;

import org.solmerio.lib.commons.date.DurationUtils;

/**
 * Defines various time periods which are commonly used to trace the user activities.
 */
public enum EUserActivityPeriods {
	
	/**
	 * LAST_DAY and LAST_WEEK are exact Durations, while the month and day-count periods are
	 * calendar Periods, so adding them to an instant may need a zone-aware temporal rather than a
	 * bare Instant.
	 */
	LAST_DAY("Last day", Duration.ofHours(24)), LAST_WEEK("Last week", DurationUtils.ONE_WEEK),
	LAST_MONTH("Last month", Period.ofDays(30)), LAST_90DAYS("Last 90 days", Period.ofDays(90)),
	LAST_180DAYS("Last 180 days", Period.ofDays(180)), LAST_YEAR("Last year", DurationUtils.ONE_YEAR);
	
	private final String name;
	private final TemporalAmount amount;
	
	/**
	 * The display text is passed as "description" and kept in the field returned by getName.
	 */
	EUserActivityPeriods(String description, TemporalAmount amount) {
		this.name = description;
		this.amount = amount;
	}
	
	public String getName() {
		return name;
	}
	
	/** The offset from the current instant for this activity period. */
	public TemporalAmount getAmount() {
		return amount;
	}
	
}
