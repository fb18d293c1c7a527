package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.core.analysis.configuration.model.option.NumericThresholds;
import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.Collection;
import java.util.Collections;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * A {@link SimulinkFindingAnalysis} checking if any subsystem has more blocks
 * than the defined threshold. Nested subsystems are not counted by parent
 * subsystem, as only the directly nested sub-blocks are counted.
 */
@SimulinkFindingAnalysis(name = "Maximum blocks in subsystem", description = "Creates a finding if any subsystem in the model has more direct sub-blocks than the defined threshold.", group = "Maximum Blocks in Subsystem", qualityIndicator = "Structure", enablement = EFindingEnablement.AUTO)
public class MaximumBlocksInSubsystemFinding extends ThresholdFindingAnalysisBase {

	/**
	 * Message for finding
	 */
	private static final String MESSAGE = "Violation of maximum number of blocks in subsystem ";

	/**
	 * Only the single largest direct block count in the model is reported, never one finding per
	 * subsystem.
	 */
	@Override
	protected void analyzeModel(SimulinkModel model) {
		// start with main model
		long maxBlocksInSubsytem = countIgnoringCommentedBlocks(model.getSubBlocks());

		// The model's own top level is counted first, so a flat model with no subsystems is still
		// checked.
		for (SimulinkBlock block : SimulinkUtils.listBlocksOfTypesDepthFirst(model,
				Collections.singleton("SubSystem"), false, false)) {
			maxBlocksInSubsytem = Math.max(maxBlocksInSubsytem, countIgnoringCommentedBlocks(block.getSubBlocks()));
		}

		NumericThresholds thresholds = getThresholds();
		// The comparison is strict, so with a red threshold of 50, exactly 50 blocks does not give
		// red. Red is checked before yellow, so at most one finding is made.
		if (maxBlocksInSubsytem > thresholds.getRedThreshold()) {
			createAndReportFindingForBlock(model, MESSAGE + ": " + maxBlocksInSubsytem, ETrafficLightColor.RED,
					(double) maxBlocksInSubsytem);
		} else if (maxBlocksInSubsytem > thresholds.getYellowThreshold()) {
			createAndReportFindingForBlock(model, MESSAGE + ": " + maxBlocksInSubsytem, ETrafficLightColor.YELLOW,
					(double) maxBlocksInSubsytem);
		}

	}

	/**
	 * Will ignore all commented blocks within the collection of blocks
	 */
	public static long countIgnoringCommentedBlocks(Collection<SimulinkBlock> blocks) {
		// Commented-out blocks are excluded, so a subsystem with 10 blocks, 3 of them commented,
		// counts as 7.
		return blocks.stream().filter(block -> !SimulinkUtils.isCommentedBlock(block)).count();
	}

}
