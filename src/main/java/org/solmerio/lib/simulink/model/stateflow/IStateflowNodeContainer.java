package org.solmerio.lib.simulink.model.stateflow;

import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * A Stateflow element containing nodes (states, junctions) and transitions: a chart or a state.
 *
 * @param <P>
 *            the type of the parent element, itself a container (a subviewer chart's state, a state's chart or
 *            state)
 */
public interface IStateflowNodeContainer<P extends IStateflowNodeContainer<?>> extends IStateflowElement<P> {

	/** Returns the nodes directly contained in this container. */
	UnmodifiableSet<StateflowNodeBase> getNodes();

	/** Returns the transitions directly contained in this container. */
	UnmodifiableSet<StateflowTransition> getTransitions();

	/** Adds a node and sets this container as its parent. */
	void addNode(StateflowNodeBase node);

	/** Adds a transition and sets this container as its parent. */
	void addTransition(StateflowTransition transition);
}
