package com.melnevo.service.testgap.prioritization.metrics;

import com.melnevo.service.testgap.prioritization.EPrioritizationMetric;

/**
 * Common boilerplate for {@link IPrioritizationMetric} implementations: stores the identifier and uses the enum's
 * default weight. Subclasses only implement raw-value computation and normalization.
 */
abstract class PrioritizationMetricBase implements IPrioritizationMetric {

	private final EPrioritizationMetric metric;

	protected PrioritizationMetricBase(EPrioritizationMetric metric) {
		this.metric = metric;
	}

	/**
	 * The identifier is the enum constant passed in at construction.
	 */
	@Override
	public EPrioritizationMetric getIdentifier() {
		return metric;
	}

	/**
	 * Always the enum's default weight; subclasses get no separate weight of their own.
	 */
	@Override
	public double getWeight() {
		return metric.getDefaultWeight();
	}
}
