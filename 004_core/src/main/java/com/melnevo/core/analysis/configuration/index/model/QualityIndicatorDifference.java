package com.melnevo.core.analysis.configuration.index.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * <p>
 * Contains the differences between two versions of the same instance analysis profile or quality indicator model
 * definition.
 * </p>
 *
 * @param name                        The name of the affected object.
 * @param oldName                     The old name if the name has changed, otherwise null.
 * @param addedAnalysisGroups         All analysis groups that were added compared between the two files.
 * @param removedAnalysisGroups       All analysis groups that were removed compared between the two files.
 * @param changesOtherOptions         All options that changed besides the name compared between the two files.
 * @param analysisGroupDifferences    All analysis group differences.
 */
public record QualityIndicatorDifference(
		@JsonProperty("name") String name,
		@JsonProperty("oldName") @Nullable String oldName,
		@JsonProperty("addedAnalysisGroups") List<AnalysisGroup> addedAnalysisGroups,
		@JsonProperty("removedAnalysisGroups") List<AnalysisGroup> removedAnalysisGroups,
		@JsonProperty("analysisGroupsDifference") List<AnalysisGroupDifference> analysisGroupDifferences,
		@JsonProperty("changesOtherOptions") List<String[]> changesOtherOptions) {

	/** Whether this difference object does not contain any differences. */
	public boolean isEmpty() {
		// A null or empty oldName, or one equal to name, counts as no rename. Nested group
		// differences must all be empty too. A null name throws NullPointerException.
		return (name.equals(oldName) || oldName == null || oldName.isEmpty()) && addedAnalysisGroups.isEmpty() &&
				removedAnalysisGroups.isEmpty() && changesOtherOptions.isEmpty() &&
				analysisGroupDifferences.stream().allMatch(AnalysisGroupDifference::isEmpty);
	}

}
