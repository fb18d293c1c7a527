package com.melnevo.index.metrics.assessment.computation;

import com.melnevo.core.analysis.configuration.index.model.EvaluatedMetricThreshold;
import com.melnevo.index.metrics.assessment.ETrend;
import com.melnevo.index.metrics.assessment.TrendDelta;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Handles the different computation cases for metrics with {@link EMetricValueType} {@link EMetricValueType#VALUE}
 * which means the metric values are unassessed and hence no trend or rating color can be computed.
 */
public class UnassessedMetricComputation implements IMetricComputation<Object> {

	/**
	 * Values here are unassessed, so all three methods ignore their arguments and accept null.
	 */
	@Override
	public ETrend computeTrend(EvaluatedMetricThreshold threshold, Object currentValue,
							   Object baselineValue) {
		// NA and EMPTY mirror what the base class returns when no baseline is present.
		return ETrend.NA;
	}

	@Override
	public TrendDelta computeTrendDelta(Object currentValue, Object baselineValue) {
		return TrendDelta.EMPTY;
	}

	@Override
	public ETrafficLightColor computeMetricRating(EvaluatedMetricThreshold threshold, Object value) {
		return ETrafficLightColor.UNKNOWN;
	}
}
