/*
 * Group results add the set of their single-metric results; the evaluated group fills it from its
 * five category lists.
 */
package com.melnevo.index.merge_request.metrics;

import java.util.Set;

public sealed interface IMergeRequestMetricGroupEvaluationResult extends IMergeRequestMetricEvaluationResult
		permits MergeRequestEvaluatedMetricGroup, MergeRequestMetricGroupEvaluationError {
	Set<IMergeRequestSingleMetricAssessmentEvaluationResult> getIndividualMetricEvaluationResults();
}
