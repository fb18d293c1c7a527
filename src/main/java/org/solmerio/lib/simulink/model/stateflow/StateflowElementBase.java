package org.solmerio.lib.simulink.model.stateflow;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.simulink.model.ParameterizedElement;

/**
 * Base class of the Stateflow elements: parameters, an ID and a parent.
 *
 * @param <P>
 *            the type of the parent element
 */
public abstract class StateflowElementBase<P> extends ParameterizedElement implements IStateflowElement<P> {

	/** The Stateflow ID. */
	private final String stateflowId;

	/** The parent or {@code null}. */
	private @Nullable P parent;

	/** Constructor. */
	protected StateflowElementBase(String stateflowId) {
		this.stateflowId = stateflowId;
	}

	@Override
	public String getStateflowId() {
		return stateflowId;
	}

	@Override
	public @Nullable P getParent() {
		return parent;
	}

	/** Sets the parent (called when the element is added to a container). */
	void setParent(@Nullable P parent) {
		this.parent = parent;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + stateflowId;
	}
}
