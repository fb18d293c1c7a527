package com.melnevo.index.issues.radar;

import com.melnevo.index.issues.radar.model.RadarProblemDescription;
import com.melnevo.index.issues.radar.model.RadarProblemHistory;
import com.melnevo.index.issues.radar.model.RadarUser;

import java.util.Optional;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * The exact items edited in a specific edit. Note that the content of the edit record is filled according to the points in time of the {@link RadarProblemHistory}, but the descriptions were only available for certain points in time. The record will contain the description that was actually in place at the time of the edit record mentioned in {@link RadarProblemStateRecord#historyRecord()}
 */
@NullMarked
public record RadarProblemStateRecord(RadarProblemHistory historyRecord, RadarProblemDescription description,
									  String currentKeywords) {

	/**
	 * Returns true if this record has any changes compared to the previous issue state.
	 * */
	public boolean hasChanged(@Nullable RadarHistorySimulationStep previousIssueState) {
		// With no prior state, for example for a new problem, every record counts as a change.
		if (previousIssueState == null) {
			return true;
		} else {
			// Comparing steps while ignoring the date means an edit that only changes the
			// timestamp does not count as a change.
			return !this.toHistorySimulationStep().equalsIgnoringDate(previousIssueState);
		}
	}

	private @Nullable String getAssigneeEmail() {
		// An edit without an assignee maps to a null email rather than failing.
		return Optional.ofNullable(historyRecord.assignee()).map(RadarUser::email).orElse(null);
	}

	public RadarHistorySimulationStep toHistorySimulationStep() {
		return new RadarHistorySimulationStep(historyRecord.changeDate(), getAssigneeEmail(),
				historyRecord.newState(),
				description.text(), historyRecord.component().fullName(), currentKeywords);
	}
}
