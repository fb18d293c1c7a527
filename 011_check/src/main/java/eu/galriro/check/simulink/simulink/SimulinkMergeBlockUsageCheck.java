package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Optional;
import java.util.Stack;

import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.datahandler.GotoFromResolver;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * This check analyzes the structure of the model around a merge block. The
 * analysis considers the following properties:
 *
 * <ul>
 * <li>Parent block of merge block needs to be a virtual subsystem.</li>
 * <li>Blocks that are connected to merge block are conditionally executed
 * subsystems.</li>
 * <li>The parameter "Output when disabled" of each input subsystem is set to
 * "held".</li>
 * </ul>
 *
 */
@Check(id = "cqse.hism.hisl_0015", languages = ELanguage.SIMULINK)
public class SimulinkMergeBlockUsageCheck extends CheckImplementationBase {

	/** The findings messages */
	private static final String FINDING_MESSAGE_UNCONDITIONAL_INPUT = "Block {0} connected to merge block is not a conditionally executed subsystem";
	private static final FindingPropertyList RECOMMENDED_ACTION_UNCONDITIONAL_INPUT = FindingPropertyList.singleton(
			"Recommended Action",
			"Make each input of the merge block a conditionally executed subsystem.");

	private static final String FINDING_MESSAGE_PARENT_IS_NON_VIRTUAL_SUBSYSTEM = "Merge block is located inside a non-virtual subsystem";
	private static final FindingPropertyList RECOMMENDED_ACTION_PARENT_IS_NON_VIRTUAL_SUBSYSTEM = FindingPropertyList
			.singleton("Recommended Action", "Make the parent of the merge block a virtual subsystem.");

	private static final String FINDING_MESSAGE_PORT_WIDTHS = "Parameter `Allow unequal port widths` must be turned `off`";
	private static final FindingPropertyList RECOMMENDED_ACTION_PORT_WIDTHS = FindingPropertyList
			.singleton("Recommended Action", "Change the parameter `allow unequal port widths` of the merge block to `off`.");

	private static final String FINDING_MESSAGE_HELD_OUTPUTS = "The parameter `output when disabled` of the output block of the input subsystem shall be `%s` but is `%s`";
	private static final FindingPropertyList RECOMMENDED_ACTION_HELD_OUTPUT = FindingPropertyList.singleton(
			"Recommended Action",
			"Change the parameter `output when disabled` of the out block of each input subsystem to `held`.");

	private static final String FINDING_MESSAGE_SUBSYSTEM_EXECUTION = "Parameter `Detect multiple driving blocks executing at the same time step` must set to `error`";
	private static final FindingPropertyList RECOMMENDED_ACTION_SUBSYSTEM_EXECUTION = FindingPropertyList.singleton(
			"Recommended Action",
			"Change the parameter `Detect multiple driving blocks executing at the same time step` of the merge block to `error`.");

	@Override
	public void execute() {
		// The check does nothing when the context yields no model for the file, so non-model files
		// produce no findings.
		context.getSimulinkContext().getSimulinkModelForModelFile().ifPresent(model -> checkModel(model));
	}

	private void checkModel(SimulinkModel model) {

		// Library models are skipped for the model-wide parameter because only a full model
		// carries the simulation setting that the finding asks to change.
		if (!model.isLibraryModel()) {
			checkSubsystemsExecutionParameter(model);
		}

		GotoFromResolver gotoFromResolver = model.getGotoFromResolver();
		for (SimulinkBlock mergeBlock : SimulinkUtils
				.listBlocksOfTypesDepthFirst(model, Collections.singleton("Merge"), false, false))
			checkMergeBlockUsage(mergeBlock, gotoFromResolver);
	}

	/**
	 * Checks if the 'Detect multiple driving block' parameter is set to "error".
	 */
	private void checkSubsystemsExecutionParameter(SimulinkBlock block) {
		// A missing parameter returns null, which also fails the comparison, so an unset value is
		// reported the same as a wrong one.
		String current = block.getParameter("MergeDetectMultiDrivingBlocksExec");

		if (!"error".equals(current)) {
			buildFinding(FINDING_MESSAGE_SUBSYSTEM_EXECUTION, buildLocation().forSimulinkBlock(block))
					.addFindingProperties(RECOMMENDED_ACTION_SUBSYSTEM_EXECUTION).createAndStore();
		}
	}

	/**
	 * Each merge block is checked independently; one block may produce several findings, one per
	 * failed rule.
	 */
	private void checkMergeBlockUsage(SimulinkBlock mergeBlock, GotoFromResolver gotoFromResolver) {

		checkPortWidthsParameter(mergeBlock);
		checkMergeBlockInputs(mergeBlock, gotoFromResolver);

		SimulinkBlock mergeBlockParent = mergeBlock.getParent();
		// A merge block at model root has no parent, and a non-subsystem parent is never reported;
		// only a non-virtual subsystem parent yields a finding, located on the parent.
		if (mergeBlockParent != null && SimulinkUtils.isSubsystem(mergeBlockParent)
				&& SimulinkUtils.isNonVirtualSubsystem(mergeBlockParent)) {
			buildFinding(FINDING_MESSAGE_PARENT_IS_NON_VIRTUAL_SUBSYSTEM,
					buildLocation().forSimulinkBlock(mergeBlockParent))
							.addFindingProperties(RECOMMENDED_ACTION_PARENT_IS_NON_VIRTUAL_SUBSYSTEM)
							.createAndStore();
		}
	}

