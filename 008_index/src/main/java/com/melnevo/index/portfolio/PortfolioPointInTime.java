package com.melnevo.index.portfolio;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.time.Duration;
import java.time.LocalDate;

import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
		@JsonSubTypes.Type(value = PortfolioPointInTime.TimestampPointInTime.class, name = "TIMESTAMP"),
		@JsonSubTypes.Type(value = PortfolioPointInTime.TimespanPointInTime.class, name = "TIMESPAN")
})
@IndexValueClass(containedInBackup = true)
/**
 * A point-in-time for portfolio overview baselines.
 * <p>
 * {@link TimestampPointInTime}: The epoch milliseconds of the moment in time.
 * {@link TimespanPointInTime}: The number of days ago. E.g. a value of 5 means a timespan of the last 5 days.
 * The result date is rounded to midnight and the timespan is relative to the date the computation was started.
 */
public sealed interface PortfolioPointInTime extends Serializable permits
		PortfolioPointInTime.TimestampPointInTime,
		PortfolioPointInTime.TimespanPointInTime {

	String VALUE_PROPERTY = "value";

	/**
	 * Resolves this point in time to milliseconds since the epoch.
	 */
	long resolveToEpochMs();

	/**
	 * Point in time on the timestamp axis.
	 *
	 * @param value
	 * 		the epoch milliseconds of the moment in time
	 */
	@IndexValueClass(containedInBackup = true)
	record TimestampPointInTime(
			@JsonProperty(VALUE_PROPERTY) long value
	) implements PortfolioPointInTime {

		@Override
		public long resolveToEpochMs() {
			return value;
		}
	}

	/**
	 * Point in time calculated from an interval at midnight. Example: last 5 days
	 *
	 * @param value
	 * 		the interval as number of days
	 */
	@IndexValueClass(containedInBackup = true)
	record TimespanPointInTime(
			@JsonProperty(VALUE_PROPERTY) long value
	) implements PortfolioPointInTime {

		@Override
		public long resolveToEpochMs() {
			// A timespan of zero or a negative number of days resolves to the current instant, not
			// to a midnight.
			if (value <= 0) {
				return DateTimeUtils.getClock().millis();
			}
			// Midnight of today in the configured zone, minus the number of days. For example, a
			// value of 5 gives midnight five days before today's date.
			long startOfDayMillis = LocalDate.now(DateTimeUtils.getClock())
					.atStartOfDay(DateTimeUtils.getZone())
					.toInstant()
					.minus(Duration.ofDays(value))
					.toEpochMilli();
			// Never resolve to a moment before the start of the epoch
			return Math.max(1, startOfDayMillis);
		}
	}
}
