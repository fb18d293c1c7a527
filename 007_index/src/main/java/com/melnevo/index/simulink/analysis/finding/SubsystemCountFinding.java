package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;
import com.melnevo.index.simulink.analysis.metric.SubsystemCountMetric;

import eu.galriro.check.framework.core.EFindingEnablement;

/**
 * Creates a finding if the total number of subsystems across all levels of the
 * model exceeds the defined threshold.
 */
@SimulinkFindingAnalysis(name = "Too many subsystems", description = "Creates a finding if the total number of subsystems across all levels of the model exceeds the defined threshold.", group = "Subsystems", qualityIndicator = "Structure", enablement = EFindingEnablement.AUTO)
public class SubsystemCountFinding extends MetricThresholdFindingAnalysisBase {

	/**
	 * The name is shown in the finding message, as in "Violation of subsystem count threshold :
	 * 40".
	 */
	@Override
	protected String getMetricIdentifier() {
		return "subsystem count";
	}

	/**
	 * Each call returns a new metric, so the count is computed from scratch for every model.
	 */
	@Override
	protected SimulinkMetricAnalysisBase getMetric() {
		return new SubsystemCountMetric();
	}

}
