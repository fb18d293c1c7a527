/*
 * Reports commented-out Simulink blocks and Stateflow nodes and transitions in the model of the
 * current model file. All blocks are visited depth-first. Then, if a Stateflow machine exists,
 * each chart is checked for nodes and then for transitions. Each commented element gets its own
 * finding, and all findings share the one Recommended Action property.
 */
package eu.galriro.check.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Optional;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.util.SimulinkUtils;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * This check lists blocks, Stateflow transitions and nodes that are commented
 * out.
 * 
 */
@Check(id = "cqse.simulink.commented-out-elements", languages = ELanguage.SIMULINK)
public class SimulinkCommentedOutElementsCheck extends CheckImplementationBase {

	/** "Recommended Action" Finding Property */
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList
			.singleton("Recommended Action", "Remove the commented-out element.");

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {

		// The model comes from the check context and may be absent for the current file.
		Optional<SimulinkModel> model = context.getSimulinkContext().getSimulinkModelForModelFile();

		// With no model there is nothing to inspect, so no findings are produced.
		if (model.isEmpty()) {
			return;
		}

		// Blocks are checked before any Stateflow element, so their findings are stored first.
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model.get(), false, true)) {
			checkBlock(block);
		}

		// Models without a Stateflow machine skip the chart checks entirely.
		if (model.get().getStateflowMachine() != null) {
			for (StateflowChart chart : model.get().getStateflowMachine().getCharts(true)) {
				checkStateflowChart(chart);
				// Transitions are collected per chart and checked after that chart's nodes.
				checkTransitions(StateflowUtils.getAllTransitions(chart, true));
			}
		}
	}

	/** Check a list of {@link StateflowTransition}s for commented-out status */
	private void checkTransitions(List<StateflowTransition> allTransitions) {
		for (StateflowTransition transition : allTransitions) {
			// Only transitions that StateflowUtils reports as commented produce a finding.
			if (StateflowUtils.isCommented(transition)) {
				buildFinding("Transition is commented out", buildLocation().forStateflowTransition(transition))
						.addFindingProperties(RECOMMENDED_ACTION).createAndStore();
			}
		}
	}

	/** Check a {@link SimulinkBlock} for commented-out status */
	private void checkBlock(SimulinkBlock block) {
		// Only blocks that SimulinkUtils reports as commented produce a finding.
		if (SimulinkUtils.isCommentedBlock(block)) {
			buildFinding("Block is commented out", buildLocation().forSimulinkBlock(block))
					.addFindingProperties(RECOMMENDED_ACTION).createAndStore();
		}
	}

	/**
	 * Check the nodes of a {@link StateflowChart} recursively for commented-out
	 * status
	 */
	private void checkStateflowChart(StateflowChart chart) {
		// Nodes are listed recursively, so commented nodes nested inside other nodes are reported
		// as well.
		for (StateflowNodeBase node : StateflowUtils.listNodesRecursively(chart, true)) {
			if (StateflowUtils.isCommented(node)) {
				buildFinding("Stateflow element is commented out", buildLocation().forStateflowNode(node))
						.addFindingProperties(RECOMMENDED_ACTION).createAndStore();
			}
		}
	}

}
