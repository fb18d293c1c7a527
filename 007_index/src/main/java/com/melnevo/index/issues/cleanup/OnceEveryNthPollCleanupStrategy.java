/*
 * Approves a cleanup on every nth poll, where n is the optional step parameter
 * cleanupEveryNthPoll. The number of polls since the last cleanup is kept in a
 * WorkItemCleanupIndex: shouldPerformCleanup increments it on each denied poll, and
 * cleanupPerformed resets it to zero.
 */
package com.melnevo.index.issues.cleanup;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;

import java.time.Instant;

import org.solmerio.engine.persistence.store.StorageException;
import org.jetbrains.annotations.VisibleForTesting;

/** Once every nth poll cleanup strategy. */
public class OnceEveryNthPollCleanupStrategy implements IWorkItemCleanupStrategy {

	public static final String CLEANUP_EVERY_NTH_POLL_PARAMETER_NAME = "cleanupEveryNthPoll";

	/**
	 * The suffix keeps this Integer counter apart from the daily strategy's date key.
	 */
	private static final String CLEANUP_INDEX_KEY =
			OnceEveryDayCleanupStrategy.class.getSimpleName() + "-calls-without-cleanup";

	@StepParameter(value = CLEANUP_EVERY_NTH_POLL_PARAMETER_NAME, optional = true)
	private int cleanupEveryNthPoll = 0;

	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = WorkItemCleanupIndex.INDEX_PLACEHOLDER)
	private WorkItemCleanupIndex index;

	public OnceEveryNthPollCleanupStrategy() {
	}

	@VisibleForTesting
	OnceEveryNthPollCleanupStrategy(int cleanupEveryNthPoll, WorkItemCleanupIndex index) {
		this.cleanupEveryNthPoll = cleanupEveryNthPoll;
		this.index = index;
	}

	/**
	 * Checks if this poll is at least the cleanupEveryNthPoll-th one since the last cleanup. Otherwise, the number of
	 * polls without cleanup is incremented and stored.
	 */
	@Override
	public boolean shouldPerformCleanup(Instant timestamp) throws StorageException {
		// Zero or a negative value disables cleanup, and a value of one approves every poll
		// without touching the index.
		if (cleanupEveryNthPoll <= 0) {
			return false;
		}
		if (cleanupEveryNthPoll == 1) {
			return true;
		}

		int callsWithoutCleanup = index.getValue(CLEANUP_INDEX_KEY, Integer.class).orElse(0) + 1;

		// With n = 3 and nothing stored, the first poll stores 1, the second stores 2, and the
		// third computes 3 and returns true. The count is not written on that path, so if
		// cleanupPerformed is skipped, every later poll also approves.
		if (callsWithoutCleanup >= cleanupEveryNthPoll) {
			return true;
		}

		index.setValue(CLEANUP_INDEX_KEY, callsWithoutCleanup);
		return false;
	}

	@Override
	public void cleanupPerformed(Instant timestamp) throws StorageException {
		index.setValue(CLEANUP_INDEX_KEY, 0);
	}
}
