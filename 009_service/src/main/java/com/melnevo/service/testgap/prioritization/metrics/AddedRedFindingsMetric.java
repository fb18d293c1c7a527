package com.melnevo.service.testgap.prioritization.metrics;

import com.melnevo.service.testgap.prioritization.EPrioritizationMetric;

/**
 * Counts findings added by the code change with RED assessment (critical findings),
 * filtered to the current method's region.
 */
public class AddedRedFindingsMetric extends FindingBasedMetric {
	public AddedRedFindingsMetric(EPrioritizationMetric metricIdentifier, FindingMetricDataProvider dataProvider) {
		super(metricIdentifier, dataProvider);
	}

	@Override
	protected int extractCount(FindingMetricDataProvider.MethodFindingCounts counts) {
		// Only added findings inside the current method region that are assessed RED are counted.
		return counts.addedCritical();
	}
}
