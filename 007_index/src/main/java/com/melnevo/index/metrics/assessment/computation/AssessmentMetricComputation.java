/*
 * Rates and compares assessment-typed metric values within the shared base-class flow. Trend and
 * delta are handed to library helpers, with the baseline passed first. The rating reads separate
 * red and yellow ratios from the wrapped value, then reuses the base threshold check. An
 * evaluation option on the threshold can then raise a yellow result to red.
 */
package com.melnevo.index.metrics.assessment.computation;

import com.melnevo.core.analysis.configuration.index.model.EThresholdEvaluationOption;
import com.melnevo.core.analysis.configuration.index.model.EvaluatedMetricThreshold;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.values.IMetricValue;
import com.melnevo.index.metrics.assessment.ETrend;
import com.melnevo.index.metrics.assessment.TrendDelta;

import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.AssessmentUtils;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Handles the different computation cases for metrics with {@link EMetricValueType} {@link EMetricValueType#ASSESSMENT}.
 */
public class AssessmentMetricComputation extends MetricComputationBase<Assessment> {

	public AssessmentMetricComputation(MetricDirectorySchemaEntry schemaEntry) {
		super(schemaEntry);
	}

	@Override
	public ETrend execComputeTrend(EvaluatedMetricThreshold threshold, Assessment currentValue, Assessment baselineValue) {
		// The baseline goes first, and the sign of the result passes unchanged to ETrend, with no
		// low-is-bad flip as in the numeric computation.
		int comparisonResult = AssessmentUtils.compareAssessments(baselineValue, currentValue);
		return ETrend.fromValueComparison(comparisonResult);
	}

	@Override
	protected TrendDelta execComputeTrendDelta(Assessment currentValue, Assessment baselineValue) {
		return TrendDelta.calculateAndFormatDelta(baselineValue, currentValue);
	}

	@Override
	protected ETrafficLightColor execComputeMetricRating(EvaluatedMetricThreshold threshold,
														 IMetricValue<?> metricValue) {
		// The red and yellow ratios are read separately so that each limit is compared with its
		// own share of the assessment; a missing ratio counts as 0.0.
		double ratioRed = metricValue.getValueAsDoubleForRating(ETrafficLightColor.RED).orElse(0.0);
		double ratioYellow = metricValue.getValueAsDoubleForRating(ETrafficLightColor.YELLOW).orElse(0.0);
		return getRatingColor(threshold, ratioYellow, ratioRed);
	}

	@Override
	protected ETrafficLightColor getRatingColor(EvaluatedMetricThreshold threshold,
												double valueForComparisonWithYellowThreshold, double valueForComparisonWithRedThreshold) {
		ETrafficLightColor ratingColor = super.getRatingColor(threshold, valueForComparisonWithYellowThreshold,
				valueForComparisonWithRedThreshold);
		// With this option set, any violated limit reports RED: a YELLOW result becomes RED, while
		// GREEN and RED pass through unchanged.
		if (isEvaluationOptionSet(threshold, EThresholdEvaluationOption.ASSESSMENT_METRIC_RED_IF_ANY_THRESHOLD_VIOLATED)
				&& ratingColor == ETrafficLightColor.YELLOW) {
			return ETrafficLightColor.RED;
		}

		return ratingColor;
	}
}
