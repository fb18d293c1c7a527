package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.datahandler.LabelLayoutData;
import org.solmerio.lib.simulink.model.datahandler.simulink.SimulinkPortLabelUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Checks For Iterator blocks for an external, non-constant iteration limit source and for an externally set
 * iteration variable.
 */
@Check(id = "cqse.hism.hisl_0008", languages = { ELanguage.SIMULINK })
public class SimulinkForIteratorBlockUsageCheck extends CheckImplementationBase {

	/** Finding message for non-constant iteration limit source */
	private static final String FINDING_MESSAGE_ITERATION_LIMIT = "This For Iterator block has the " +
			"'Iteration limit source' set to 'external' and does not use a block with constant value as its source, " +
			"which could lead to unpredicted loops in the generated code";

	/** Finding message for setting next i externally */
	private static final String FINDING_MESSAGE_SET_NEXT_I_EXTERNALLY = "This For Iterator block has the " +
			"'Set next i (iteration variable) externally' parameter set, which could lead to unpredicted loops in the " +
			"generated code";

	/** Recommended action for non-constant iteration limit source */
	private static final String RECOMMENDED_ACTION_ITERATION_LIMIT = "Either set the block parameter " +
			"'Iteration limit source' to 'internal' or use a Probe, Width or Constant block as source.";

	/** Recommended action for setting next i externally */
	private static final String RECOMMENDED_ACTION_SET_NEXT_I_EXTERNALLY = "Deselect the 'Set next i " +
			"(iteration variable) externally' block parameter.";

	/** Recommended action for showing the iteration variable */
	private static final String RECOMMENDED_ACTION_SHOW_ITERATION_VARIABLE = "Also select the 'Show iteration " +
			"variable' block parameter to be able to observe the iteration value during simulation.";

	/** A set of source block types with constant values */
	private static final Set<String> CONSTANT_VALUE_BLOCK_SOURCE_TYPES = Set.of("Width", "Probe",
			"Constant");

	/** A map of block types that do not impact descending to the connected source block, mapped to the port number */
	private static final Map<String, String> BLOCK_TYPES_NOT_IMPACTING_THE_SOURCE = Map.of("SignalSpecification", "1");

	// Each For Iterator block can yield up to two findings, one per rule, each carrying its own
	// recommended actions.
	@Override
	public void execute() {
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (model == null) {
			return;
		}

		for (SimulinkBlock block : SimulinkUtils.listBlocksOfTypesDepthFirst(model,
				Collections.singleton("ForIterator"), false, false)) {
			boolean externalNonConstantIterator = checkIterationLimit(block);
			boolean externalCheckNext = checkSetNextIExternally(block);
			boolean shownIterationVariable = checkShowIterationVariable(block);

			if (externalNonConstantIterator) {
				// The extra advice to show the iteration variable is only appended when
				// ShowIterationPort is "off".
				if (shownIterationVariable) {
					createFinding(block, FINDING_MESSAGE_ITERATION_LIMIT, createFindingProperty(
							List.of(RECOMMENDED_ACTION_ITERATION_LIMIT,
									RECOMMENDED_ACTION_SHOW_ITERATION_VARIABLE)));
				} else {
					createFinding(block, FINDING_MESSAGE_ITERATION_LIMIT, createFindingProperty(
							List.of(RECOMMENDED_ACTION_ITERATION_LIMIT)));
				}
			}

			if (externalCheckNext) {
				if (shownIterationVariable) {
					createFinding(block, FINDING_MESSAGE_SET_NEXT_I_EXTERNALLY, createFindingProperty(
							List.of(RECOMMENDED_ACTION_SET_NEXT_I_EXTERNALLY, RECOMMENDED_ACTION_SHOW_ITERATION_VARIABLE)));
				} else {
					createFinding(block, FINDING_MESSAGE_SET_NEXT_I_EXTERNALLY, createFindingProperty(
							List.of(RECOMMENDED_ACTION_SET_NEXT_I_EXTERNALLY)));
				}
			}
		}
	}

	/** Creates an instance of {@link FindingPropertyList} with the provided findingMessage */
	private static FindingPropertyList createFindingProperty(List<String> findingMessages) {
		// Several recommended actions become one property value, one action per line.
		String findingMessage = findingMessages.stream().collect(Collectors.joining(System.lineSeparator()));
		return FindingPropertyList.singleton("Recommended Action", findingMessage);
	}

	/** Creates a finding for the provided values */
	private void createFinding(SimulinkBlock block, String findingMessage,
			FindingPropertyList findingPropertyList) {
		this.context.buildFinding(findingMessage, buildLocation().forSimulinkBlock(block))
				.addFindingProperties(findingPropertyList).createAndStore();
	}

