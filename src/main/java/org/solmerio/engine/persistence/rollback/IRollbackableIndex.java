package org.solmerio.engine.persistence.rollback;

import java.util.Map;
import java.util.UUID;

import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * An index whose store is not branched and that therefore rolls back its own data when the analysis of branches is
 * reset to earlier timestamps.
 */
public interface IRollbackableIndex extends IStorageIndex {

	/**
	 * Removes or resets all data that was written for the given branches after the given timestamps.
	 *
	 * @param timestampByBranch
	 *            the timestamp to roll back to, by branch name.
	 * @param rollbackId
	 *            identifies the rollback, the same for all indexes rolled back together.
	 */
	void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException;
}
