/*
 * Counts the blocks of a Simulink model that carry referenced-block information by walking all
 * blocks depth first and tallying matches; a model with no such block yields 0.0.
 */
package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Counts number of library links in a Simulink model. */
@SimulinkMetricAnalysis(name = "Library Links", description = "Calculates the number of library links in a model.", internalName = "#library-links", metricProperties = {}, qualityIndicator = "Structure")
public class LibraryLinkCountMetric extends SimulinkMetricAnalysisBase {

	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		int libraryLinks = 0;
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
			// A block counts as a library link exactly when getReferencedBlockInfo returns
			// non-null, and every other block is skipped.
			if (block.getReferencedBlockInfo() != null) {
				++libraryLinks;
			}
		}
		return (double) libraryLinks;
	}
}
