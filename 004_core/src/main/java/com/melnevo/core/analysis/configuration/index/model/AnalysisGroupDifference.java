package com.melnevo.core.analysis.configuration.index.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The difference between two instances of {@link AnalysisGroup} for the
 * different versions.
 *
 * @param name               name of the analysis group
 * @param addedChecks        checks that were added
 * @param removedChecks      checks that were removed
 * @param changedCheckOption options where something was changed
 */
public record AnalysisGroupDifference(@JsonProperty("name") String name,
									  @JsonProperty("addedChecks") List<String[]> addedChecks,
									  @JsonProperty("removedChecks") List<String[]> removedChecks,
									  @JsonProperty("changedCheckOption") List<String[]> changedCheckOption) {

	/**
	 * Returns true if this is an empty difference object.
	 */
	public boolean isEmpty() {
		// A difference is empty only when no check was added, removed or changed; the name alone
		// does not count as a change.
		return addedChecks.isEmpty() && removedChecks.isEmpty() && changedCheckOption.isEmpty();
	}
}
