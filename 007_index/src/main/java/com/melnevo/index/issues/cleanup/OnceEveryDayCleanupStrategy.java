/*
 * Allows at most one cleanup per calendar day, comparing dates in the zone returned by
 * DateTimeUtils.getZone(). The instant of the last cleanup is read from and written to a
 * WorkItemCleanupIndex. cleanupPerformed must be called after each cleanup, or the next check
 * still sees the older date and approves again.
 */
package com.melnevo.index.issues.cleanup;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;

import java.time.Instant;
import java.time.LocalDate;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;

/** Performs cleanup once every day. */
public class OnceEveryDayCleanupStrategy implements IWorkItemCleanupStrategy {

	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = WorkItemCleanupIndex.INDEX_PLACEHOLDER)
	private WorkItemCleanupIndex index;

	private static final String CLEANUP_INDEX_KEY =
			OnceEveryDayCleanupStrategy.class.getSimpleName() + "-last-cleanup-date";

	@Override
	public boolean shouldPerformCleanup(Instant timestamp) throws StorageException {
		// Without a stored value the epoch is used, so the first check approves a cleanup.
		Instant lastCleanup = index.getValue(CLEANUP_INDEX_KEY, Instant.class).orElse(Instant.EPOCH);

		return shouldPerformCleanup(timestamp, lastCleanup);
	}

	/** Checks if the last cleanup was on an earlier day. */
	public static boolean shouldPerformCleanup(Instant currentTimestamp, Instant lastCleanupTimestamp) {
		LocalDate lastCleanupDate = LocalDate.ofInstant(lastCleanupTimestamp, DateTimeUtils.getZone());
		LocalDate currentDate = LocalDate.ofInstant(currentTimestamp, DateTimeUtils.getZone());

		// Compares dates, not durations: a cleanup at 23:50 permits another at 00:10 the next day,
		// but not at 23:59 the same day.
		return currentDate.isAfter(lastCleanupDate);
	}

	@Override
	public void cleanupPerformed(Instant timestamp) throws StorageException {
		index.setValue(CLEANUP_INDEX_KEY, timestamp);
	}
}
