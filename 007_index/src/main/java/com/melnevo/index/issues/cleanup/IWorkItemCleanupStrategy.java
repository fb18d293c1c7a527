package com.melnevo.index.issues.cleanup;

import java.time.Instant;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Defines whether work items that are no longer present in the external system will be deleted from the
 * {@link com.melnevo.index.issues.IssueIndexBase}
 */
public interface IWorkItemCleanupStrategy {

	/**
	 * Whether a cleanup should be performed at the given {@code timestamp}.
	 */
	boolean shouldPerformCleanup(Instant timestamp) throws StorageException;

	/**
	 * To be called if a cleanup was performed.
	 */
	void cleanupPerformed(Instant timestamp) throws StorageException;

}
