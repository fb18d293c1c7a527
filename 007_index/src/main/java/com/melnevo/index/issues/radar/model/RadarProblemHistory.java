package com.melnevo.index.issues.radar.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.wia.MelnevoIssue;

import java.util.Date;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * One edit of a problem, carrying the state transition and assignee after the edit.
 */
public record RadarProblemHistory(@JsonProperty("changedAt") Date changeDate,
								  @JsonProperty RadarUser changedBy,
								  @JsonProperty RadarUser assignee,
								  @JsonProperty("changedState") String newState,
								  @JsonProperty String previousState) implements RadarChangeRecord {

	/**
	 * Checks whether this edit changes the state, or whether its assignee or the given description differ from the
	 * given previous {@link MelnevoIssue} version.
	 */
	public boolean hasChanged(MelnevoIssue previousIssueVersion, String description) {
		// Throws if assignee is null; the email itself may be null.
		String newAssignee = assignee().email();
		// newState must be non-null; the assignee comparison tolerates nulls via Objects.equals.
		return !newState().equals(previousState())
				|| !Objects.equals(newAssignee, previousIssueVersion.getAssignee())
				|| !description.equals(previousIssueVersion.getDescription());
	}

	@Override
	public int compareTo(@NonNull RadarChangeRecord other) {
		// Orders by change date, consistent with RadarProblemDescription so both can be sorted
		// together.
		return changeDate().compareTo(other.changeDate());
	}
}
