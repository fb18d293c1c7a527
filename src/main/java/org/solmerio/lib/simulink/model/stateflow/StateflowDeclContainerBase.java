package org.solmerio.lib.simulink.model.stateflow;

import java.util.LinkedHashSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * A Stateflow element that can declare data: the machine, charts and nodes.
 *
 * @param <P>
 *            the type of the parent element
 */
public abstract class StateflowDeclContainerBase<P> extends StateflowElementBase<P> {

	/** The data declared in this element. */
	private final Set<StateflowData> data = new LinkedHashSet<>();

	/** Constructor. */
	protected StateflowDeclContainerBase(String stateflowId) {
		super(stateflowId);
	}

	/** Adds a data declaration and sets this element as its parent. */
	public void addData(StateflowData stateflowData) {
		data.add(stateflowData);
		stateflowData.setParent(this);
	}

	/** Returns the data declared in this element. */
	public UnmodifiableSet<StateflowData> getData() {
		return CollectionUtils.asUnmodifiable(data);
	}
}
