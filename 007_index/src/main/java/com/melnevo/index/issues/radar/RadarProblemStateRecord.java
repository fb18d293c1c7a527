/*
 * Pairs one edit-history entry with an optional description, and decides against the previous
 * issue snapshot whether that entry changes the issue.
 */
package com.melnevo.index.issues.radar;

import com.melnevo.index.issues.radar.model.RadarProblemDescription;
import com.melnevo.index.issues.radar.model.RadarProblemHistory;
import com.melnevo.wia.MelnevoIssue;

import org.checkerframework.checker.nullness.qual.Nullable;

public record RadarProblemStateRecord(RadarProblemHistory historyRecord, @Nullable RadarProblemDescription description) {

	public String getDescriptionAtThisTime(MelnevoIssue previousProblemState) {
		if (description != null) {
			return description.text();
		}
		// No description was recorded with this entry, so the previous snapshot's text stays in
		// effect.
		return previousProblemState.getDescription();
	}

	public boolean hasChanged(MelnevoIssue previousIssueState) {
		String description = getDescriptionAtThisTime(previousIssueState);
		return historyRecord().hasChanged(previousIssueState, description);
	}
}
