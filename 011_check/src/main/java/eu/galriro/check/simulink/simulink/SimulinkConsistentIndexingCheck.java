/*
 * Walks every block of the model file depth-first and reports each block whose indexing mode
 * disagrees with the configured expectation. A block's mode comes from its IndexMode parameter,
 * else its DataPortOrder parameter, else an implied mode. The implied mode is one-based for
 * configured block types and for Stateflow blocks whose chart does not use C action language, and
 * zero-based for Stateflow charts that use C. Blocks whose type or source type is excluded, and
 * blocks with no mode at all, are skipped. Only the strings "Zero-based" and "Zero-based
 * contiguous" count as zero-based; any other mode string counts as one-based.
 */
package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.datahandler.simulink.SimulinkBlockNameUtils;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.util.SimulinkUtils;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * This check verifies that all blocks and charts use consistent indexing
 * (zero-based by default, one-based if configured).
 */
@Check(id = "cqse.jmaab.db_0112", languages = ELanguage.SIMULINK)
public class SimulinkConsistentIndexingCheck extends CheckImplementationBase {

	private static final String FINDING_MESSAGE_USE_ZERO_BASED_INDEXING = "This block shall use zero-based indexing, but uses one-based indexing";
	private static final String FINDING_MESSAGE_USE_ONE_BASED_INDEXING = "This block shall use one-based indexing, but uses zero-based indexing";
	private static final FindingPropertyList RECOMMENDED_ACTION_USE_ONE_BASED_INDEXING = FindingPropertyList
			.singleton("Recommended Action", "Configure this block to use one-based indexing.");
	private static final FindingPropertyList RECOMMENDED_ACTION_USE_ZERO_BASED_INDEXING = FindingPropertyList
			.singleton("Recommended Action", "Configure this block to use zero-based indexing.");

	/**
	 * When true, every mode other than the two zero-based strings is reported; when false, only
	 * those two strings are reported.
	 */
	@CheckOption(name = "Check zero-based indexing", description = "If this option is set, all blocks that use one-based "
			+ "indexing will be reported. Otherwise, all blocks using zero-based indexing will be reported.")
	private boolean checkZeroBasedIndexing = true;

	/**
	 * Matched against the type, source type or Stateflow type of the block, and consulted only
	 * when the block has neither an IndexMode nor a DataPortOrder parameter.
	 */
	@CheckOption(name = "Blocks enforcing one based indexing", description = "These blocks enforce one based indexing by default.")
	private Set<String> blocksWithOneBasedIndexing = Set.of("MATLAB Function", "Fcn", "MATLABSystem", "Truth Table",
			"State Transition Table", "Test Sequence");

	/**
	 * Compared with both the block type and the block's source type.
	 */
	@CheckOption(name = "Blocks excluded from indexing check", description = "These blocks are excluded from this check.")
	private Set<String> blocksExcludedFromIndexCheck = Set.of("ForEach");


	@Override
	public void execute() {
		// Without a model for the file there is nothing to check, so no findings are produced.
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (model == null) {
			return;
		}

		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
			check(block);
		}
	}

	/**
	 * Checks the block for compliance with the consistent indexing pattern.
	 */
	private void check(SimulinkBlock block) {
		if (isExcluded(block)) {
			return;
		}
		String indexMode = getIndexMode(block);
		// Null occurs when neither parameter is set and no implied mode applies, for example an
		// ordinary non-Stateflow block whose type is not in blocksWithOneBasedIndexing.
		if (indexMode == null) {
			return; // no indexing mode found
		}

		if (checkZeroBasedIndexing) {
			// Example with the default option: a block of type "Fcn" with no parameters gets
			// "One-based contiguous" and is reported here, as is any explicit "One-based" mode.
			if (!isZeroBased(indexMode)) {
				buildFinding(FINDING_MESSAGE_USE_ZERO_BASED_INDEXING, buildLocation().forSimulinkBlock(block))
						.addFindingProperties(RECOMMENDED_ACTION_USE_ZERO_BASED_INDEXING).createAndStore();
			}
		} else {
			if (isZeroBased(indexMode)) {
				buildFinding(FINDING_MESSAGE_USE_ONE_BASED_INDEXING, buildLocation().forSimulinkBlock(block))
						.addFindingProperties(RECOMMENDED_ACTION_USE_ONE_BASED_INDEXING).createAndStore();
			}
		}
	}

	private boolean isExcluded(SimulinkBlock block) {
		if (blocksExcludedFromIndexCheck.contains(block.getType())) {
			return true;
		}

		// ensure that we don't flag links
		String sourceType = block.getSourceType();
		// A block whose own type is not excluded is still skipped when its source type is
		// excluded, for example a link with source type "ForEach"; a null source type never
		// excludes.
		return sourceType != null && blocksExcludedFromIndexCheck.contains(sourceType);
	}

	/**
	 * Return <code>true</code> if the given mode is any of the "Zero-based"-modes
	 */
	private static boolean isZeroBased(String indexMode) {
		// The comparison is exact and case-sensitive, so any other spelling is treated as
		// one-based.
		return "Zero-based".equals(indexMode) || "Zero-based contiguous".equals(indexMode);
	}

	private boolean blockNeedsOneBasedIndexing(SimulinkBlock block) {
		String blockTypeOrSourceTypeOrStateflowType = SimulinkBlockNameUtils.getTypeOrSourceTypeOrStateflowType(block);
		if (blockTypeOrSourceTypeOrStateflowType == null) {
			return false;
		}

		if (blocksWithOneBasedIndexing.contains(blockTypeOrSourceTypeOrStateflowType)) {
			return true;
		}

		// All stateflow block types except those with a C language chart enforce one
		// based indexing
		if (!(block instanceof StateflowBlock stateflowBlock)) {
			return false;
		}
		// Example: a Stateflow block whose type is not listed and whose chart uses MATLAB action
		// language returns true, while the same block with a C chart returns false.
		return !StateflowUtils.hasActionLanguageC(stateflowBlock.getChart());
	}

	/**
	 * Returns the current indexing mode of the {@code block} as a {@link String} or
	 * <code>null</code>.
	 */
	private String getIndexMode(SimulinkBlock block) {
		// Explicit parameters always win over the implied mode, so a listed one-based block type
		// with IndexMode "Zero-based" is judged by that parameter.
		String indexMode = block.getParameter("IndexMode");
		if (indexMode != null) {
			return indexMode;
		}

		String dataPortOrder = block.getParameter("DataPortOrder");
		if (dataPortOrder != null) {
			return dataPortOrder;
		}

		// The one-based test runs first, so a C-language Stateflow chart is treated as one-based
		// only when its type is listed in blocksWithOneBasedIndexing.
		if (blockNeedsOneBasedIndexing(block)) {
			return "One-based contiguous";
		} else if (blockNeedsZeroBasedIndexing(block)) {
			return "Zero-based";
		}

		return null;
	}

	private static boolean blockNeedsZeroBasedIndexing(SimulinkBlock block) {
		// Only Stateflow charts using C action language imply zero-based indexing; every other
		// block returns false.
		if (StateflowUtils.isStateflowChart(block)) {
			StateflowChart chart = ((StateflowBlock) block).getChart();
			return StateflowUtils.hasActionLanguageC(chart);
		}
		return false;
	}
}
