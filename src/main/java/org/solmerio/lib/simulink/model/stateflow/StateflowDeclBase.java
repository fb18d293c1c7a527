package org.solmerio.lib.simulink.model.stateflow;

import org.jspecify.annotations.Nullable;

/**
 * A declaration (e.g. data) in a Stateflow container.
 *
 * @param <P>
 *            the type of the parent element
 */
public abstract class StateflowDeclBase<P> extends StateflowElementBase<P> {

	/** Constructor. */
	protected StateflowDeclBase(String stateflowId) {
		super(stateflowId);
	}

	/** Returns the name of the declaration. */
	public @Nullable String getName() {
		return getDeclaredParameter("name");
	}
}
