/*
 * Shared contract for metric results shown on a merge request, covering single-metric and group
 * results through the sealed permits; results sort case-insensitively by text description, not by
 * name.
 */
package com.melnevo.index.merge_request.metrics;

import com.melnevo.index.links.MelnevoLinkProvider;

import org.checkerframework.checker.nullness.qual.Nullable;

public sealed interface IMergeRequestMetricEvaluationResult extends Comparable<IMergeRequestMetricEvaluationResult>
		permits IMergeRequestSingleMetricAssessmentEvaluationResult, IMergeRequestMetricGroupEvaluationResult {
	/**
	 * Orders evaluation results by their text description, ignoring case.
	 */
	@Override
	default int compareTo(IMergeRequestMetricEvaluationResult other) {
		return this.getTextDescription().compareToIgnoreCase(other.getTextDescription());
	}

	String getTextDescription();

	/**
	 * The warning text may be null; the evaluated group forwards it with its five category counts
	 * to the link provider.
	 */
	String getBadgeLink(MelnevoLinkProvider linkProvider, @Nullable String incompleteBuildWarningText);

	String getName();
}
