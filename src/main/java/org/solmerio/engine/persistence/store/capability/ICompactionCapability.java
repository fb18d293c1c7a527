package org.solmerio.engine.persistence.store.capability;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Capability of a database that can compact its data on disk.
 */
public interface ICompactionCapability extends IStorageSystemCapability {

	/** Compacts all data of the database. */
	void runFullCompaction() throws StorageException;
}
