package com.melnevo.service.testgap.prioritization.metrics;

import com.melnevo.service.testgap.prioritization.EPrioritizationMetric;

/**
 * Base class for metrics whose normalized value is min-max normalized against the minimum and maximum of all
 * collected raw values.
 */
abstract class MinMaxNormalizedMetric extends PrioritizationMetricBase {

	private double min = Double.POSITIVE_INFINITY;
	private double max = Double.NEGATIVE_INFINITY;

	protected MinMaxNormalizedMetric(EPrioritizationMetric metric) {
		super(metric);
	}

	@Override
	public void collectStatistics(double rawValue) {
		// Starting from positive and negative infinity, the first collected value becomes both min
		// and max.
		min = Math.min(min, rawValue);
		max = Math.max(max, rawValue);
	}

	@Override
	public double normalize(double rawValue) {
		// With no collected values, or all values equal, the range is empty; returning 0 avoids
		// dividing by zero. Example: min 10, max 30, raw 20 gives 0.5.
		if (max <= min) {
			return 0.0;
		}
		return (rawValue - min) / (max - min);
	}
}
