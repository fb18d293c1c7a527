/*
 * Counts S-Function blocks in a Simulink model by walking every block depth first, testing each
 * one's type and parent, and returning the tally as a Double.
 */
package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Counts the number of S-Functions in a Simulink model. */
@SimulinkMetricAnalysis(name = "S-Functions", description = "Counts the number of S-functions in a model.", internalName = "#s-functions", metricProperties = {}, qualityIndicator = "Structure")
public class SFunctionCountMetric extends SimulinkMetricAnalysisBase {

	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		int sfunctions = 0;
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
			// An S-Function whose direct parent is a StateflowBlock is left out; only the
			// immediate parent is checked, so one nested deeper under such a block still counts.
			if (block.isOfType("S-Function") && !(block.getParent() instanceof StateflowBlock)) {
				++sfunctions;
			}
		}
		return (double) sfunctions;
	}
}
