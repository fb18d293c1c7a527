package eu.galriro.check.simulink.stateflow;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collection;

import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowJunction;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * Check to ensure that there are no unconnected stateflow nodes.
 *
 * @cqse-check-description Jmaab checks that each node is connected.
 *
 * @cqse-check-configuration-option {@link #disallowUnconnectedTransitions} `cqse.jmaab.jc_0797_a`
 * @cqse-check-configuration-option {@link #disallowUnconnectedStatesAndJunctions} `cqse.jmaab.jc_0797_b`
 */
@Check(id = "cqse.jmaab.jc_0797", languages = ELanguage.SIMULINK)
public class SimulinkUnconnectedStateflowObjectsCheck extends CheckImplementationBase {

	/**
	 * If unconnected transitions should be checked.
	 */
	@CheckOption(name = "Disallow unconnected transitions (jc_0797_a)",
				 description = "If set, transitions without any end states and end junctions are disallowed.")
	private boolean disallowUnconnectedTransitions = true;

	/**
	 * If the unconnected states and junctions should be checked.
	 */
	@CheckOption(name = "Disallow unconnected states and junctions (jc_0797_b)",
				 description = "If set, states and junctions without incoming transitions are disallowed.")
	private boolean disallowUnconnectedStatesAndJunctions = true;

	private static final FindingPropertyList RECOMMENDED_ACTION_UNCONNECTED_TRANSITION = FindingPropertyList
			.singleton("Recommended Action", "Consider adding an end state or end junction to the transition.");

	private static final FindingPropertyList RECOMMENDED_ACTION_UNCONNECTED_STATE = FindingPropertyList
			.singleton("Recommended Action", "Consider connecting the state by adding incoming transitions.");

	private static final FindingPropertyList RECOMMENDED_ACTION_UNCONNECTED_JUNCTION = FindingPropertyList
			.singleton("Recommended Action", "Consider connecting the junction by adding incoming transitions");

	@Override
	public void execute() {
		// With both options off there is nothing to report, so the model is not even loaded.
		if (!disallowUnconnectedTransitions && !disallowUnconnectedStatesAndJunctions) {
			return;
		}

		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);

		// Models without Stateflow content have no machine; there is nothing to check then.
		if (model == null || model.getStateflowMachine() == null) {
			return;
		}

		for (StateflowChart chart : model.getStateflowMachine().getCharts()) {
			// Only nodes are visited, and transitions are reached through their source node's out
			// transitions. A transition whose source is not such a node is never looked at.
			StateflowUtils.listNodesRecursively(chart, false).forEach(this::checkStateflowNode);
		}
	}

	/**
	 * Checks connectivity of a single {@link StateflowNodeBase}
	 */
	private void checkStateflowNode(StateflowNodeBase node) {
		// A node counts as unconnected only when it has no incoming transition at all; outgoing
		// transitions do not make it connected.
		if (disallowUnconnectedStatesAndJunctions && node.getInTransitions().isEmpty()) {
			// Only plain OR states are reported, so states of other decomposition types and sub
			// charts never yield a state finding even without incoming transitions.
			if (isStateflowNodeWithExclusiveDecomposition(node)) {
				buildFinding("Stateflow state is unconnected", buildLocation().forStateflowNode(node))
						.addFindingProperties(RECOMMENDED_ACTION_UNCONNECTED_STATE).createAndStore();
			} else if (node instanceof StateflowJunction) {
				buildFinding("Stateflow junction is unconnected", buildLocation().forStateflowNode(node))
						.addFindingProperties(RECOMMENDED_ACTION_UNCONNECTED_JUNCTION).createAndStore();
			}
		}
		// This runs regardless of the node's own connectivity, so an unconnected node can yield
		// both a node finding and transition findings.
		if (disallowUnconnectedTransitions) {
			checkStateflowTransitions(node.getOutTransitions());
		}
	}

	/**
	 * Checks if the node is an OR state that is neither a (atomic) sub chart nor contains any sub chart nodes.
	 */
	private static boolean isStateflowNodeWithExclusiveDecomposition(StateflowNodeBase node) {
		if (!(node instanceof StateflowState)) {
			return false;
		}

		StateflowState stateNode = (StateflowState) node;
		// The type is compared as a raw parameter string; a missing parameter simply means the
		// node is not treated as an OR state.
		if (!"OR_STATE".equals(stateNode.getParameter("type"))) {
			return false;
		}

		if (stateNode.isAtomicSubChart() || stateNode.isSubChart()) {
			return false;
		}

		// States containing sub chart nodes are not reported
		return stateNode.getNodes().stream()
				.noneMatch(someNode -> "SUBCHART".equals(someNode.getParameter("superState")));
	}

	/**
	 * Checks connectivity of a set of {@link StateflowTransition StateflowTransitions}, that specifically means it
	 * checks if its Destination is connected. That way only the end state or end junction of a transition decides if it
	 * is connected or not, the starting point can not be decided on a transition basis.
	 */
	private void checkStateflowTransitions(Collection<StateflowTransition> transitions) {
		for (StateflowTransition transition : transitions) {
			// A missing destination alone makes the transition unconnected. Commented transitions
			// are skipped because they are not part of the active chart.
			if (transition.getDst() == null && !StateflowUtils.isCommented(transition)) {
				buildFinding("Stateflow transition is unconnected", buildLocation().forStateflowTransition(transition))
						.addFindingProperties(RECOMMENDED_ACTION_UNCONNECTED_TRANSITION).createAndStore();
			}
		}
	}

}
