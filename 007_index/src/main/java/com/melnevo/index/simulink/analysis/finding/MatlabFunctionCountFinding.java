/*
 * Reports a model whose MATLAB function count, computed by MatlabFunctionCountMetric, exceeds the
 * configured thresholds. The inherited metric-threshold logic grades the value and builds the
 * message.
 */
package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;
import com.melnevo.index.simulink.analysis.metric.MatlabFunctionCountMetric;

import eu.galriro.check.framework.core.EFindingEnablement;

/**
 * Marks models with many MATLAB functions.
 */
@SimulinkFindingAnalysis(name = "Too many MATLAB functions", description = "Marks models with many MATLAB functions.", group = "MATLAB Functions", qualityIndicator = "Structure", enablement = EFindingEnablement.AUTO)
public class MatlabFunctionCountFinding extends MetricThresholdFindingAnalysisBase {

	@Override
	protected String getMetricIdentifier() {
		return "MATLAB function count";
	}

	@Override
	protected SimulinkMetricAnalysisBase getMetric() {
		// A new metric instance is made on each call, and analyzeModel calls this once per model.
		return new MatlabFunctionCountMetric();
	}
}
