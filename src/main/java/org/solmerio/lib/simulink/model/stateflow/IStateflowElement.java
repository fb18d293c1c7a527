package org.solmerio.lib.simulink.model.stateflow;

import org.jspecify.annotations.Nullable;

/**
 * An element of the Stateflow part of a model.
 *
 * @param <P>
 *            the type of the parent element
 */
public interface IStateflowElement<P> {

	/** Returns the parent element or {@code null}. */
	@Nullable
	P getParent();

	/** Returns the Stateflow ID of the element (unique within the model). */
	String getStateflowId();
}
