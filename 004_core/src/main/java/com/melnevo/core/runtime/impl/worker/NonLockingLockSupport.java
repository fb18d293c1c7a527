/*
 * Returned by the factory when a project's related project set has at most one entry; every method
 * is empty, so lock and unlock never block.
 */
package com.melnevo.core.runtime.impl.worker;

import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;

/**
 * {@link ICrossProjectLockSupport} that does nothing
 */
public class NonLockingLockSupport implements ICrossProjectLockSupport {

	@Override
	public void collectNeededLocks(SchemaEntry schemaEntry, IStore store) {
	}

	@Override
	public void collectNeededLocks(SchemaEntry schemaEntry, IStorageIndex storageIndex) {
	}

	@Override
	public void lock() {
	}

	@Override
	public void unlock() {
	}
}
