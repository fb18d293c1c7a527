package com.melnevo.index.merge_request.metrics;

import java.util.Set;

/**
 * Groups sets of evaluated metrics and metric groups of a merge request pipeline that should be displayed in the
 * report.
 *
 * @param evaluatedMetrics      Set of evaluated metrics that should be shown in the report.
 * @param evaluatedMetricGroups Set of evaluated metric groups that should be shown in the report.
 */
public record MergeRequestMetricThresholdsInfo(Set<IMergeRequestSingleMetricAssessmentEvaluationResult> evaluatedMetrics,
                                               Set<IMergeRequestMetricGroupEvaluationResult> evaluatedMetricGroups) {
}
