package com.melnevo.index.issues.radar;

import java.util.Date;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Contains the information relevant for computing the simulated Radar change history.
 */
public record RadarHistorySimulationStep(Date modificationDate, @Nullable String assignee, String state,
										 String description,
										 String component, String keywords) {
	
	/**
	 * Checks if the current simulation step is logically identical to another one while ignoring the modification
	 * timestamp.
	 */
	public boolean equalsIgnoringDate(RadarHistorySimulationStep previousIssueState) {
		// The assignee may be null and is compared null-safely; the other fields are assumed
		// non-null and would throw if not.
		return Objects.equals(previousIssueState.assignee(), assignee) && previousIssueState.state()
				.equals(state) && previousIssueState.description().equals(description) && previousIssueState.component()
				.equals(component) && previousIssueState.keywords().equals(keywords);
	}

	/**
	 * Returns a simulation step with the provided new date that is otherwise identical to this step.
	 */
	public RadarHistorySimulationStep withDate(Date newModificationDate) {
		// Lets a step be re-dated while keeping its content, for use alongside equalsIgnoringDate.
		return new RadarHistorySimulationStep(newModificationDate, assignee, state, description, component, keywords);
	}
	
}
