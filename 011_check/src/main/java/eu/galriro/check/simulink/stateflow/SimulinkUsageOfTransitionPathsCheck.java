/*
 * Reports each junction inside a state that sits on a transition path that both comes from and
 * leads to nodes outside that state. execute takes the charts of the model's Stateflow machine,
 * visits every state among their recursively listed nodes, and examines the junctions held by the
 * state or by its subviewer. For each junction, the incoming side follows transition sources and
 * the outgoing side follows destinations, and both continue through further junctions of the same
 * parent state. A finding is raised only when both sides reach an outer node. An identity set of
 * visited junctions makes each search end on cyclic junction graphs.
 */
package eu.galriro.check.simulink.stateflow;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowJunction;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.util.StateflowUtils;

/** Signals junctions whose transition paths go into and out of a state without ending on a substate
 * (HISF 0014 rule). */
@Check(id = "cqse.hism.hisf_0014",
       languages = ELanguage.SIMULINK)
public class SimulinkUsageOfTransitionPathsCheck extends CheckImplementationBase {

	private static final String FINDING_MESSAGE = "The transitions of the Stateflow junction do not end on a substate of the parent state";
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
			"Remodel the junction such that transition paths going into/out of a state without ending on a substate are avoided.");

	@Override
	public void execute() {
		// Without a model for the file, nothing is checked.
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (model == null) {
			return;
		}

		// A model without a Stateflow machine has no charts to analyze.
		StateflowMachine machine = model.getStateflowMachine();
		if (machine == null) {
			return;
		}

		machine.getCharts(false)
				.forEach(this::analyzeStatesInChart);
	}

	/** Analyzes all states of the chart. */
	private void analyzeStatesInChart(StateflowChart chart) {
		// The recursive listing also yields nested states, so junctions at every depth are
		// analyzed; non-state nodes are ignored here.
		for (StateflowNodeBase node : StateflowUtils.listNodesRecursively(chart, false)) {
			if (node instanceof StateflowState) {
				analyzeState((StateflowState) node);
			}
		}
	}

	private void analyzeState(StateflowState state) {
		UnmodifiableSet<StateflowNodeBase> contentNodes;
		// When a subviewer exists, only its nodes are examined and the state's own node set is
		// not.
		if (state.getSubViewer() != null) {
			contentNodes = state.getSubViewer().getNodes();
		} else {
			contentNodes = state.getNodes();
		}

		for (StateflowNodeBase node : contentNodes) {
			if (node instanceof StateflowJunction) {
				analyzeJunction((StateflowJunction) node, state);
			}
		}
	}

	private void analyzeJunction(StateflowJunction junction, StateflowState containerState) {
		// Both directions must reach outside the state; because `&&` short-circuits, the outgoing
		// search runs only after the incoming one succeeds.
		if (hasTransitionToOuterState(junction, containerState, StateflowNodeBase::getInTransitions, StateflowTransition::getSrc)
				&& hasTransitionToOuterState(junction, containerState, StateflowNodeBase::getOutTransitions, StateflowTransition::getDst)) {
			context.buildFinding(FINDING_MESSAGE, buildLocation().forStateflowNode(junction))
					.addFindingProperties(RECOMMENDED_ACTION).createAndStore();
		}
	}

	/** Recursive search for transitions to/from the outer state through junctions until other states/nodes are reached.
	 *  Keep track of visited junctions here to prevent infinite loops in cases with cyclic graphs formed by junctions. */
	private static boolean hasTransitionToOuterState(StateflowJunction junction, StateflowState containerState,
			Function<StateflowNodeBase, Set<StateflowTransition>> transitionGetter,
			Function<StateflowTransition, StateflowNodeBase> endpointGetter) {
		// Each top-level search gets a fresh set, so the incoming and outgoing searches do not
		// share visited junctions.
		return hasTransitionToOuterState(junction, containerState, transitionGetter, endpointGetter, new IdentityHashSet<StateflowJunction>());
	}

	private static boolean hasTransitionToOuterState(StateflowJunction junction, StateflowState containerState,
			Function<StateflowNodeBase, Set<StateflowTransition>> transitionGetter,
			Function<StateflowTransition, StateflowNodeBase> endpointGetter, Set<StateflowJunction> seenJunctions) {
		// add returns false for a junction that was already visited, which ends cycles such as J1
		// → J2 → J1 with false instead of recursing forever.
		if (!seenJunctions.add(junction)) {
			return false;
		}

		for (StateflowTransition transition : transitionGetter.apply(junction)) {
			StateflowNodeBase endpoint = endpointGetter.apply(transition);
			// For example, an incoming transition whose source is a state beside the container
			// returns true immediately.
			if (isOuterState(endpoint, containerState)) {
				return true;
			}
			// The search continues only through junctions whose direct parent is the container;
			// junctions that are nested deeper are treated as path ends, and junctions outside the
			// container were already caught by isOuterState.
			if (endpoint instanceof StateflowJunction && endpoint.getParent() == containerState
					&& hasTransitionToOuterState((StateflowJunction) endpoint, containerState, transitionGetter, endpointGetter, seenJunctions)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isOuterState(StateflowNodeBase state, StateflowState containerState) {
		// A missing endpoint, or the container state itself, never counts as outer.
		if (state == null || containerState.equals(state)) {
			return false;
		}
		// Walks up the ancestor chain: meeting the container means the endpoint is nested inside
		// it, and reaching the top without meeting it means the endpoint lies outside.
		Optional<StateflowNodeBase> container = StateflowUtils.getNearestStateflowNodeAncestor(state);
		while (container.isPresent()) {
			if (container.get().equals(containerState)) {
				return false;
			}
			container = StateflowUtils.getNearestStateflowNodeAncestor(container.get());
		}
		return true;
	}
}
