package com.melnevo.core.runtime.impl.worker;

import com.melnevo.core.index.ProjectIndex;

import java.util.Set;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Supports locking the distributed locks needed for lock-based synchronization of cross-project access.
 */
public interface ICrossProjectLockSupport {

	/** Updates the set of locks to lock for the given store of the given index. */
	void collectNeededLocks(SchemaEntry schemaEntry, IStore store);

	/** Updates the set of locks to lock for the given index. */
	void collectNeededLocks(SchemaEntry schemaEntry, IStorageIndex storageIndex);

	/** Locks all resources previously gathered by {@link #collectNeededLocks}.  */
	void lock();

	/** Unlocks all locks collected, must match a previous calls to {@link #lock}. */
	void unlock();

	/** Factory for the right implementation depending whether the project uses the cross-mount feature. */
	static ICrossProjectLockSupport createForProject(InternalProjectId internalProjectId, ProjectIndex projectIndex,
													 ILockProvider lockProvider) throws StorageException {

		// Read once at creation, so the chosen implementation does not follow later changes to the
		// project relations.
		Set<InternalProjectId> crossProjectReferenceCluster =
				projectIndex.getRelatedInternalProjectIds(internalProjectId);

		// Only a project that shares references with at least one other project needs distributed
		// locks; a cluster of size one, containing just this project, gets the no-op variant.
		if (crossProjectReferenceCluster.size() > 1) {
			return new MountedStorageSystemLockSupport(lockProvider);
		}

		return new NonLockingLockSupport();
	}
}
