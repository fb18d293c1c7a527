/*
 * Flags terminating junctions, meaning junctions with incoming but no outgoing transitions, when
 * more than one sits in the same node collection. As an option, it also flags a terminating
 * junction whose inputs are several transitions or include a conditional one. `execute` passes
 * each chart to `checkTerminatingNodesFromChart`, which calls `checkTerminatingNodes` for the
 * chart's own nodes, each state's nodes and each subchart's viewer nodes. Counting is done per
 * collection, so junctions inside different states are never counted together.
 */
package eu.galriro.check.simulink.stateflow;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.util.simulink.StateflowCheckUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowJunction;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * Each Stateflow diagram can have only one terminating junction.
 */
@Check(id = "cqse.jmaab.jc_0775", languages = ELanguage.SIMULINK)
public class SimulinkTerminatingJunctionsInStateflowChartsCheck extends CheckImplementationBase {

	/**
	 * Off by default. When set, each uncommented terminating junction is also passed to
	 * `checkForMultipleOrUnconditionalInTransitions`, which can add up to two more findings for
	 * that same junction.
	 */
	@CheckOption(name = "Check incoming transitions of terminating junctions (jc_0775_a2)", description = "If set, the check will flag terminating junctions that do not have exactly one unconditional transition as input.")
	private boolean checkForMultipleUnconditionalInTransitions = false;

	private static final String MULTIPLE_TERMINATING_JUNCTIONS_FINDINGS_MESSAGE = "Multiple terminating junctions in Stateflow chart";
	private static final String CONDITIONAL_IN_TRANSITIONS_FINDINGS_MESSAGE = "Conditional transitions as input for terminating junction";
	private static final String MULTIPLE_IN_TRANSITIONS_FINDINGS_MESSAGE = "Multiple transitions as input for terminating junction";

	private static final FindingPropertyList MULTIPLE_TERMINATING_JUNCTIONS_RECOMMENDED_ACTION = FindingPropertyList
			.singleton("Recommended Action", "Modify the chart so that only one terminating junction is used.");
	private static final FindingPropertyList MULTIPLE_UNCONDITIONAL_IN_TRANSITIONS_RECOMMENDED_ACTION = FindingPropertyList
			.singleton("Recommended Action",
					"Modify the chart so that only one terminating junction with a single unconditional transition as input is used.");

	@Override
	public void execute() {
		SimulinkModel model = (SimulinkModel) context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);

		if (model == null) {
			return;
		}

		for (StateflowChart chart : StateflowUtils.getStateflowChartsFromModel(model, false)) {
			checkTerminatingNodesFromChart(chart);
		}
	}

	/**
	 * Checks for terminating junctions within a Stateflow chart and its subcharts.
	 */
	private void checkTerminatingNodesFromChart(StateflowChart chart) {
		// Top-level chart nodes form one collection, and each state visited depth first
		// contributes its own.
		checkTerminatingNodes(chart.getNodes());
		for (StateflowState state : StateflowUtils.listStatesDepthFirst(chart, false)) {
			checkTerminatingNodes(state.getNodes());
			if (state.isSubChart()) {
				// A subchart's nodes are read from its viewer and counted as a separate collection
				// from the state's own nodes.
				checkTerminatingNodes(state.getSubViewer().getNodes());
			}
		}

	}

	/**
	 * Checks for multiple terminating junctions. If there are multiple, findings
	 * are generated.
	 */
	private void checkTerminatingNodes(Collection<StateflowNodeBase> subNodes) {

		// Junctions are collected first so that the multiple-junction findings are only emitted
		// after the whole collection has been scanned.
		Set<StateflowNodeBase> terminatingJunctions = new HashSet<StateflowNodeBase>();

		for (StateflowNodeBase node : subNodes) {
			// Commented nodes and non-terminating nodes are neither counted nor checked for their
			// inputs.
			if ((StateflowUtils.isCommented(node)) || (!isTerminatingJunction(node)))
				continue;

			terminatingJunctions.add(node);

			if (checkForMultipleUnconditionalInTransitions) {
				checkForMultipleOrUnconditionalInTransitions(node);
			}
		}
		// For example, three terminating junctions in one collection give three findings, one per
		// junction, while a single one gives none.
		if (terminatingJunctions.size() > 1) {
			for (StateflowNodeBase terminatingJunction : terminatingJunctions) {

				buildFinding(MULTIPLE_TERMINATING_JUNCTIONS_FINDINGS_MESSAGE,
						buildLocation().forStateflowNode(terminatingJunction))
								.addFindingProperties(MULTIPLE_TERMINATING_JUNCTIONS_RECOMMENDED_ACTION)
								.createAndStore();
			}
		}

	}

	/**
	 * Makes sure that the node is a terminating junction. A terminating junction is
	 * defined as a {@link StateflowJunction} which has inputs but no outputs.
	 */
	private static boolean isTerminatingJunction(StateflowNodeBase node) {
		// Only junctions qualify, so states with no outgoing transitions are never reported.
		if (!(node instanceof StateflowJunction)) {
			return false;
		}
		// A junction with no transitions at all is not terminating, and neither is one with any
		// outgoing transition.
		return !node.getInTransitions().isEmpty() && node.getOutTransitions().isEmpty();
	}

	/**
	 * Checks whether the terminating junction 1) only has one incoming transition
	 * and 2) the transition is unconditional
	 */
	private void checkForMultipleOrUnconditionalInTransitions(StateflowNodeBase node) {
		// This test and the next run independently, so a junction with two conditional inputs
		// receives both findings.
		if (node.getInTransitions().size() > 1) {
			buildFinding(MULTIPLE_IN_TRANSITIONS_FINDINGS_MESSAGE, buildLocation().forStateflowNode(node))
					.addFindingProperties(MULTIPLE_UNCONDITIONAL_IN_TRANSITIONS_RECOMMENDED_ACTION).createAndStore();
		}

		// Callers pass only terminating junctions, which always have at least one input, so
		// `allMatch` never sees an empty stream here.
		if (!node.getInTransitions().stream().allMatch(t -> StateflowCheckUtils.isUnconditionalTransition(t))) {
			buildFinding(CONDITIONAL_IN_TRANSITIONS_FINDINGS_MESSAGE, buildLocation().forStateflowNode(node))
					.addFindingProperties(MULTIPLE_UNCONDITIONAL_IN_TRANSITIONS_RECOMMENDED_ACTION).createAndStore();
		}
	}
}
