package eu.galriro.check.simulink.stateflow;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.util.SimulinkUtils;
import org.solmerio.lib.simulink.util.StateflowUtils;

/** Implementation of the check "[NA_0039] Do not include a Stateflow chart in a Simulink Function block in a Stateflow chart" */
@Check(id = "cqse.maab.na_0039", languages = { ELanguage.SIMULINK })
public class SimulinkStateflowBlockInFunctionBlockCheck extends CheckImplementationBase {

	/** Recommended action finding property */
	private static final String RECOMMENDED_ACTION = "Modify the nesting of the Stateflow chart so that it is not contained in a Simulink function block inside a Stateflow chart";

	// Looks at every Stateflow block in the model in depth-first order and reports each one that
	// has a function-call subsystem ancestor which itself sits inside another Stateflow block.
	@Override
	public void execute() {
		@SuppressWarnings("OptionalGetWithoutIsPresent")
		Optional<SimulinkModel> optionalSimulinkModel = context.getSimulinkContext().getSimulinkModelForModelFile();
		if (optionalSimulinkModel.isEmpty()) {
			return;
		}
		SimulinkModel model = optionalSimulinkModel.get();
		// The two false flags are passed straight through; the check relies only on this returning
		// every block it should judge, in depth-first order.
		List<SimulinkBlock> simulinkBlocks = SimulinkUtils.listBlocksDepthFirst(model,
				false,
				false);

		for (SimulinkBlock block : simulinkBlocks) {
			if (block instanceof StateflowBlock) {
				StateflowBlock stateflowBlock = (StateflowBlock) block;
				checkStateflowBlock(stateflowBlock);
			}
		}
	}

	/** Checks if a Stateflow block lies in a function block inside a Stateflow chart and creates a finding for the block if so */
	private void checkStateflowBlock(StateflowBlock stateflowBlock) {
		// Only the nearest function-call subsystem is examined; a chart that has no such ancestor
		// is never reported.
		Optional<SimulinkBlock> nearestFunctionBlockAncestorOptional = getNearestFunctionBlockAncestor(stateflowBlock);
		if (nearestFunctionBlockAncestorOptional.isEmpty()) {
			return;
		}
		SimulinkBlock nearestFunctionBlockAncestor = nearestFunctionBlockAncestorOptional.get();

		/* Check if the found function block lies in a Stateflow chart */
		Optional<StateflowBlock> nearestStateflowBlockAncestorOptional = StateflowUtils
				.getNearestStateflowBlockAncestor(nearestFunctionBlockAncestor);
		// Any Stateflow ancestor of that subsystem is enough to raise the finding, whatever the
		// depth of nesting between them.
		if (nearestStateflowBlockAncestorOptional.isPresent()) {
			FindingPropertyList properties = new FindingPropertyList();
			properties.addProperty("Recommended Action", RECOMMENDED_ACTION);
			// The finding is placed on the inner chart, not on the function block or on the outer
			// chart.
			this.context.buildFinding("Stateflow chart " + MarkupUtils.formatAsSourceCode(stateflowBlock.getNamePretty())
					+ " is nested in a function block in a Stateflow chart",
				this.context.buildLocation().forSimulinkBlock(stateflowBlock))
					.addFindingProperties(properties).createAndStore();
		}
	}

	/** Returns the nearest function block ancestor */
	private static Optional<SimulinkBlock> getNearestFunctionBlockAncestor(SimulinkBlock block) {
		// The search starts at the parent, so a block is never counted as its own ancestor, and it
		// stops at the root, where getParent returns null.
		SimulinkBlock currentBlock = block.getParent();
		while (currentBlock != null) {
			if (isSimulinkFunctionBlock(currentBlock)) {
				return Optional.of(currentBlock);
			}
			currentBlock = currentBlock.getParent();
		}
		return Optional.empty();
	}

	/** Returns whether a block is a Simulink function block */
	private static boolean isSimulinkFunctionBlock(SimulinkBlock block) {
		// A function block is a SubSystem whose first TriggerPort child has TriggerType
		// "function-call". A subsystem with other trigger types, or with no trigger port, does not
		// count.
		if (!block.isOfType("SubSystem")) {
			return false;
		}

		Optional<SimulinkBlock> triggerBlock = block.getSubBlocks().stream().filter(child -> child.isOfType("TriggerPort"))
				.findFirst();
		// Only the first TriggerPort found is inspected, and the constant is placed first in
		// equals so that a missing parameter (null) gives false.
		return triggerBlock.isPresent() && "function-call".equals(triggerBlock.get().getParameter("TriggerType"));
	}
}
