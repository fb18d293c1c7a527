/*
 * Visits every block depth-first and compares whether its name is shown with two facts: whether
 * its type is visually clear, and whether its name is one used by the library explorer. A block
 * whose type or source type is in the configurable clear set is reported only when its name shows.
 * Any other block is reported when a library-explorer name is shown or a name not used by the
 * library explorer is hidden. A block gets at most one finding, each with the matching recommended
 * action.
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
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Displayed block names should occupy visual space (and may contain certain
 * errors). If possible, these names should be used to add information that
 * would otherwise not be present in the diagram. Conversely, block names should
 * not be shown, if they are not required to convey critical information.
 * <p>
 * When the block name is already encoded by a standard block image (as
 * indicated in the standard block library navigator), block names should not be
 * both displayed and encoded in the image.
 */
@Check(id = "cqse.maab.jc_0061", languages = ELanguage.SIMULINK)
public class SimulinkBlockNamesDisplayCheck extends CheckImplementationBase {

	/**
	 * Used only for visually clear block types and paired with RECOMMENDED_ACTION_HIDE.
	 */
	private static final String FINDING_CLEAR_BLOCK_SHOWN_NAME = "The block name is shown, even though the block's type "
			+ "is clear from its visual appearance";

	/**
	 * Paired with RECOMMENDED_ACTION_SHOW for a non-clear block whose hidden name is not one used
	 * by the library explorer.
	 */
	private static final String FINDING_UNCLEAR_BLOCK_HIDDEN_NON_DEFAULT_NAME = "The block name is hidden, even though it is "
			+ "not the default block name and the block's type is not clear from its visual appearance";
	/**
	 * Paired with RECOMMENDED_ACTION_HIDE_OR_RENAME for a non-clear block that shows a
	 * library-explorer name.
	 */
	private static final String FINDING_UNCLEAR_BLOCK_SHOWN_DEFAULT_NAME = "The block name is shown, even though it is "
			+ "the default block name (and the block's type is not clear from its visual appearance)";

	private static final FindingPropertyList RECOMMENDED_ACTION_HIDE = FindingPropertyList
			.singleton("Recommended Action", "Hide the block name.");
	private static final FindingPropertyList RECOMMENDED_ACTION_HIDE_OR_RENAME = FindingPropertyList
			.singleton("Recommended Action", "Hide the block name or modify the block name to be descriptive instead of "
					+ "the default name.");
	private static final FindingPropertyList RECOMMENDED_ACTION_SHOW = FindingPropertyList
			.singleton("Recommended Action", "Show the block name.");

	// @formatter:off
	@CheckOption(name = "Visually clear block types", description = "The block types that have a clear type due to their visual appearance. The given "
			+ "block types apply to the 'type' property of Simulink blocks or to the 'SourceType' property (for blocks of type 'Reference'). See "
			+ "[Configuring Simulink Block Types](./documentation/howto/improving-analysis-results-for-simulink/#configuring-block-types-in-simulink-analyses).",
			multilineText = true)
	private Set<String> clearBlockTypes = Set.of("From", "Goto", "Ground", "Logic", "Merge", "MinMax", "ModelReference", "MultiPortSwitch",
			"Product", "RelationalOperator", "Saturate", "Switch", "Terminator", "Trigonometry", "UnitDelay", "Sum", "Compare To Constant",
			"Compare To Zero");
	// @formatter:on

	@Override
	public void execute() {
		// An absent model means checkBlocks never runs and nothing is reported.
		context.getSimulinkContext().getSimulinkModelForModelFile().ifPresent(this::checkBlocks);
	}

	private void checkBlocks(SimulinkModel model) {
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
			boolean blockHasVisibleName = block.hasVisibleName();

			// The clear-type test runs first, so a visually clear block never reaches the
			// library-name test. A clear block with a hidden name passes whatever its name is.
			if (isVisuallyClearBlockType(block)) {
				if (blockHasVisibleName) {
					buildFinding(FINDING_CLEAR_BLOCK_SHOWN_NAME, buildLocation().forSimulinkBlock(block))
							.addFindingProperties(RECOMMENDED_ACTION_HIDE)
							.createAndStore();
				}
				continue;
			}

			// Outcome by case: shown with a library name is reported (hide or rename); hidden with
			// a non-library name is reported (show). Shown with a non-library name and hidden with
			// a library name both pass.
			boolean nameUsedByLibraryExplorer = SimulinkBlockNameUtils.hasNameUsedByLibraryExplorer(block);
			if (blockHasVisibleName && nameUsedByLibraryExplorer) {
				buildFinding(FINDING_UNCLEAR_BLOCK_SHOWN_DEFAULT_NAME, buildLocation().forSimulinkBlock(block))
						.addFindingProperties(RECOMMENDED_ACTION_HIDE_OR_RENAME)
						.createAndStore();
			} else if (!blockHasVisibleName && !nameUsedByLibraryExplorer) {
				buildFinding(FINDING_UNCLEAR_BLOCK_HIDDEN_NON_DEFAULT_NAME, buildLocation().forSimulinkBlock(block))
						.addFindingProperties(RECOMMENDED_ACTION_SHOW)
						.createAndStore();
			}
		}
	}
	/**
	 * Reads whichever value SimulinkUtils.getTypeOrSourceType returns. A block yielding "Sum" is
	 * clear, while a null result counts as not clear.
	 */
	private boolean isVisuallyClearBlockType(SimulinkBlock block) {
		String blockTypeOrSourceType = SimulinkUtils.getTypeOrSourceType(block);
		// Sets built by Set.of throw on contains(null), so the null guard is needed at least while
		// the default set is in use.
		return blockTypeOrSourceType != null && clearBlockTypes.contains(blockTypeOrSourceType);
	}

}
