/*
 * Reports the number of Stateflow states in a Simulink model by taking the model's Stateflow
 * machine and delegating the count to StateflowUtils.countStates.
 */
package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.core.metrics.schema.EMetricProperty;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;
import org.solmerio.lib.simulink.util.StateflowUtils;

/** Counts the number of states in a Stateflow machine. */
@SimulinkMetricAnalysis(name = "State Count", description = "Counts the number of Stateflow states in a model.", internalName = "#states", metricProperties = {
		EMetricProperty.SIZE_METRIC, EMetricProperty.QUALITY_NEUTRAL }, qualityIndicator = "Structure")
public class StateCountMetric extends SimulinkMetricAnalysisBase {

	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		StateflowMachine machine = model.getStateflowMachine();
		// A model without a Stateflow machine yields 0.0 instead of passing null on to
		// countStates.
		if (machine == null) {
			return 0d;
		}
		return (double) StateflowUtils.countStates(machine);
	}
}
