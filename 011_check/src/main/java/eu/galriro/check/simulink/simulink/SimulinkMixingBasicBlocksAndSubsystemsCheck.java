package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * This check analyzes model levels and creates a finding for each basic
 * block if a level contains both basic blocks and at least one subsystem.
 */
@Check(id = "cqse.maab.db_0143", languages = ELanguage.SIMULINK)
public class SimulinkMixingBasicBlocksAndSubsystemsCheck extends CheckImplementationBase {

	/** The type of level in a Simulink model */
	private enum ELevel {
		/**
		 * ROOT is the model itself; TOP is the level of the direct children of root subsystems.
		 * Deeper levels are never examined.
		 */
		ROOT, TOP
	}

	/** The recommended action and finding message */
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
			"Refactor levels of models containing both subsystems and basic blocks by inlining or creating further subsystems");
	private static final String FINDING_MESSAGE = "Basic block type {0} on the same level as subsystem(s)";

	/**
	 * Block types that are exempt from this check on root and top level by
	 * default.
	 */
	private static final Set<String> DEFAULT_ALLOWED_BLOCKS = CollectionUtils.asHashSet(
			"ActionPort", "BusCreator", "BusSelector", "SwitchCase", "DataStoreMemory",
			"DataTypeConversion", "Demux", "EnablePort", "From", "Function-Call Generator",
			"FunctionCallSplit", "Goto", "If", "Inport", "InportShadow", "Merge", "Mux",
			"Outport", "RateTransition", "Selector", "Ground", "Terminator", "TriggerPort", "UnitDelay");

	/**
	 * Both options default to the same shared set instance; it is only read, never modified.
	 */
	@SuppressWarnings("deprecation")
	@CheckOption(name = "Allowed Block Types on Root Level", multilineText = true,
			description = "These block types are allowed on root level. "
					+ "See [Configuring Simulink Block Types](./documentation/howto/improving-analysis-results-for-simulink/#configuring-block-types-in-simulink-analyses).")
	private Set<String> allowedBlockTypesOnRootLevel = DEFAULT_ALLOWED_BLOCKS;

	@SuppressWarnings("deprecation")
	@CheckOption(name = "Allowed Block Types on Top Level", multilineText = true,
			description = "These block types are allowed on top level. This is the level below the root level "
					+ "See [Configuring Simulink Block Types](./documentation/howto/improving-analysis-results-for-simulink/#configuring-block-types-in-simulink-analyses).")
	private Set<String> allowedBlockTypesOnTopLevel = DEFAULT_ALLOWED_BLOCKS;

	/** A mapping from level to the allowed blocks for that level */
	private final Map<ELevel, Set<String>> allowedBlocks = new HashMap<>();

	@Override
	public void initialize() {
		// Filled here, after options are injected, so the map holds the configured sets rather
		// than the defaults.
		allowedBlocks.put(ELevel.ROOT, allowedBlockTypesOnRootLevel);
		allowedBlocks.put(ELevel.TOP, allowedBlockTypesOnTopLevel);
	}

	@Override
	public void execute() {
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);

		if (model == null) {
			return;
		}

		checkForMixedBlockTypesRecursive(model, ELevel.ROOT);
	}

	/**
	 * Checks the current model or subsystem for basic blocks that are on the same level of subsystem(s)
	 */
	private void checkForMixedBlockTypesRecursive(SimulinkBlock system, ELevel level) {

		// True if the current model or subsystem contains at least one unmasked subsystem
		boolean hasSubSystem = false;
		// A list that stores all of the basic blocks in the current model or subsystem
		List<SimulinkBlock> basicBlocks = new ArrayList<>();

		// Check all the blocks in the current model or subsystem
		for (SimulinkBlock block : system.getSubBlocks()) {

			// Allowed, commented and hidden blocks count neither as basic blocks nor as
			// subsystems, so they can neither trigger nor receive a finding.
			if (isAllowedBlockForLevel(block, level) || SimulinkUtils.isCommentedBlock(block)
					|| !SimulinkUtils.isUserVisible(block)) {
				// ignore allowed, commented and invisible blocks
				continue;
			}

			if (isBasicBlock(block)) {
				basicBlocks.add(block);

			} else {
				// Masked subsystems do not make a level mixed, but they are still not basic blocks
				// and, on root level, are still descended into.
				if (!SimulinkUtils.isMaskedSubsystem(block)) {
					hasSubSystem = true;
				}

				// only check models and subsystems and only one sub system level
				if (level == ELevel.ROOT) {
					// Recursion happens only from ROOT, so the check covers exactly two levels.
					// Non-basic blocks at TOP are not entered.
					checkForMixedBlockTypesRecursive(block, ELevel.TOP);
				}
			}
		}

		// Findings are made per basic block only after the whole level has been scanned, because a
		// subsystem may appear after the basic blocks.
		if (hasSubSystem) {
			// create a finding for every basic block
			basicBlocks.forEach(block -> {
				buildFinding(MessageFormat.format(FINDING_MESSAGE, MarkupUtils.formatAsSourceCode(block.getNamePretty())),
						buildLocation().forSimulinkBlock(block))
								.addFindingProperties(RECOMMENDED_ACTION)
								.createAndStore();
			});
		}
	}

	/**
	 * Returns true if a given Simulink block is neither a subsystem nor a model
	 * reference
	 */
	private static boolean isBasicBlock(SimulinkBlock block) {
		// A Reference block whose source type is SubSystem, such as a library-linked subsystem,
		// counts as a subsystem, not a basic block.
		return !block.isOfType("SubSystem") && !block.isOfSourceType("SubSystem")
				&& !block.isOfType("ModelReference");
	}

	/**
	 * Returns true if the block or its source type is allowed
	 */
	private boolean isAllowedBlockForLevel(SimulinkBlock block, ELevel level) {
		// Reference blocks are matched by their source type, so an allowed type stays allowed when
		// it comes from a library link.
		String type = block.getType();
		// also use sourcetype for reference blocks
		if ("Reference".equals(type)) {
			type = block.getSourceType();
		}
		return allowedBlocks.get(level).contains(type);
	}

}
