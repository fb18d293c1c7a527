package com.melnevo.index.issues.cleanup;

import com.melnevo.index.issues.IIssueHistoryIndex;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * Determines issues stored in Melnevo that are no longer present in the Bug
 * Tracker, depending on the configured cleanup strategy.
 */
public class WorkItemCleaner<T extends MelnevoIssue> {

	private final IssueIndexBase<T> issueIndex;
	private final @Nullable IIssueHistoryIndex<T> historyIndex;

	private final String connectorId;
	private final IWorkItemCleanupStrategy cleanupStrategy;

	public WorkItemCleaner(IssueIndexBase<T> issueIndex, @Nullable IIssueHistoryIndex<T> historyIndex, String connectorId,
						   IWorkItemCleanupStrategy cleanupStrategy) {
		this.issueIndex = issueIndex;
		this.historyIndex = historyIndex;
		this.connectorId = connectorId;
		this.cleanupStrategy = cleanupStrategy;
	}

	/**
	 * Fetches the set of item ids from the bug tracker and returns the other
	 * (no longer present) items stored in Melnevo, mapped to the removal
	 * timestamp. If a history index was provided, the removal of the issues will
	 * be written to this index as well.
	 */
	public <E extends Exception> Map<MelnevoIssueId, Long> performCleanupIfNecessary(Instant removalTimestamp,
																					   SupplierWithException<Set<String>, E> allIdsFromExternalSystemSupplier)
			throws E, StorageException {
		// The strategy is consulted before the external IDs are fetched, so a skipped cleanup
		// costs no request to the external system.
		if (cleanupStrategy.shouldPerformCleanup(removalTimestamp)) {
			try {
				return cleanupNoLongerPresentItems(allIdsFromExternalSystemSupplier.get(), removalTimestamp);
			} finally {
				// Runs in finally, so a failing supplier or storage error still counts as a
				// cleanup. The strategy then waits for its next window instead of retrying on the
				// next poll.
				cleanupStrategy.cleanupPerformed(removalTimestamp);
			}
		}

		return Collections.emptyMap();
	}

	private Map<MelnevoIssueId, Long> cleanupNoLongerPresentItems(Set<String> allIdsFromExternalSystem,
																	 Instant removalTimestamp) throws StorageException {
		List<MelnevoIssueId> allIdsStoredInMelnevo = issueIndex.getAllKeysForConnector(connectorId);
		List<MelnevoIssueId> toDelete = allIdsStoredInMelnevo.stream()
				.filter(issueId -> !allIdsFromExternalSystem.contains(issueId.getExternalId()))
				.collect(Collectors.toList());
		if (toDelete.isEmpty()) {
			return Collections.emptyMap();
		}
		long timestamp = removalTimestamp.toEpochMilli();
		// Issues are only recorded in the history index when one was supplied. The returned map is
		// produced either way.
		if (historyIndex != null) {
			historyIndex.remove(toDelete, timestamp);
		}
		// Every removed issue is mapped to the same removal time in epoch milliseconds.
		return toDelete.stream().collect(Collectors.toMap(Function.identity(), ignored -> timestamp));
	}

}
