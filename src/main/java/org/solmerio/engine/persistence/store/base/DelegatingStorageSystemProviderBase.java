package org.solmerio.engine.persistence.store.base;

import java.util.Optional;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;

/**
 * Base class for providers passing all operations to another provider and wrapping every store they open with
 * {@link #wrapStore(IStore, String, String)}.
 */
public abstract class DelegatingStorageSystemProviderBase implements IStorageSystemProvider {

	/** The provider all operations are passed to. */
	protected final IStorageSystemProvider storageSystemProvider;

	/** Constructor. */
	protected DelegatingStorageSystemProviderBase(IStorageSystemProvider storageSystemProvider) {
		this.storageSystemProvider = storageSystemProvider;
	}

	/** Wraps a store opened from the storage system with the given name. */
	protected abstract IStore wrapStore(IStore store, String storeName, String storageSystemName);

	/** {@inheritDoc} */
	@Override
	public IStorageSystem openStorageSystem(String storageSystemName) throws StorageException {
		IStorageSystem storageSystem = storageSystemProvider.openStorageSystem(storageSystemName);
		return new DelegatingStorageSystemBase(storageSystem) {
			@Override
			public IStore openStore(String name) throws StorageException {
				return wrapStore(super.openStore(name), name, storageSystemName);
			}
		};
	}

	/** {@inheritDoc} */
	@Override
	public void removeStorageSystem(String storageSystemName) throws StorageException {
		storageSystemProvider.removeStorageSystem(storageSystemName);
	}

	/** {@inheritDoc} */
	@Override
	public void close() throws StorageException {
		storageSystemProvider.close();
	}

	/** {@inheritDoc} */
	@Override
	public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability) {
		return storageSystemProvider.getCapability(capability);
	}
}
