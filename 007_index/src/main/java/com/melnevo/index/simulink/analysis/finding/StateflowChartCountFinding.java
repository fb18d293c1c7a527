/*
 * Reports a model whose Stateflow machine holds more charts than the configured thresholds allow.
 * Red is checked before yellow, and at most one finding is reported, on the model itself.
 */
package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.core.analysis.configuration.model.option.NumericThresholds;
import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;

import eu.galriro.check.framework.core.EFindingEnablement;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;

/**
 * Marks models with many Stateflow charts.
 */
@SimulinkFindingAnalysis(name = "Too many Stateflow charts", description = "Marks blocks with many Stateflow charts.", group = "Stateflow Charts", qualityIndicator = "Structure", enablement = EFindingEnablement.AUTO)
public class StateflowChartCountFinding extends ThresholdFindingAnalysisBase {
	private static final String MESSAGE = "Violation of Stateflow chart threshold ";

	@Override
	protected void analyzeModel(SimulinkModel model) {
		double stateflowChartCount = 0;
		StateflowMachine machine = model.getStateflowMachine();
		// A model without a Stateflow machine counts as zero charts, which exceeds no non-negative
		// threshold.
		if (machine != null) {
			stateflowChartCount = machine.getCharts().size();
		}

		NumericThresholds thresholds = getThresholds();
		// Strict comparison with red first: with yellow 2 and red 5, three charts give a yellow
		// finding whose message ends in ": 3", and five charts still give only yellow.
		if (stateflowChartCount > thresholds.getRedThreshold()) {
			createAndReportFindingForBlock(model, MESSAGE + ": " + (int) stateflowChartCount, ETrafficLightColor.RED,
					stateflowChartCount);
		} else if (stateflowChartCount > thresholds.getYellowThreshold()) {
			createAndReportFindingForBlock(model, MESSAGE + ": " + (int) stateflowChartCount,
					ETrafficLightColor.YELLOW, stateflowChartCount);
		}
	}
}
