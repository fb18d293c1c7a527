/*
 * Picks the removed non-critical findings out of a method's finding counts as this finding-based
 * metric's count.
 */
package com.melnevo.service.testgap.prioritization.metrics;

import com.melnevo.service.testgap.prioritization.EPrioritizationMetric;

/**
 * Counts removed yellow (non-critical) findings of the method.
 */
public class ResolvedYellowFindingsMetric extends FindingBasedMetric {

	public ResolvedYellowFindingsMetric(EPrioritizationMetric metric, FindingMetricDataProvider provider) {
		super(metric, provider);
	}

	@Override
	protected int extractCount(FindingMetricDataProvider.MethodFindingCounts counts) {
		// Critical removals are excluded; the red metric counts them.
		return counts.removedNonCritical();
	}
}
