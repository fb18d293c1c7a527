package eu.galriro.check.simulink.stateflow;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.LinkedList;
import java.util.List;

import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.util.SimulinkUtils;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * This check comprises MAAB rule jc_0763 (Following the correct order of the internal transitions).
 */
@Check(id = "cqse.jmaab.jc_0763", languages = ELanguage.SIMULINK)
public class SimulinkStateflowMultipleInternalTransitionsCheck extends CheckImplementationBase {

	@CheckOption(name = "Allow multiple internal Transitions", description = "If not checked, only one internal transition "
			+ "in a Stateflow state is allowed (MAAB rule jc_0763_a1). If checked, multiple internal transitions are allowed "
			+ "but only in sorted order (MAAB rule jc_0763_a2).")
	private boolean multipleTransitionsAllowed = false;

	private static final String FINDING_MESSAGE_A1 = "Multiple internal transitions in a Stateflow state";
	private static final String FINDING_MESSAGE_A2 = "Incorrect order of internal transition in a Stateflow state";

	private static final FindingPropertyList RECOMMENDED_ACTION_A1 = FindingPropertyList.singleton("Recommended Action",
			"Only use one internal transition per state (jc_0763_a1).");
	private static final FindingPropertyList RECOMMENDED_ACTION_A2 = FindingPropertyList.singleton("Recommended Action",
			"Use internal transition in correct order (jc_0763_a2).");

	@Override
	public void execute() {
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (model == null) {
			return;
		}
		StateflowMachine machine = model.getStateflowMachine();
		if (machine == null) {
			return;
		}

		// Only top-level charts are passed here. Charts nested in states are reached by the
		// recursion in checkInternalTransitions.
		machine.getCharts(false).forEach(chart -> this.checkInternalTransitions(chart));
	}

	private void checkInternalTransitions(StateflowChart chart) {
		for (StateflowNodeBase node : chart.getNodes()) {
			// Commented states are skipped, and so are their nested charts.
			if (node instanceof StateflowState && !StateflowUtils.isCommented(node)) {
				this.checkState((StateflowState) node);

				((StateflowState) node).getCharts().forEach(this::checkInternalTransitions);
			}
		}
	}

	/** Checks if the internal transitions of {@code state} are valid */
	private void checkState(StateflowState state) {
		String stateId = state.getStateflowId();

		// A transition counts as internal when it ends at a child node of the state and its src.id
		// is the state's own id. Commented transitions are left out.
		List<StateflowTransition> internalInputTransitions = new LinkedList<>();
		for (StateflowNodeBase node : state.getNodes()) {
			node.getInTransitions().stream().filter(
					it -> !StateflowUtils.isCommented(it) && stateId.equals(it.getParameter("src.id")))
					.forEach(internalInputTransitions::add);
		}

		// Zero or one internal transition is always acceptable, whichever option is chosen.
		if (internalInputTransitions.size() < 2) {
			return;
		}

		if (!this.multipleTransitionsAllowed) {
			this.buildFinding(FINDING_MESSAGE_A1, buildLocation().forStateflowNode(state)).addFindingProperties(RECOMMENDED_ACTION_A1)
					.createAndStore();
		} else if (!isInSortedOrder(internalInputTransitions)) {
			this.buildFinding(FINDING_MESSAGE_A2, buildLocation().forStateflowNode(state)).addFindingProperties(RECOMMENDED_ACTION_A2)
					.createAndStore();
		}
	}

	/**
	 * Returns whether {@code transitions} are in sorted order after sorting them by their Y coordinate. Transitions
	 * without an execution order are ignored.
	 */
	private static boolean isInSortedOrder(List<StateflowTransition> transitions) {
		// This sorts the caller's list in place. The list is a LinkedList, so it can be changed.
		transitions.sort(SimulinkStateflowMultipleInternalTransitionsCheck::compareYCoordinates);

		// The start values make the first transition with an order always pass, since any Y
		// differs from MAX_VALUE and any order above 0 passes. An order of 0 or below at a new
		// height fails.
		int previousExecutionOrder = 0;
		double previousY = Integer.MAX_VALUE;
		for (StateflowTransition transition : transitions) {
			String executionOrderString = transition.getDeclaredParameter("executionOrder");
			if (executionOrderString == null) {
				// Transitions without execution order are not counted
				continue;
			}
			// A non-numeric executionOrder throws NumberFormatException.
			int currentExecutionOrder = Integer.parseInt(executionOrderString);
			/*
			 * Transitions on the same height are incomparable. Each such "cluster" of transitions needs to have order
			 * before all transitions with the next height.
			 */
			double currentY = getYCoordinate(transition);
			// Within one cluster the orders are free. At each change of height, the new order must
			// exceed the largest order seen so far. Example: y=10 order 2, y=10 order 1, y=20
			// order 3 passes. If the last order were 2, it would fail.
			if (currentY != previousY) {
				if (previousExecutionOrder >= currentExecutionOrder) {
					return false;
				}
			}

			if (currentExecutionOrder > previousExecutionOrder) {
				previousExecutionOrder = currentExecutionOrder;
			}
			previousY = currentY;
		}
		return true;
	}

	/** Compare the Y coordinate of {@code t1} and {@code t2}. If one is missing, it occurs later. */
	private static int compareYCoordinates(StateflowTransition t1, StateflowTransition t2) {
		double y1 = getYCoordinate(t1);
		double y2 = getYCoordinate(t2);

		/*
		 * If one has no matching Y coordinate, it is either a default transition or an error (default transitions should
		 * have a self loop). We need to ensure sorting is transitive which requires that it always puts any default
		 * transitions last (or incomparable if other default transitions are encountered).
		 */
		if (y1 == -1 && y2 == -1) {
			// Returning 0 here keeps the comparator consistent, so transitions without a Y
			// coordinate end up grouped at the end.
			return 0;
		}
		if (y1 == -1) {
			return 1;
		}
		if (y2 == -1) {
			return -1;
		}
		return Double.compare(y1, y2);
	}

	/** Returns the y coordinate of the source intersection point of {@code transition} or -1 if it doesn't exist. */
	private static double getYCoordinate(StateflowTransition transition) {
		String srcIntersection = transition.getParameter("src_intersection");
		if (srcIntersection == null) {
			return -1;
		}
		// The Y value is element 5; an array with fewer than 6 values is treated as missing. The
		// -1 sentinel cannot be told apart from a real Y of -1.
		double[] intersection = SimulinkUtils.getDoubleParameterArray(srcIntersection);
		if (intersection.length < 6) {
			return -1;
		}
		return intersection[5];
	}
}
