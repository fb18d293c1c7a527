package com.melnevo.service.testgap.prioritization.metrics;

import com.melnevo.service.testgap.prioritization.EPrioritizationMetric;

/**
 * Base class for metrics that are linearly normalized relative to the maximum absolute change in the method set.
 * Values can be positive or negative, and normalization uses the maximum absolute value as divisor.
 */
abstract class DiffLinearNormalizedMetric extends PrioritizationMetricBase {

	private double maxAbsoluteChange = 0.0;

	protected DiffLinearNormalizedMetric(EPrioritizationMetric metricIdentifier) {
		super(metricIdentifier);
	}

	@Override
	public void collectStatistics(double rawValue) {
		// The maximum absolute value only ever grows. Nothing shown resets it, so the instance
		// accumulates statistics across every value it is given.
		maxAbsoluteChange = Math.max(maxAbsoluteChange, Math.abs(rawValue));
	}

	@Override
	public double normalize(double rawValue) {
		// With no nonzero raw values, the divisor is zero and every value normalizes to 0.
		// Otherwise results lie in [-1, 1], e.g. -3 with a maximum of 6 gives -0.5.
		if (maxAbsoluteChange <= 0.0) {
			return 0.0;
		}
		return rawValue / maxAbsoluteChange;
	}
}
