package com.melnevo.index.merge_request.metrics;

import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfigurationException;
import com.melnevo.core.analysis.configuration.model.option.metric_badges.MetricBadgesConfigurationEntry;
import com.melnevo.index.metrics.assessment.ETrend;
import com.melnevo.index.metrics.assessment.MetricAssessment;

import java.util.Optional;

/**
 * Represents the results of evaluating one metric for the merge request. You can create an instance
 * of this interface using
 * {@link IMergeRequestSingleMetricAssessmentEvaluationResult#fromSuccess} and
 * {@link IMergeRequestSingleMetricAssessmentEvaluationResult#fromError}.
 * <p>
 * Note: The interface exists to mirror the structure of instances of metric group assessments, which are
 * represented by an interface that can either be an error or a successful evaluation result.
 */
public sealed interface IMergeRequestSingleMetricAssessmentEvaluationResult extends IMergeRequestMetricEvaluationResult
		permits MergeRequestEvaluatedSingleMetricAssessment, MergeRequestSingleMetricAssessmentError {
	/**
	 * Create an instance of evaluation result for a metric from its {@link MetricAssessment}. This is the successful
	 * variant of this interface.
	 */
	static IMergeRequestSingleMetricAssessmentEvaluationResult fromSuccess(MetricAssessment metricAssessment) {
		return new MergeRequestEvaluatedSingleMetricAssessment(metricAssessment);
	}

	/**
	 * Create an instance of evaluation result for a metric that encountered an error. This is the failure variant of
	 * this interface.
	 */
	static IMergeRequestSingleMetricAssessmentEvaluationResult fromError(MetricBadgesConfigurationEntry metricDescription,
			MetricThresholdConfigurationException exception) {
		return new MergeRequestSingleMetricAssessmentError(metricDescription, exception);
	}

	/**
	 * Returns the measured value of the metric as a string. This string is formatted to be more readable and less
	 * precise.
	 */
	Optional<String> getFormattedMetricValue();

	/**
	 * Returns the delta of the metric value as a formatted string.
	 */
	Optional<String> getFormattedMetricDelta();

	/** Whether the metric has a delta value. */
	boolean hasDelta();

	/**
	 * Returns the {@link ETrend} of the metric, which indicates whether the metric is improving, unchanged, or
	 * deteriorating.
	 */
	ETrend getMetricTrend();

	/** Whether the metric newly violates a threshold. */
	boolean isNewThresholdViolation();

	/**
	 * Returns the threshold of the metric as a formatted string, if present.
	 */
	Optional<String> getFormattedMetricThreshold();

	/** Whether low values of the metric indicate bad quality. */
	boolean lowIsBad();
}
