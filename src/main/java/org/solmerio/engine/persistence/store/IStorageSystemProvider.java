package org.solmerio.engine.persistence.store;

import java.util.Optional;

import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;

/**
 * Provides the named {@link IStorageSystem}s of one database.
 */
public interface IStorageSystemProvider {

	/** Opens the storage system with the given name, creating it if it does not exist. */
	IStorageSystem openStorageSystem(String storageSystemName) throws StorageException;

	/** Removes the storage system with the given name together with all its stores. */
	void removeStorageSystem(String storageSystemName) throws StorageException;

	/** Closes the provider and releases the underlying database. */
	void close() throws StorageException;

	/** Returns the given capability if the underlying database supports it. */
	<T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability);
}
