/*
 * Runs a set of Merge-block rules over the model file's Simulink model, but only when its
 * UnderspecifiedInitializationDetection parameter is "Classic". The model, handled as a block,
 * first gets one model-level check of the multi-driving-block diagnostic. Then each Merge block
 * found depth-first passes through five per-block checks, each storing at most one finding for
 * that block. An input counts as valid when its driver is a conditional subsystem or another Merge
 * block, a rule shared by the input-connection check and the duplicate-source check.
 */
package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.util.SimulinkSampleTimeUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Checks for Merge blocks
 *
 * <li>a missing setting of the run-time diagnostic
 * <li>non-specified initial output values for root Merge blocks
 * <li>nonzero input port offsets
 * <li>inputs that are directly connected to non-conditionally executed
 * subsystems or unconnected
 * <li>inconsistent sample times of inputs
 * <li>multiple input ports connected to the same source
 */
@Check(id = "cqse.design.MergeBlkUsage", languages = { ELanguage.SIMULINK })
public class SimulinkMergeBlockParametersCheck extends CheckImplementationBase {

	/** Finding property */
	private static final FindingPropertyList RECOMMENDED_ACTION_RUNTIME_DIAGNOSTIC_SETTING = FindingPropertyList
			.singleton("Recommended Action",
					"In the Configuration Parameters dialog box, set the 'Detect multiple driving blocks executing at the same time step' option to 'error'.");

	/** Finding message */
	private static final String FINDING_RUNTIME_DIAGNOSTIC_SETTING = "The run-time diagnostic setting is incorrect for this model";

	/** Finding property */
	private static final FindingPropertyList RECOMMENDED_ACTION_UNSPECIFIED_INITIAL_OUTPUT = FindingPropertyList
			.singleton("Recommended Action",
					"Verify that the behaviour of this root Merge block is acceptable before migrating to simplified "
							+ "initialization mode. If it is not acceptable, specify an explicit value for the 'Initial output' "
							+ "parameter of this root Merge block. (A root Merge block is a Merge block with an output port that "
							+ "does not connect to another Merge block.)");

	/** Finding message */
	private static final String FINDING_UNSPECIFIED_INITIAL_OUTPUT = "The 'Initial output' parameter is not explicitly specified "
			+ "(i.e. is set to '[]') for this root Merge block, so the Merge block uses the default initial value of the output "
			+ "data type as the 'Initial output' value";

	/** Finding property */
	private static final FindingPropertyList RECOMMENDED_ACTION_NONZERO_INPUT_PORT_OFFSET = FindingPropertyList
			.singleton("Recommended Action", "Set the 'Allow unequal port widths' parameter to 'off' for this Merge block. "
					+ "Merge blocks shall only be used for signal elements requiring true merging; other elements shall be combined "
					+ "with merged elements contiguously using the Concatenate block.");

	/** Finding message */
	private static final String FINDING_NONZERO_INPUT_PORT_OFFSET = "The 'Allow unequal port widths' parameter is set to 'on' for "
			+ "this Merge block";

	/** Finding property */
	private static final FindingPropertyList RECOMMENDED_ACTION_UNCONNECTED_INPUTS = FindingPropertyList.singleton(
			"Recommended Action",
			"Set the 'Number of inputs' parameter of the Merge block to the number of Merge block inputs"
					+ " and connect each input to a signal.");

	/** Finding message */
	private static final String FINDING_UNCONNECTED_INPUTS = "The Merge block has unconnected inputs";

	/** Finding property */
	private static final FindingPropertyList RECOMMENDED_ACTION_NON_CONDITIONALLY_EXECUTED_SUBSYSTEM_INPUT = FindingPropertyList
			.singleton("Recommended Action", "Connect each Merge block input directly to a conditionally executed subsystem.");

	/** Finding message */
	private static final String FINDING_NON_CONDITIONALLY_EXECUTED_SUBSYSTEM_INPUT = "The Merge block has inputs that are driven "
			+ "directly by a block that is not a conditionally executed subsystem (and not another Merge block, in case "
			+ "of chained Merge blocks)";

	/** Finding property */
	private static final FindingPropertyList RECOMMENDED_ACTION_INCONSISTENT_INPUT_SAMPLE_TIME = FindingPropertyList
			.singleton("Recommended Action", "Modify the sample times of the input signals to the Merge block so that "
					+ "they all have the same sample time.");

