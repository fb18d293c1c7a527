/*
 * Reports a model whose loop count, computed by LoopCountMetric, exceeds the configured
 * thresholds. The inherited metric-threshold logic does the grading and reporting.
 */
package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;
import com.melnevo.index.simulink.analysis.metric.LoopCountMetric;

import eu.galriro.check.framework.core.EFindingEnablement;

/**
 * Marks models with many loops.
 */
@SimulinkFindingAnalysis(name = "Too many loops", description = "Marks models with many loops.", group = "Loops", qualityIndicator = "Structure", enablement = EFindingEnablement.AUTO)
public class LoopCountFinding extends MetricThresholdFindingAnalysisBase {

	@Override
	protected String getMetricIdentifier() {
		// Label placed between "Violation of" and "threshold" in the finding message.
		return "loop count";
	}

	@Override
	protected SimulinkMetricAnalysisBase getMetric() {
		return new LoopCountMetric();
	}
}
