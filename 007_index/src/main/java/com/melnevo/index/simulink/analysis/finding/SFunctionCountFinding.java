/*
 * Reports a model whose S-function count, computed by SFunctionCountMetric, exceeds the configured
 * thresholds. The inherited metric-threshold logic grades the value and builds the message.
 */
package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;
import com.melnevo.index.simulink.analysis.metric.SFunctionCountMetric;

import eu.galriro.check.framework.core.EFindingEnablement;

/**
 * Marks models with many S-functions.
 */
@SimulinkFindingAnalysis(name = "Too many S-Functions", description = "Marks models with many S-functions.", group = "S-Functions", qualityIndicator = "Structure", enablement = EFindingEnablement.AUTO)
public class SFunctionCountFinding extends MetricThresholdFindingAnalysisBase {

	@Override
	protected String getMetricIdentifier() {
		// Label used in the message "Violation of S-function count threshold : n".
		return "S-function count";
	}

	@Override
	protected SimulinkMetricAnalysisBase getMetric() {
		return new SFunctionCountMetric();
	}
}
