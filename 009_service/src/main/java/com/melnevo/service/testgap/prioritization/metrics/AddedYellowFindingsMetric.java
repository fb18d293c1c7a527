package com.melnevo.service.testgap.prioritization.metrics;

import com.melnevo.service.testgap.prioritization.EPrioritizationMetric;

/**
 * Counts findings added by the code change that are not RED (non-critical findings),
 * filtered to the current method's region.
 */
public class AddedYellowFindingsMetric extends FindingBasedMetric {
	public AddedYellowFindingsMetric(EPrioritizationMetric metricIdentifier, FindingMetricDataProvider dataProvider) {
		super(metricIdentifier, dataProvider);
	}

	@Override
	protected int extractCount(FindingMetricDataProvider.MethodFindingCounts counts) {
		// Counts every added finding in the current region that is not RED, so any non-RED
		// assessment falls into this bucket.
		return counts.addedNonCritical();
	}
}
