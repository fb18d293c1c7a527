package org.solmerio.lib.simulink.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.simulink.model.datahandler.NodeLayoutData;
import org.solmerio.lib.simulink.model.stateflow.StateflowJunction;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;

/**
 * The UI data of a Stateflow node (state or junction): its bounds, color and label, and for states the nodes and
 * transitions drawn inside it.
 */
public class StateflowNodeUiData extends SimulinkUiDataBase {

	/** The kind of node ("state" or "junction"). */
	private final String kind;

	/** The bounds as {@code [x, y, width, height]}. */
	private final int[] bounds;

	/** The color as {@code #rrggbb}. */
	private final String color;

	/** The label of a state, or {@code null} for junctions. */
	private final @Nullable String label;

	/** The nodes inside a state. */
	private final List<StateflowNodeUiData> nodes;

	/** The transitions inside a state. */
	private final List<StateflowTransitionUiData> transitions;

	/** Constructor. */
	public StateflowNodeUiData(StateflowNodeBase node) {
		super(node.getStateflowId(), node.buildQualifiedName());
		if (node instanceof StateflowJunction) {
			kind = "junction";
		} else {
			kind = "state";
		}
		NodeLayoutData layout = node.obtainLayoutData();
		bounds = toBounds(layout.getPosition());
		color = toHex(layout.getColor());
		if (node instanceof StateflowState state) {
			label = state.obtainLabelData().getText();
			nodes = createNodes(state.getNodes());
			transitions = createTransitions(state.getTransitions());
		} else {
			label = null;
			nodes = List.of();
			transitions = List.of();
		}
	}

	/** Creates the UI data of the nodes. */
	/* package */ static List<StateflowNodeUiData> createNodes(Collection<StateflowNodeBase> nodes) {
		List<StateflowNodeUiData> result = new ArrayList<>();
		for (StateflowNodeBase node : nodes) {
			result.add(new StateflowNodeUiData(node));
		}
		return result;
	}

	/** Creates the UI data of the transitions. */
	/* package */ static List<StateflowTransitionUiData> createTransitions(Collection<StateflowTransition> transitions) {
		List<StateflowTransitionUiData> result = new ArrayList<>();
		for (StateflowTransition transition : transitions) {
			result.add(new StateflowTransitionUiData(transition));
		}
		return result;
	}

	/** Returns the kind of node ("state" or "junction"). */
	public String getKind() {
		return kind;
	}

	/** Returns the bounds as {@code [x, y, width, height]}. */
	public int[] getBounds() {
		return bounds;
	}

	/** Returns the color as {@code #rrggbb}. */
	public String getColor() {
		return color;
	}

	/** Returns the label of a state, or {@code null} for junctions. */
	public @Nullable String getLabel() {
		return label;
	}

	/** Returns the nodes inside a state. */
	public List<StateflowNodeUiData> getNodes() {
		return nodes;
	}

	/** Returns the transitions inside a state. */
	public List<StateflowTransitionUiData> getTransitions() {
		return transitions;
	}
}
