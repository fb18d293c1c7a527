package com.melnevo.service.testgap.prioritization.metrics;

import com.melnevo.service.testgap.prioritization.EPrioritizationMetric;

/**
 * Counts yellow (non-critical) findings located in changed code within the method.
 */
public class YellowFindingsInChangedCodeMetric extends FindingBasedMetric {

	public YellowFindingsInChangedCodeMetric(EPrioritizationMetric metric, FindingMetricDataProvider provider) {
		super(metric, provider);
	}

	/**
	 * Only non-critical findings in changed code count here; critical ones are handled by the red
	 * metric.
	 */
	@Override
	protected int extractCount(FindingMetricDataProvider.MethodFindingCounts counts) {
		return counts.inChangedCodeNonCritical();
	}
}
