/*
 * Picks the removed critical findings out of a method's finding counts as this finding-based
 * metric's count.
 */
package com.melnevo.service.testgap.prioritization.metrics;

import com.melnevo.service.testgap.prioritization.EPrioritizationMetric;

/**
 * Counts removed red (critical) findings of the method.
 */
public class ResolvedRedFindingsMetric extends FindingBasedMetric {

	public ResolvedRedFindingsMetric(EPrioritizationMetric metric, FindingMetricDataProvider provider) {
		super(metric, provider);
	}

	@Override
	protected int extractCount(FindingMetricDataProvider.MethodFindingCounts counts) {
		// Non-critical removals are excluded; they feed the yellow metric.
		return counts.removedCritical();
	}
}
