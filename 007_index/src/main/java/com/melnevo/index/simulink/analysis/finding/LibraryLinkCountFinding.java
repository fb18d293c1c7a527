/*
 * Reports a model whose library link count, computed by LibraryLinkCountMetric, exceeds the
 * configured thresholds. The comparison and the message come from the inherited metric-threshold
 * logic; this class only supplies the metric and its label.
 */
package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;
import com.melnevo.index.simulink.analysis.metric.LibraryLinkCountMetric;

import eu.galriro.check.framework.core.EFindingEnablement;

/**
 * Marks models with many library links.
 */
@SimulinkFindingAnalysis(name = "Too many library links", description = "Marks models with many library links.", group = "Library Links", qualityIndicator = "Structure", enablement = EFindingEnablement.AUTO)
public class LibraryLinkCountFinding extends MetricThresholdFindingAnalysisBase {

	@Override
	protected String getMetricIdentifier() {
		// Label placed in the finding message, as in "Violation of library link count threshold :
		// 7".
		return "library link count";
	}

	@Override
	protected SimulinkMetricAnalysisBase getMetric() {
		return new LibraryLinkCountMetric();
	}
}
