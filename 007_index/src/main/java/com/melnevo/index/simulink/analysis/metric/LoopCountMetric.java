/*
 * Counts loop blocks in a Simulink model by listing, depth first, every block whose type is in a
 * fixed set of iterator types and returning the size of that list as a Double.
 */
package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Counts the number of loops in a Simulink model. */
@SimulinkMetricAnalysis(name = "Loops", description = "Calculates the number of loops in a model.", internalName = "#loops", metricProperties = {}, qualityIndicator = "Structure")
public class LoopCountMetric extends SimulinkMetricAnalysisBase {

	// Block types treated as loops; adding a type name to this set is enough to make the metric
	// count blocks of that type too.
	private static final Set<String> LOOP_TYPES = CollectionUtils.asHashSet("ForIterator", "ForEach",
			"WhileIterator");

	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		int loops = SimulinkUtils.listBlocksOfTypesDepthFirst(model, LOOP_TYPES, false, false).size();
		return (double) loops;
	}

}
