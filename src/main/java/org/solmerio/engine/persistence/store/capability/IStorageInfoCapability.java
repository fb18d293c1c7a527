package org.solmerio.engine.persistence.store.capability;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Capability of a database that can describe its state for debugging.
 */
public interface IStorageInfoCapability extends IStorageSystemCapability {

	/** Returns a human-readable description of the state of the database. */
	String getStorageInfo() throws StorageException;
}