	/**
	 * Checks if the 'Allow unequal port widths' is set to "off".
	 */
	private void checkPortWidthsParameter(SimulinkBlock mergeBlock) {
		// A null value, meaning the parameter is absent, differs from "off" and is therefore
		// reported.
		String current = mergeBlock.getParameter("AllowUnequalInputPortWidths");
		String expected = "off";

		if (!expected.equals(current)) {
			buildFinding(FINDING_MESSAGE_PORT_WIDTHS, buildLocation().forSimulinkBlock(mergeBlock))
					.addFindingProperties(RECOMMENDED_ACTION_PORT_WIDTHS).createAndStore();
		}
	}

	/**
	 * Analyzes all blocks that are connected to the inputs of merge block.
	 * Connected subsystems must be conditionally executed. A from block is
	 * considered as redirect to its goto blocks.
	 */
	private void checkMergeBlockInputs(SimulinkBlock mergeBlock, GotoFromResolver gotoFromResolver) {

		// A worklist replaces recursion so that chains of From/Goto pairs and subsystem Inport
		// blocks can be followed to any depth without growing the call stack. Order of processing
		// does not matter because every port is examined exactly as pushed.
		Stack<SimulinkInPort> inPorts = new Stack<>();
		inPorts.addAll(mergeBlock.getInPorts());

		while (!inPorts.isEmpty()) {
			SimulinkInPort inPort = inPorts.pop();

			// Unconnected input ports and dangling lines without a source are skipped silently
			// rather than reported.
			SimulinkLine line = inPort.getLine();
			if (line == null)
				continue;

			SimulinkOutPort outPort = line.getSrcPort();
			if (outPort == null)
				continue;

			// Examine connected blocks for every input of merge block.
			SimulinkBlock inputBlock = outPort.getBlock();

			// From blocks are followed to the inputs of their connected goto blocks
			if (SimulinkUtils.isFromBlock(inputBlock)) {
				// The Goto inputs are pushed instead of checked directly, so a Goto fed by another
				// From is followed again. A From without any Goto contributes nothing. Cyclic
				// Goto/From wiring would keep pushing ports, as no visited set is kept.
				gotoFromResolver.getConnectedGotoBlocks(inputBlock)
						.forEach(fromBlock -> inPorts.addAll(fromBlock.getInPorts()));
				continue;
			}

			// Inport blocks of a subsystem are followed to the corresponding subsystem input
			if (SimulinkUtils.isInport(inputBlock) && SimulinkUtils.isSubsystem(inputBlock.getParent())) {
				// Leaves the subsystem upward: the port on the enclosing subsystem block feeding
				// this Inport is examined next, so sources outside the subsystem are still found.
				inPorts.add(SimulinkUtils.getInportFromSubsystemInportBlock(inputBlock));
				continue;
			}

			// Other subsystems are only allowed if they are conditionally executed
			if (SimulinkUtils.isSubsystem(inputBlock))
				checkSubsystem(inputBlock, outPort);
		}
	}

	/**
	 * A subsystem gets either the conditional-execution finding or the held-output check, never
	 * both, since the output rule only applies to conditional subsystems.
	 */
	private void checkSubsystem(SimulinkBlock subsystem, SimulinkOutPort outPort) {
		// Check 1: Subsystem should be conditionally executed
		if (!SimulinkUtils.isConditionalSubsystem(subsystem)) {
			String findingMessage = MessageFormat.format(FINDING_MESSAGE_UNCONDITIONAL_INPUT,
					MarkupUtils.formatAsSourceCode(SimulinkBlock.replaceNewlines(subsystem.getNamePretty())));

			buildFinding(findingMessage, buildLocation().forSimulinkBlock(subsystem))
					.addFindingProperties(RECOMMENDED_ACTION_UNCONDITIONAL_INPUT)
					.createAndStore();

		} else {
			// Check 2: Output is held back when subsystem is disabled
			checkOutputHeldBackWhenDisabled(subsystem, outPort);
		}
	}

	private void checkOutputHeldBackWhenDisabled(SimulinkBlock subsystem, SimulinkOutPort outPort) {
		// The Outport block inside the subsystem is looked up by the index of the port that drives
		// the merge, so only the Outport actually feeding the merge is checked. If none is found,
		// no finding is made.
		Optional<SimulinkBlock> outPortBlock = SimulinkUtils.findOutPortBlock(subsystem, outPort.getIndex());
		if (outPortBlock.isEmpty())
			return;

		String currentValue = outPortBlock.get().getParameter("OutputWhenDisabled");
		String expectedValue = "held";
		if (!expectedValue.equals(currentValue)) {
			// When the parameter is absent, currentValue is null and the message shows "null" as
			// the actual value.
			buildFinding(String.format(FINDING_MESSAGE_HELD_OUTPUTS, expectedValue, currentValue),
					buildLocation().forSimulinkBlock(subsystem))
							.addFindingProperties(RECOMMENDED_ACTION_HELD_OUTPUT).createAndStore();
		}
	}
}
