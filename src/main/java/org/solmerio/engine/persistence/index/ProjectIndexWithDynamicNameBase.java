package org.solmerio.engine.persistence.index;

import org.solmerio.engine.persistence.store.IStore;

/**
 * Base class for project indexes with a dynamic name that work directly on their store.
 */
public abstract class ProjectIndexWithDynamicNameBase extends IndexBase implements IProjectIndexWithDynamicName {

	/** The store name of this index instance, set right after construction. */
	private String name;

	/** Constructor. */
	protected ProjectIndexWithDynamicNameBase(IStore store) {
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	public void setName(String name) {
		this.name = name;
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return name;
	}
}
