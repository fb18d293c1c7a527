/*
 * One change entry in a problem's history, read from the JSON properties changedAt, changedBy,
 * assignee, changedState and component; only assignee may be null. Entries order against any
 * RadarChangeRecord by change date alone.
 */
package com.melnevo.index.issues.radar.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
public record RadarProblemHistory(
		@JsonProperty("changedAt") Date changeDate,
		@JsonProperty("changedBy") RadarUser changedBy,
		@JsonProperty("assignee") @Nullable RadarUser assignee,
		@JsonProperty("changedState") String newState,
		@JsonProperty("component") RadarComponent component
) implements RadarChangeRecord {

	@Override
	public int compareTo(RadarChangeRecord other) {
		// Earlier dates sort first. Two entries with the same date compare as 0 even when their
		// other fields differ.
		return changeDate().compareTo(other.changeDate());
	}

	@Override
	@JsonProperty("changedAt")
	public Date changeDate() {
		return changeDate;
	}

	@JsonProperty("changedBy")
	public RadarUser changedBy() {
		return changedBy;
	}

	@JsonProperty("assignee")
	public @Nullable RadarUser assignee() {
		return assignee;
	}

	@JsonProperty("changedState")
	public String newState() {
		return newState;
	}

	@JsonProperty("component")
	public RadarComponent component() {
		return component;
	}
}
