package org.solmerio.engine.persistence.index;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.util.ConvenientStore;

/**
 * Base class for indexes working directly on their store, which they access through a {@link ConvenientStore}.
 */
public abstract class IndexBase implements IStorageIndex {

	/** The store of the index. */
	protected final ConvenientStore store;

	/** Constructor. */
	protected IndexBase(IStore store) {
		this.store = new ConvenientStore(store);
	}
}
