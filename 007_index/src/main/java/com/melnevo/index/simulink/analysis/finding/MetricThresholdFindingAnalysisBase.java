/*
 * Compares one numeric metric of a whole model against yellow and red thresholds and reports at
 * most one finding on the model. Subclasses supply the metric and its label.
 */
package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.simulink.model.SimulinkModel;

public abstract class MetricThresholdFindingAnalysisBase extends ThresholdFindingAnalysisBase {

	/** Base logic for all Simulink metric finding clients. */
	@Override
	protected void analyzeModel(SimulinkModel model) {
		double count = getMetric().calculateMetricValue(model);

		// Both checks are strict and red is tested first, so with yellow 10 and red 20, a count of
		// 10 gives nothing, 20 gives yellow and 21 gives red.
		if (count > getThresholds().getRedThreshold()) {
			// The int cast truncates the value shown in the message, while the finding keeps the
			// full double.
			createAndReportFindingForBlock(model, "Violation of " + getMetricIdentifier() + " threshold" + " : " + (int) count, ETrafficLightColor.RED, count);
		} else if (count > getThresholds().getYellowThreshold()) {
			createAndReportFindingForBlock(model, "Violation of " + getMetricIdentifier() + " threshold" + " : " + (int) count, ETrafficLightColor.YELLOW, count);
		}
	}

	/**
	 * Gets the identifier/name of the metric.
	 */
	protected abstract String getMetricIdentifier();

	/**
	 * Gets the underlying metric
	 */
	protected abstract SimulinkMetricAnalysisBase getMetric();

}
