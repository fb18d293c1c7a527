package org.solmerio.engine.persistence.index.schema;

import org.solmerio.engine.persistence.store.IStore;

/**
 * Wraps the store of an index before the index is created on it.
 */
@FunctionalInterface
public interface IStoreDecorator {

	/** Returns the wrapped store. */
	IStore decorate(IStore store);
}
