package org.solmerio.engine.persistence.store.util;

import java.util.Optional;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;

/**
 * Provider returning the same storage system for every name. Removing a storage system removes nothing, closing
 * closes nothing: the storage system stays owned by its creator.
 */
public class SingleStorageSystemProvider implements IStorageSystemProvider {

	/** The storage system. */
	private final IStorageSystem storageSystem;

	/** Constructor. */
	public SingleStorageSystemProvider(IStorageSystem storageSystem) {
		this.storageSystem = storageSystem;
	}

	/** Returns the storage system for any name. */
	@Override
	public IStorageSystem openStorageSystem(String storageSystemName) {
		return storageSystem;
	}

	/** Not supported, as all names share the one storage system. */
	@Override
	public void removeStorageSystem(String storageSystemName) {
		throw new UnsupportedOperationException("The single storage system cannot be removed");
	}

	/** Does nothing, as the storage system is owned by the creator of this provider. */
	@Override
	public void close() {
		// the storage system is closed by its owner
	}

	/** Supports no capabilities. */
	@Override
	public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability) {
		return Optional.empty();
	}
}
