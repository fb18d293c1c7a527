package org.solmerio.lib.simulink.model.stateflow;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * A Stateflow chart. Top-level charts belong to the machine (see {@link #getMachine()}, they have no parent) and
 * are shown by a {@link StateflowBlock}; subviewer charts hold the content of a sub-chart state (their parent is that
 * state).
 */
public class StateflowChart extends StateflowDeclContainerBase<IStateflowNodeContainer<?>>
		implements IStateflowNodeContainer<IStateflowNodeContainer<?>> {

	/** The nodes directly in the chart. */
	private final Set<StateflowNodeBase> nodes = new LinkedHashSet<>();

	/** The transitions directly in the chart. */
	private final Set<StateflowTransition> transitions = new LinkedHashSet<>();

	/** The machine. */
	private @Nullable StateflowMachine machine;

	/** The block showing the chart or {@code null}. */
	private @Nullable StateflowBlock stateflowBlock;

	/** Constructor. */
	public StateflowChart(String stateflowId) {
		super(stateflowId);
	}

	/** Returns the name of the chart ({@code name} parameter, usually the path of the chart block). */
	public @Nullable String getName() {
		return getDeclaredParameter("name");
	}

	/** Returns the machine. */
	public @Nullable StateflowMachine getMachine() {
		return machine;
	}

	/** Sets the machine (called by the machine). */
	void setMachine(StateflowMachine machine) {
		this.machine = machine;
	}

	/** Sets the parent state for a subviewer chart. */
	public void setParentState(StateflowState state) {
		setParent(state);
		state.setSubViewer(this);
	}

	/** Returns whether this chart is the subviewer of a sub-chart state. */
	public boolean isSubviewer() {
		return getParent() instanceof StateflowState;
	}

	/** Returns the block showing the chart; for subviewers the block of the enclosing chart. */
	public @Nullable StateflowBlock getStateflowBlock() {
		if (stateflowBlock == null && getParent() instanceof StateflowState state) {
			StateflowChart chart = state.getChart();
			if (chart != null) {
				return chart.getStateflowBlock();
			}
		}
		return stateflowBlock;
	}

	/** Sets the block showing the chart. */
	public void setStateflowBlock(@Nullable StateflowBlock stateflowBlock) {
		this.stateflowBlock = stateflowBlock;
	}

	@Override
	public UnmodifiableSet<StateflowNodeBase> getNodes() {
		return CollectionUtils.asUnmodifiable(nodes);
	}

	@Override
	public UnmodifiableSet<StateflowTransition> getTransitions() {
		return CollectionUtils.asUnmodifiable(transitions);
	}

	@Override
	public void addNode(StateflowNodeBase node) {
		nodes.add(node);
		node.setParent(this);
	}

	@Override
	public void addTransition(StateflowTransition transition) {
		transitions.add(transition);
		transition.setParent(this);
	}
}
