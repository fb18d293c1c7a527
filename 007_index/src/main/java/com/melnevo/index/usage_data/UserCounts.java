package com.melnevo.index.usage_data;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Number of users for various periods of time for {@link UsageInfo}
 *
 * The jackson annotations allow deserialization while keeping the record
 * immutable.
 */
public record UserCounts(int lastDay,
						 @JsonProperty("lastWeek") int lastWeek,
						 @JsonProperty("lastMonth") int lastMonth,
						 @JsonProperty("lastQuarter") int lastQuarter,
						 @JsonProperty("last180Days") int last180Days,
						 @JsonProperty("lastYear") int lastYear) {

	/**
	 * Overridden accessors repeat the property name so that serialization and deserialization use
	 * the same JSON field.
	 */
	@JsonProperty("lastWeek")
	@Override
	public int lastWeek() {
		return lastWeek;
	}

	@JsonProperty("lastMonth")
	@Override
	public int lastMonth() {
		return lastMonth;
	}

	@JsonProperty("lastQuarter")
	@Override
	public int lastQuarter() {
		return lastQuarter;
	}

	@JsonProperty("last180Days")
	@Override
	public int last180Days() {
		return last180Days;
	}

	@JsonProperty("lastYear")
	@Override
	public int lastYear() {
		return lastYear;
	}
}
