/*
 * Walks every Assignment block found depth-first in the model file's Simulink model and reports
 * one finding for each block whose "output element not assigned" diagnostic is too weak. Blocks
 * whose OutputInitialize says they are initialized from input port Y0 are skipped first. The
 * required setting depends on isBlockInIteratorSubsystem: next to a ForIterator or WhileIterator
 * sibling, any value other than "none" passes; elsewhere only "Error" passes. Each finding carries
 * the message and recommended-action constant for its case.
 */
package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collections;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * This check ensures that the simulation run-time diagnostic parameter
 * `Action if any output element is not assigned` in `Assignment` blocks is
 * correctly specified.
 */
@Check(id = "cqse.hism.hisl_0029", languages = ELanguage.SIMULINK)
public class SimulinkAssignmentBlockCheck extends CheckImplementationBase {

	/**
	 * Each message pairs with the recommended action of the same suffix, and execute picks the
	 * pair from the iterator test.
	 */
	private static final String FINDING_MESSAGE_NON_ITERATIVE = "Assignment block's simulation run-time diagnostic `Action if any output element is not assigned` is not set to `Error`";
	private static final String FINDING_MESSAGE_ITERATIVE = "Assignment block's simulation run-time diagnostic `Action if any output element is not assigned` is not set to `Warning` or `Error`";

	private static final FindingPropertyList RECOMMENDED_ACTION_NON_ITERATIVE = FindingPropertyList
			.singleton("Recommended Action", "Set block parameter `Action if any output element is not assigned` to Error.");
	private static final FindingPropertyList RECOMMENDED_ACTION_ITERATIVE = FindingPropertyList
			.singleton("Recommended Action", "Set block parameter `Action if any output element is not assigned` to Error or Warning.");

	@Override
	public void execute() {
		// Without a model for the current file there are no blocks, so the check ends with no
		// findings.
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (model == null) {
			return;
		}

		for (SimulinkBlock block : SimulinkUtils.listBlocksOfTypesDepthFirst(model,
				Collections.singleton("Assignment"), false, false)) {

			String outputInitialize = block.getParameter("OutputInitialize");
			// Calling equals on the literal keeps a null parameter from throwing, so such a block
			// goes on to the diagnostic test.
			if ("Initialize using input port <Y0>".equals(outputInitialize)) {
				continue;
			}
			String diagnosticForDimensions = block.getParameter("DiagnosticForDimensions");

			if (isBlockInIteratorSubsystem(block)) {
				// Case is ignored and a null value passes here, because
				// "none".equalsIgnoreCase(null) is false. For example "Warning" or "Error" pass,
				// while "None" yields a finding.
				if (!"none".equalsIgnoreCase(diagnosticForDimensions)) {
					continue;
				}
				buildFinding(FINDING_MESSAGE_ITERATIVE, buildLocation().forSimulinkBlock(block))
						.addFindingProperties(RECOMMENDED_ACTION_ITERATIVE).createAndStore();
			} else {
				// Only Error passes, in any letter case. A null or "Warning" value yields the
				// non-iterative finding.
				if ("Error".equalsIgnoreCase(diagnosticForDimensions)) {
					continue;
				}
				buildFinding(FINDING_MESSAGE_NON_ITERATIVE, buildLocation().forSimulinkBlock(block))
						.addFindingProperties(RECOMMENDED_ACTION_NON_ITERATIVE).createAndStore();
			}
		}

	}

	/**
	 * Checks whether the specified block is located within an iterator subsystem
	 * (i.e. any child of the parent of the block is an iterator block
	 * (ForIterator, WhileIterator)).
	 */
	private static boolean isBlockInIteratorSubsystem(SimulinkBlock block) {
		// Only the block's siblings under the same parent are searched, the block itself included,
		// not its ancestors. An Assignment block one subsystem below the iterator's level
		// therefore counts as non-iterative.
		return block.getParent().getSubBlocks().stream().anyMatch(
				subBlock -> "ForIterator".equals(subBlock.getType()) || "WhileIterator".equals(subBlock.getType()));
	}

}
