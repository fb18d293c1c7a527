package com.melnevo.index.metrics.assessment.computation;

import com.melnevo.core.analysis.configuration.index.model.EvaluatedMetricThreshold;
import com.melnevo.index.metrics.assessment.ETrend;
import com.melnevo.index.metrics.assessment.TrendDelta;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * A metric computation class for computing the {@link ETrend} and {@link ETrafficLightColor} for a metric
 * that considers the metric's value type.
 */
public interface IMetricComputation<T> {

	/**
	 * Calculates the {@link ETrend} by comparing baseline and current metric value.
	 */
	ETrend computeTrend(EvaluatedMetricThreshold threshold, Object currentValue,
						@Nullable Object baselineValue);

	/**
	 * Computes the metric delta between two metric values.
	 */
	TrendDelta computeTrendDelta(Object currentValue, @Nullable Object baselineValue);

	/**
	 * Computes the {@link ETrafficLightColor} for a metric based on the predefined {@link EvaluatedMetricThreshold}.
	 */
	ETrafficLightColor computeMetricRating(EvaluatedMetricThreshold threshold, Object value);
}
