/*
 * Disables cleanup: it never approves one, and treats a report of a performed cleanup as a caller
 * error.
 */
package com.melnevo.index.issues.cleanup;

import java.time.Instant;

import org.solmerio.engine.persistence.store.StorageException;

/** Never performs a cleanup. */
public final class NoOpCleanupStrategy implements IWorkItemCleanupStrategy {

	@Override
	public boolean shouldPerformCleanup(Instant timestamp) throws StorageException {
		return false;
	}

	@Override
	public void cleanupPerformed(Instant timestamp) throws StorageException {
		// Reached only if a caller cleans up even though shouldPerformCleanup returned false.
		throw new IllegalStateException("Cleanup should not have been performed");
	}
}
