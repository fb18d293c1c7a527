/*
 * Counts MATLAB function blocks in a Simulink model by listing, depth first, the blocks of the
 * single type MATLABFcn and returning how many were found as a Double.
 */
package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import java.util.Collections;

import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Counts the number of MATLAB functions in a Simulink model. */
@SimulinkMetricAnalysis(name = "MATLAB Functions", description = "Counts the number of MATLAB functions in a model.", internalName = "#matlab-functions", metricProperties = {}, qualityIndicator = "Structure")
public class MatlabFunctionCountMetric extends SimulinkMetricAnalysisBase {

	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		// Collections.singleton gives an immutable one-element type set, so only blocks of type
		// MATLABFcn are collected, and a model with none gives 0.0.
		int matlabFunctions = SimulinkUtils
				.listBlocksOfTypesDepthFirst(model, Collections.singleton("MATLABFcn"), false, false).size();
		return (double) matlabFunctions;
	}
}