	/** Checks if the parameter {@code IterationSource} is set to external and the N-Source is a non-constant block. */
	private static boolean checkIterationLimit(SimulinkBlock block) {
		// The external limit check only applies when IterationSource is exactly "external"; a
		// missing parameter yields false.
		return "external".equals(block.getParameter("IterationSource")) &&
				isNonConstantSourceBlock(getSourceBlockTypeForIterationLimit(block));
	}

	/** Checks if the parameter {@code ShowIterationPort} is not set to off and {@code ExternalIncrement} is set to on */
	private static boolean checkSetNextIExternally(SimulinkBlock block) {
		// Requires ShowIterationPort not to be "off", so a missing parameter counts as shown, and
		// ExternalIncrement to be exactly "on".
		return !"off".equals(block.getParameter("ShowIterationPort")) &&
				"on".equals(block.getParameter("ExternalIncrement"));
	}

	/** Checks if the parameter {@code ShowIterationPort} is set to off */
	private static boolean checkShowIterationVariable(SimulinkBlock block) {
		return "off".equals(block.getParameter("ShowIterationPort"));
	}

	/** Returns the source block type for iteration limit resolved recursively */
	private static String getSourceBlockTypeForIterationLimit(SimulinkBlock forIteratorBlock) {
		// If no N port is found, the null inport is passed on and the traced source becomes null,
		// which the constant check treats as non-constant.
		SimulinkInPort directInport = getIterationLimitSourcePort(forIteratorBlock);
		SimulinkBlock directAncestor = SimulinkUtils.getConnectedBlock(directInport);
		SimulinkBlock sourceBlock = getSourceBlockRecursively(directAncestor);
		if (sourceBlock == null) return null;
		return sourceBlock.getType();
	}

	/**
	 * Recursively get the source of the provided {@code block}, descending into subsystems the path.
	 * When the path is interrupted the block of interest is returned.
	 * Follows one path per recursive call.
	 */
	private static SimulinkBlock getSourceBlockRecursively(SimulinkBlock block) {
		if (block == null) return null;

		if (SimulinkUtils.isInport(block) && block.getParent().isOfType("SubSystem")) {
			SimulinkInPort inPort = SimulinkUtils.getInportFromSubsystemInportBlock(block);
			SimulinkBlock ancestor = getNextAncestor(inPort);
			SimulinkBlock sourceBlock = getSourceBlockRecursively(ancestor);

			// If the path leaves the subsystem into nothing, the subsystem Inport block itself is
			// the reported source, so it counts as non-constant.
			if (sourceBlock == null) {
				return block;
			} else return sourceBlock;
		}

		if (BLOCK_TYPES_NOT_IMPACTING_THE_SOURCE.containsKey(block.getType())) {
			SimulinkInPort inPort = block.getInPort(BLOCK_TYPES_NOT_IMPACTING_THE_SOURCE.get(block.getType()));
			SimulinkBlock ancestor = getNextAncestor(inPort);

			// A pass-through block with an unconnected input yields null rather than the block
			// itself.
			return getSourceBlockRecursively(ancestor);
		}

		return block;
	}

	/**
	 * Returns the block to be considered in the next recursive call of
	 * {@link #getSourceBlockRecursively(SimulinkBlock)}.
	 */
	private static SimulinkBlock getNextAncestor(SimulinkInPort inPort) {
		SimulinkBlock ancestor = SimulinkUtils.getConnectedBlock(inPort);

		// When the upstream block is a subsystem, the walk enters it through the matching Outport
		// block and continues from whatever feeds that Outport's port "1".
		if (ancestor != null && ancestor.isOfType("SubSystem")) {
			SimulinkOutPort outPort = SimulinkUtils.getConnectedOutPort(inPort);
			ancestor = SimulinkUtils.getSubsystemOutportBlockFromOutport(outPort);
			inPort = ancestor.getInPort("1");
			ancestor = SimulinkUtils.getConnectedBlock(inPort);
		}

		return ancestor;
	}

	/** Checks if the provided {@code blockType} is a block that is not acting as a constant value */
	private static boolean isNonConstantSourceBlock(@Nullable String blockType) {
		// Null is not in the set, so an unresolvable source counts as non-constant and produces a
		// finding.
		return !SimulinkForIteratorBlockUsageCheck.CONSTANT_VALUE_BLOCK_SOURCE_TYPES
				.contains(blockType);
	}

	/**
	 * Finds the correct inport for the for iterator block, that corresponds to the number of
	 * iterations of the loop (the N-port)
	 *
	 * @return the inport or null if no inport for the iteration count is found
	 */
	private static @Nullable SimulinkInPort getIterationLimitSourcePort(SimulinkBlock forIteratorBlock) {
		for (SimulinkInPort inPort : forIteratorBlock.getInPorts()) {
			LabelLayoutData portData = SimulinkPortLabelUtils.obtainForIteratorPortData(inPort);
			// The N port is identified by its displayed label text, not by port number.
			if (portData.getText().equals("N")) {
				return inPort;
			}
		}
		return null;
	}
}
