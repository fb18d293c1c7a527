/*
 * Reports the total block count of a Simulink model as a metric value by delegating the counting
 * to SimulinkUtils.getBlockCount and widening the result to a Double.
 */
package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.core.metrics.schema.EMetricProperty;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Counts the number of blocks in a Simulink model. */
@SimulinkMetricAnalysis(name = "Block Count", description = "Counts the number of blocks in a model.", internalName = "#blocks", metricProperties = {
		EMetricProperty.SIZE_METRIC, EMetricProperty.QUALITY_NEUTRAL }, qualityIndicator = "Structure")
public class BlockCountMetric extends SimulinkMetricAnalysisBase {

	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		// The cast to double is needed because the method returns a boxed Double, and an integral
		// count cannot be autoboxed to Double directly.
		return (double) SimulinkUtils.getBlockCount(model);
	}

}