	/** Finding message */
	private static final String FINDING_INCONSISTENT_INPUT_SAMPLE_TIME = "The input signals to this Merge block have "
			+ "different sample times";

	/** Finding property */
	private static final FindingPropertyList RECOMMENDED_ACTION_INPUT_PORTS_WITH_SAME_SOURCE = FindingPropertyList.singleton(
			"Recommended Action",
			"Connect each Merge block input directly to a separate conditionally executed subsystem.");

	/** Finding message */
	private static final String FINDING_INPUT_PORTS_WITH_SAME_SOURCE = "Two or more input signals of the Merge block are directly "
			+ "connected to the same conditionally executed subsystem";

	/** Block types of Merge blocks */
	private static final Set<String> MERGE_BLOCK_TYPES = Set.of("Merge");

	/** {@inheritDoc} */
	@Override
	public void execute() {
		// The model is passed on as the top-level block; when no model exists nothing is checked.
		context.getSimulinkContext().getSimulinkModelForModelFile().ifPresent(this::executeSubchecks);
	}

	/** Executes the subchecks for all merge blocks in a simulink system */
	private void executeSubchecks(SimulinkBlock system) {
		// Any other value, including a missing parameter, skips every check, the model-level
		// diagnostic check included.
		if (!"Classic".equals(system.getParameter("UnderspecifiedInitializationDetection"))) {
			return;
		}

		// Runs once per model, before the per-block checks, and is reported at the model's
		// location.
		checkRuntimeDiagnosticSetting(system);

		// Merge blocks are found by block type "Merge"; each one goes through all five checks
		// independently.
		for (SimulinkBlock mergeBlock : SimulinkUtils.listBlocksOfTypesDepthFirst(system, MERGE_BLOCK_TYPES, false, false)) {
			checkRootMergeBlocksWithUnspecifiedInitialOutputValue(mergeBlock);
			checkNonzeroInputPortOffset(mergeBlock);
			checkWrongInputs(mergeBlock);
			checkInconsistentInputSampleTimes(mergeBlock);
			checkMultipleInputPortsWithSameSource(mergeBlock);
		}
	}

	private void checkRuntimeDiagnosticSetting(SimulinkBlock system) {
		// Case-insensitive, so "error" and "ERROR" both pass; a missing parameter fails the
		// comparison and is reported.
		if (!"Error".equalsIgnoreCase(system.getParameter("MergeDetectMultiDrivingBlocksExec"))) {
			context.buildFinding(FINDING_RUNTIME_DIAGNOSTIC_SETTING, buildLocation().forSimulinkBlock(system))
					.addFindingProperties(RECOMMENDED_ACTION_RUNTIME_DIAGNOSTIC_SETTING).createAndStore();
		}
	}

	private void checkRootMergeBlocksWithUnspecifiedInitialOutputValue(SimulinkBlock mergeBlock) {
		// The root test runs first, so InitialOutput is read only for root Merge blocks; only the
		// exact string "[]" counts as unspecified.
		if (isRootMergeBlock(mergeBlock) && mergeBlock.getParameter("InitialOutput").equals("[]")) {
			context.buildFinding(FINDING_UNSPECIFIED_INITIAL_OUTPUT, buildLocation().forSimulinkBlock(mergeBlock))
					.addFindingProperties(RECOMMENDED_ACTION_UNSPECIFIED_INITIAL_OUTPUT).createAndStore();
		}
	}

	/** A root Merge block has no output connected to another Merge block. */
	private static boolean isRootMergeBlock(SimulinkBlock mergeBlock) {
		// Null connected blocks are ignored, and a block with no out ports counts as root. An out
		// port feeding a Gain and a Merge makes the block non-root.
		return mergeBlock.getOutPorts().stream()
				.allMatch(outPort -> SimulinkUtils.getConnectedBlocks(outPort).stream()
						.noneMatch(block -> block != null && block.isOfType("Merge")));
	}

	private void checkNonzeroInputPortOffset(SimulinkBlock mergeBlock) {
		// Only the exact value "on" is reported.
		if (mergeBlock.getParameter("AllowUnequalInputPortWidths").equals("on")) {
			context.buildFinding(FINDING_NONZERO_INPUT_PORT_OFFSET, buildLocation().forSimulinkBlock(mergeBlock))
					.addFindingProperties(RECOMMENDED_ACTION_NONZERO_INPUT_PORT_OFFSET).createAndStore();
		}
	}

