/*
 * Collects distributed locks for schema entries marked cross-project mountable and acquires them
 * as one set. Callers call collectNeededLocks for each index or store, then lock, then unlock,
 * which releases the same list.
 */
package com.melnevo.core.runtime.impl.worker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.index.IMountableStorageIndex;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * {@link ICrossProjectLockSupport} that locks access to each index mountable files resources.
 * <p>
 * To prevent deadlocks we also lock until we successfully locked all resources using a global lock.
 */
public class MountedStorageSystemLockSupport implements ICrossProjectLockSupport {

	private static final String CROSS_PROJECT_LOCK_NAME = "cross-project-lock";
	private static final String ACQUIRE_CROSS_STORAGE_SYSTEM_ACCESS_LOCKS_LOCK_NAME =
			"acquire-cross-storage-system-access-locks";

	/**
	 * Filled in collection order and locked in that order; it stays empty when no entry is
	 * mountable, and lock then only takes and frees the global lock.
	 */
	private final List<Lock> storageSystemLocks = new ArrayList<>();
	private final ILockProvider lockProvider;

	/** Initializes this lock supplier with the given lock provider. */
	public MountedStorageSystemLockSupport(ILockProvider lockProvider) {
		this.lockProvider = lockProvider;
	}

	@Override
	public void collectNeededLocks(SchemaEntry schemaEntry,
								   IStore store) {
		if (schemaEntry.getStorageOptions().contains(EStorageOption.CROSS_PROJECT_MOUNTABLE)) {
			storageSystemLocks.add(store.obtainLock(CROSS_PROJECT_LOCK_NAME));
		}
	}

	@Override
	public void collectNeededLocks(SchemaEntry schemaEntry,
								   IStorageIndex storageIndex) {
		if (schemaEntry.getStorageOptions().contains(EStorageOption.CROSS_PROJECT_MOUNTABLE)) {
			// The cast needs a mountable index, which the assertion checks first.
			CCSMAssert.isInstanceOf(storageIndex, IMountableStorageIndex.class);
			storageSystemLocks.add(((IMountableStorageIndex) storageIndex).obtainStoreLock(CROSS_PROJECT_LOCK_NAME));
		}
	}

	@Override
	public void lock() {
		// Holding this provider-wide lock while taking the storage locks keeps two callers from
		// each holding part of the set; the finally frees it even if a storage lock fails.
		Lock acquireLocksLock = lockProvider.obtainLock(ACQUIRE_CROSS_STORAGE_SYSTEM_ACCESS_LOCKS_LOCK_NAME);
		try {
			acquireLocksLock.lock();
			storageSystemLocks.forEach(Lock::lock);
		} finally {
			acquireLocksLock.unlock();
		}
	}

	@Override
	public void unlock() {
		// The global lock was already released in lock, so only the storage locks are freed here.
		storageSystemLocks.forEach(Lock::unlock);
	}
}
