package org.solmerio.lib.simulink.model.stateflow;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.simulink.model.datahandler.ModelDataHandler;
import org.solmerio.lib.simulink.model.datahandler.NodeLayoutData;

/** Base class of the nodes (states, junctions) of a Stateflow chart, which are connected by transitions. */
public abstract class StateflowNodeBase extends StateflowDeclContainerBase<IStateflowNodeContainer<?>> {

	/** Transitions ending in this node. */
	private final Set<StateflowTransition> inTransitions = new LinkedHashSet<>();

	/** Transitions starting at this node. */
	private final Set<StateflowTransition> outTransitions = new LinkedHashSet<>();

	/** Constructor. */
	protected StateflowNodeBase(String stateflowId) {
		super(stateflowId);
	}

	/** Returns the transitions ending in this node. */
	public UnmodifiableSet<StateflowTransition> getInTransitions() {
		return CollectionUtils.asUnmodifiable(inTransitions);
	}

	/** Returns the transitions starting at this node. */
	public UnmodifiableSet<StateflowTransition> getOutTransitions() {
		return CollectionUtils.asUnmodifiable(outTransitions);
	}

	/** Registers a transition ending here (called by the transition). */
	void addInTransition(StateflowTransition transition) {
		inTransitions.add(transition);
	}

	/** Registers a transition starting here (called by the transition). */
	void addOutTransition(StateflowTransition transition) {
		outTransitions.add(transition);
	}

	/** Returns the chart containing this node (through subviewers up to the chart), or {@code null}. */
	public @Nullable StateflowChart getChart() {
		IStateflowElement<?> current = getParent();
		while (current != null && !(current instanceof StateflowChart)) {
			current = (IStateflowElement<?>) current.getParent();
		}
		return (StateflowChart) current;
	}

	/** Returns the machine of the chart containing this node, or {@code null}. */
	public @Nullable StateflowMachine getMachine() {
		StateflowChart chart = getChart();
		while (chart != null && chart.isSubviewer()) {
			chart = ((StateflowState) chart.getParent()).getChart();
		}
		if (chart == null) {
			return null;
		}
		return chart.getMachine();
	}

	/**
	 * Returns the qualified name of the node: the qualified name of the chart block, followed by the Stateflow ID
	 * of the node ({@code block/path:id}).
	 */
	public String buildQualifiedName() {
		StateflowChart chart = getChart();
		if (chart != null && chart.getStateflowBlock() != null) {
			return chart.getStateflowBlock().buildQualifiedName() + ":" + getStateflowId();
		}
		return getStateflowId();
	}

	/** Returns the layout data (position, colors, font) of the node. */
	public NodeLayoutData obtainLayoutData() {
		return ModelDataHandler.extractNodeLayoutData(this);
	}
}