	private void checkWrongInputs(SimulinkBlock mergeBlock) {
		// The flags gather results over all ports, so each of the two findings is stored at most
		// once per block, however many ports match.
		boolean hasUnconnectedInput = false;
		boolean hasNonConditionallyExecutedSubsystem = false;

		for (SimulinkInPort inPort : mergeBlock.getInPorts()) {
			if (!inPort.isConnected()) {
				hasUnconnectedInput = true;
				// An unconnected port is not also judged as a wrongly driven input.
				continue;
			}

			// Example: with three inputs, one unconnected, one from a Constant block and one from
			// a conditional subsystem, both findings are stored once.
			SimulinkBlock prevBlock = SimulinkUtils.getConnectedBlock(inPort);
			if (!isValidBlockConnectedToInport(prevBlock)) {
				hasNonConditionallyExecutedSubsystem = true;
			}
		}

		if (hasUnconnectedInput) {
			context.buildFinding(FINDING_UNCONNECTED_INPUTS, buildLocation().forSimulinkBlock(mergeBlock))
					.addFindingProperties(RECOMMENDED_ACTION_UNCONNECTED_INPUTS).createAndStore();
		}

		if (hasNonConditionallyExecutedSubsystem) {
			context.buildFinding(FINDING_NON_CONDITIONALLY_EXECUTED_SUBSYSTEM_INPUT,
					buildLocation().forSimulinkBlock(mergeBlock))
					.addFindingProperties(RECOMMENDED_ACTION_NON_CONDITIONALLY_EXECUTED_SUBSYSTEM_INPUT).createAndStore();
		}
	}

	private void checkInconsistentInputSampleTimes(SimulinkBlock mergeBlock) {
		// Drivers that are null, or whose inherited sample time is the empty string, are left out.
		// The rest are compared as exact strings, so {"0.1", "0.2"} gives two entries and a
		// finding, while an all-empty result gives none.
		Set<String> sampleTimes = mergeBlock.getInPorts().stream().map(SimulinkUtils::getConnectedBlock)
				.filter(Objects::nonNull).map(SimulinkSampleTimeUtils::getInheritedSampleTime)
				.filter(sampleTime -> !sampleTime.equals("")).collect(Collectors.toSet());

		if (sampleTimes.size() > 1) {
			context.buildFinding(FINDING_INCONSISTENT_INPUT_SAMPLE_TIME, buildLocation().forSimulinkBlock(mergeBlock))
					.addFindingProperties(RECOMMENDED_ACTION_INCONSISTENT_INPUT_SAMPLE_TIME).createAndStore();
		}
	}

	private void checkMultipleInputPortsWithSameSource(SimulinkBlock mergeBlock) {
		// Only valid drivers are kept, and null is not valid. Two ports driven by the same
		// ordinary block therefore do not count here; they are covered by checkWrongInputs.
		List<SimulinkBlock> prevBlocks = mergeBlock.getInPorts().stream().map(SimulinkUtils::getConnectedBlock)
				.filter(SimulinkMergeBlockParametersCheck::isValidBlockConnectedToInport)
				.collect(Collectors.toList());

		// Duplicates are found by set equality: two ports driven by the same subsystem give a list
		// of 2 but a set of 1, which triggers the finding.
		Set<SimulinkBlock> prevBlocksUnique = Set.copyOf(prevBlocks);
		if (prevBlocksUnique.size() < prevBlocks.size()) {
			context.buildFinding(FINDING_INPUT_PORTS_WITH_SAME_SOURCE, buildLocation().forSimulinkBlock(mergeBlock))
					.addFindingProperties(RECOMMENDED_ACTION_INPUT_PORTS_WITH_SAME_SOURCE).createAndStore();
		}
	}

	/** An input shall be connected to a conditionally executed subsystem or Merge block */
	private static boolean isValidBlockConnectedToInport(SimulinkBlock block) {
		// Null is treated as invalid, so the two callers need no null check of their own.
		return block != null && (SimulinkUtils.isConditionalSubsystem(block) || block.isOfType("Merge"));
	}
}
