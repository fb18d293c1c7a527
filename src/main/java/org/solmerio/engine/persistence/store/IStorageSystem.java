package org.solmerio.engine.persistence.store;

/**
 * A named collection of {@link IStore}s.
 */
public interface IStorageSystem {

	/** Opens the store with the given name, creating it if it does not exist. */
	IStore openStore(String name) throws StorageException;

	/** Removes the store with the given name together with all its data. */
	void removeStore(String storeName) throws StorageException;
}
