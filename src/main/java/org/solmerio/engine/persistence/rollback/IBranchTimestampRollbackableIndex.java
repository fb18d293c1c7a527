package org.solmerio.engine.persistence.rollback;

/**
 * A rollbackable index that is rolled back by the timestamp of each branch, see
 * {@link #performRollback(java.util.Map, java.util.UUID)}.
 */
public interface IBranchTimestampRollbackableIndex extends IRollbackableIndex {
	// marker interface
}
