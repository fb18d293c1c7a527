package com.melnevo.index.quality_report.retrospective;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.QualityArtifactProfile;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.ZonedDateTime;

import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Represents the schedule in which a recurring series of retrospectives are created. This is modeled as a certain
 * number of units of time (e.g., 2 weeks). A retrospective is always at the end of those units as defined by timezone.
 */
@IndexValueClass(containedInBackup = true)
public class RetrospectiveSchedule implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The number of units between retrospectives */
	@QueryParam("number")
	@JsonProperty("number")
	private int number;

	/** The unit of time between retrospectives */
	@Parameter(required = true)
	@QueryParam("unit")
	@JsonProperty(value = "unit", required = true)
	private ERetrospectiveScheduleUnit unit;

	/** The end timestamp of the current retrospective in the schedule. */
	@QueryParam("end-timestamp")
	@JsonProperty("endTimestamp")
	private long endTimestamp;

	/**
	 * The fields stay at their defaults until binding fills them, so number is 0 and unit is null
	 * until set.
	 */
	public RetrospectiveSchedule() {
		// needed for parameter and JSON binding
	}

	public RetrospectiveSchedule(int number, ERetrospectiveScheduleUnit unit, long endTimestamp) {
		this.number = number;
		this.unit = unit;
		this.endTimestamp = endTimestamp;
	}

	/**
	 * Makes a copy so that moving the copy's end time leaves the original unchanged.
	 */
	public RetrospectiveSchedule(RetrospectiveSchedule other) {
		this(other.number, other.unit, other.endTimestamp);
	}

	public long getEndTimestamp() {
		return this.endTimestamp;
	}

	public void setEndTimestamp(long endTimestamp) {
		this.endTimestamp = endTimestamp;
	}

	/**
	 * Throws an exception if the repetition is not set to a positive number, the repetition unit is not set or the end
	 * timestamp is not a whole hour.
	 */
	public void assertScheduleIsValid() throws IllegalArgumentException {
		if (this.number <= 0) {
			throw new IllegalArgumentException("Repetition must be set to a positive number.");
		}

		if (this.unit == null) {
			throw new IllegalArgumentException("Schedule unit must be set.");
		}

		// The hour check uses the zone that DateTimeUtils.atZone applies, so an end time can pass
		// in one zone and fail in another.
		ZonedDateTime end = DateTimeUtils.atZone(this.endTimestamp);
		if (end.getMinute() != 0 || end.getSecond() != 0 || end.getNano() != 0) {
			throw new IllegalArgumentException(
					"End timestamp must be a whole hour. Had " + end.getMinute() + " minutes, " + end.getSecond() + " seconds and " + end.getNano() + " nanoseconds.");
		}
	}

	/**
	 * Calculates the start time of the retrospective ending at the end timestamp as a point in time.
	 */
	public QualityArtifactProfile.QualityArtifactPointInTime calculateStartTimeAsPointInTime() {
		return new QualityArtifactProfile.QualityArtifactPointInTime(QualityArtifactProfile.EQualityArtifactBaselineType.TIMESTAMP,
				this.calculateStartTime(),
				null);
	}

	/**
	 * Calculates the due timestamp for checking if the retrospective should be generated
	 */
	public long calculateNextDueTimestamp() {
		// Adding the units in zone-aware time keeps the local hour across a DST change, so a day
		// added across the change may be 23 or 25 hours long.
		ZonedDateTime currentEndTimeZoned = DateTimeUtils.atZone(this.endTimestamp);
		return currentEndTimeZoned.plus(this.number, this.unit.toChronoUnit()).toInstant().toEpochMilli();
	}

	/**
	 * Adjusts the end time to the next retrospective end time based on the number and
	 * unit of the schedule. Returns the end time before adjustment.
	 */
	public long adjustToNextRetrospectiveEndTime() {
		// The old end time is returned so the caller can still build the retro that just ended.
		long previousEndTimestamp = this.endTimestamp;

		this.endTimestamp = this.calculateNextDueTimestamp();

		return previousEndTimestamp;
	}

	/**
	 * Calculates the start time of the retrospective ending at the end timestamp as a timestamp.
	 */
	public long calculateStartTime() {
		// Like calculateNextDueTimestamp, but steps one period backward, so the period ends
		// exactly at endTimestamp.
		ZonedDateTime currentEndTimeZoned = DateTimeUtils.atZone(this.endTimestamp);
		return currentEndTimeZoned.minus(this.number, this.unit.toChronoUnit()).toInstant().toEpochMilli();
	}

	/**
	 * Gets the number of retrospectives that need to be generated to catch up until the current time (floor'd)
	 * Rounding is done by local date so DST between start and end time is accounted for.
	 */
	public long getNumberOfRetrosToGenerate(long currentTime) {
		// ensure it is set correctly
		this.assertScheduleIsValid();

		// get the start times and end times formatted for rounding
		LocalDate currentEndTimeLocal = DateTimeUtils.atZone(this.endTimestamp).toLocalDate();
		// Only the dates are compared, so the time of day is ignored. If currentTime is before the
		// end, the result is zero or negative.
		LocalDate currentTimeLocal = DateTimeUtils.atZone(currentTime).toLocalDate();

		// floor the number of retros as only retros in the past can be generated
		return this.unit.toChronoUnit().between(currentEndTimeLocal, currentTimeLocal) / this.number;
	}

	/**
	 * Limits the number of retros to generate to a maximum. This is done by updating the endTimestamp of the schedule
	 * to move until maxNumberOfRetrosToGenerate retros need to be created to reach the current time. If it already
	 * takes at most maxNumberOfRetrosToGenerate retros to catch up nothing is done.
	 */
	public void limitRetrosToGenerate(long currentTime, long maxNumberOfRetrosToGenerate) {
		// This also validates the schedule and throws if it is invalid.
		long numberOfRetrosToGenerate = getNumberOfRetrosToGenerate(currentTime);
		// For example, 10 retros due with a limit of 3 gives 7 to skip.
		long retrosToSkip = numberOfRetrosToGenerate - maxNumberOfRetrosToGenerate;

		if (retrosToSkip <= 0) {
			// nothing to do, retros to generate fits limit
			return;
		}

		// move end timestamp forward past the skipped retros
		ZonedDateTime currentEndTimeZoned = DateTimeUtils.atZone(this.endTimestamp);
		// With a 2-week unit and 7 retros skipped, the end moves forward 14 weeks, so exactly the
		// limit is left to generate.
		this.endTimestamp = currentEndTimeZoned.plus(retrosToSkip * this.number, this.unit.toChronoUnit()).toInstant().toEpochMilli();
	}

}
