/*
 * Reports how many charts the model's Stateflow machine holds, taken as the size of its chart
 * collection and returned as a Double.
 */
package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;

/** Counts the number of stateflow charts in a Simulink model. */
@SimulinkMetricAnalysis(name = "Stateflow Charts", description = "Counts the number of stateflow charts in a model.", internalName = "#stateflow-charts", metricProperties = {}, qualityIndicator = "Structure")
public class StateflowChartCountMetric extends SimulinkMetricAnalysisBase {

	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		StateflowMachine machine = model.getStateflowMachine();
		// A missing Stateflow machine means the model has no charts, so 0.0 is returned rather
		// than dereferencing null.
		if (machine == null) {
			return 0d;
		}
		return (double) machine.getCharts().size();
	}
}
