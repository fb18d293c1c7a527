package org.solmerio.engine.persistence.store.base;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for storage systems passing all operations to another storage system.
 */
public abstract class DelegatingStorageSystemBase implements IStorageSystem {

	/** The storage system all operations are passed to. */
	protected final IStorageSystem delegateStorageSystem;

	/** Constructor. */
	protected DelegatingStorageSystemBase(IStorageSystem delegateStorageSystem) {
		this.delegateStorageSystem = delegateStorageSystem;
	}

	/** {@inheritDoc} */
	@Override
	public IStore openStore(String name) throws StorageException {
		return delegateStorageSystem.openStore(name);
	}

	/** {@inheritDoc} */
	@Override
	public void removeStore(String storeName) throws StorageException {
		delegateStorageSystem.removeStore(storeName);
	}
}
