package org.solmerio.engine.persistence.rollback;

import java.util.SequencedSet;
import java.util.UUID;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * An index that rolls back its own data by the commits that are rolled back, instead of by branch timestamps.
 */
public interface ICommitRollbackableIndex extends IStorageIndex {

	/**
	 * Removes or resets all data that was written for the given commits.
	 *
	 * @param commits
	 *            the commits that are rolled back.
	 * @param rollbackId
	 *            identifies the rollback, the same for all indexes rolled back together.
	 */
	void performRollback(SequencedSet<CommitDescriptor> commits, UUID rollbackId) throws StorageException;
}
