package com.melnevo.core.analysis.configuration.index.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Represents the difference between two {@link QualityIndicator}s.
 * Provides indication of whether the two objects have differences and detailed information on what the changes were.
 */
public record QualityIndicatorDifference(
		@JsonProperty String name,
		@JsonProperty @Nullable String oldName,
		@JsonProperty List<AnalysisGroup> addedAnalysisGroups,
		@JsonProperty List<AnalysisGroup> removedAnalysisGroups,
		@JsonProperty("analysisGroupsDifference") List<AnalysisGroupDifference> analysisGroupDifferences,
		@JsonProperty List<String[]> changesOtherOptions
) {

	/**
	 * Checks whether this difference contains any changes.
	 * @return true, if there are no difference between the old and new configuration.
	 */
	public boolean isEmpty() {
		// A missing or empty old name counts as no rename, so only a real change of name makes the
		// difference non-empty.
		return (name.equals(oldName) || oldName == null || oldName.isEmpty())
				&& addedAnalysisGroups.isEmpty()
				&& removedAnalysisGroups.isEmpty()
				&& changesOtherOptions.isEmpty()
				&& analysisGroupDifferences.stream().allMatch(AnalysisGroupDifference::isEmpty);
	}
}
