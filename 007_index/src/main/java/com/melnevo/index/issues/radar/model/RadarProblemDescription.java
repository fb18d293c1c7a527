/*
 * One dated entry in a problem's description history. It orders by date against any other change
 * record and can merge with another entry of the same date.
 */
package com.melnevo.index.issues.radar.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.Date;

import org.checkerframework.checker.nullness.qual.NonNull;

public record RadarProblemDescription(@JsonProperty("addedAt") Date addedDate,
									  @JsonProperty String text) implements RadarChangeRecord {


	/** Combines this issue description and the passed one into a single one. */
	public RadarProblemDescription combine(RadarProblemDescription otherDescription) {
		// Only entries with equal dates may merge; otherwise an IllegalArgumentException is
		// thrown. The texts are joined with a blank line, so "a" and "b" give "a\n\nb".
		Preconditions.checkArgument(addedDate.equals(otherDescription.addedDate));
		return new RadarProblemDescription(addedDate, text + "\n\n" + otherDescription.text);
	}

	@Override
	public int compareTo(@NonNull RadarChangeRecord other) {
		return addedDate().compareTo(other.changeDate());
	}

	@Override
	public Date changeDate() {
		return addedDate;
	}
}
