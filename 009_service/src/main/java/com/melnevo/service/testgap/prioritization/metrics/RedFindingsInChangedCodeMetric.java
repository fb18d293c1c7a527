package com.melnevo.service.testgap.prioritization.metrics;

import com.melnevo.service.testgap.prioritization.EPrioritizationMetric;

/**
 * Counts red (critical) findings located in changed code within the method.
 */
public class RedFindingsInChangedCodeMetric extends FindingBasedMetric {

	public RedFindingsInChangedCodeMetric(EPrioritizationMetric metric, FindingMetricDataProvider provider) {
		super(metric, provider);
	}

	/**
	 * Only critical findings in changed code count here; non-critical ones are handled by the
	 * yellow metric.
	 */
	@Override
	protected int extractCount(FindingMetricDataProvider.MethodFindingCounts counts) {
		return counts.inChangedCodeCritical();
	}
}
