/*
 * Approves a cleanup on every poll and keeps no state between calls.
 */
package com.melnevo.index.issues.cleanup;

import java.time.Instant;

import org.solmerio.engine.persistence.store.StorageException;

/** Always performs cleanups. */
public final class AlwaysEnabledCleanupStrategy implements IWorkItemCleanupStrategy {

	@Override
	public boolean shouldPerformCleanup(Instant timestamp) throws StorageException {
		return true;
	}

	/**
	 * Nothing to record, since the decision never depends on earlier cleanups.
	 */
	@Override
	public void cleanupPerformed(Instant timestamp) throws StorageException {

	}
}
