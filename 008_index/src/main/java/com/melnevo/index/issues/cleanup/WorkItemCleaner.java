package com.melnevo.index.issues.cleanup;

import com.melnevo.index.issues.IWorkItemChangeRetrieverStrategy;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.time.Instant;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.SupplierWithException;

/** Here we {@link WorkItemCleaner#cleanupNoLongerPresentItems(Set, Instant) clean up} all items that are no longer present in the external system. */
public class WorkItemCleaner<T extends MelnevoIssue> {

	private final IWorkItemChangeRetrieverStrategy<T> changeRetrieverStrategy;
	private final IWorkItemCleanupStrategy cleanupStrategy;

	public WorkItemCleaner(IWorkItemChangeRetrieverStrategy<T> changeRetrieverStrategy,
						   IWorkItemCleanupStrategy cleanupStrategy) {
		this.changeRetrieverStrategy = Objects.requireNonNull(changeRetrieverStrategy, "changeRetrieverStrategy");
		this.cleanupStrategy = Objects.requireNonNull(cleanupStrategy, "cleanupStrategy");
	}

	/**
	 * @param allIdsFromExternalSystemSupplier the supplier to fetch all IDs from the external system
	 * @throws E if the supplier from {@code allIdsFromExternalSystemSupplier}, yielding a set of work items ids, throws an
	 *           exception
	 */
	public <E extends Exception> Map<MelnevoIssueId, Long> performCleanupIfNecessary(Instant removalTimestamp,
			SupplierWithException<Set<String>, E> allIdsFromExternalSystemSupplier) throws E, StorageException {
		// The cleanup runs only when the strategy allows it for this timestamp, and only then is
		// the external system queried for IDs.
		if (cleanupStrategy.shouldPerformCleanup(removalTimestamp)) {
			try {
				return cleanupNoLongerPresentItems(allIdsFromExternalSystemSupplier.get(), removalTimestamp);
			} finally {
				// This runs in a finally block, so the cleanup is recorded as performed even if
				// fetching the IDs or reading known IDs throws. A failing run is therefore not
				// retried immediately.
				cleanupStrategy.cleanupPerformed(removalTimestamp);
			}
		}
		// An empty map means nothing was removed, either because no cleanup was due or because
		// every known ID is still present.
		return Collections.emptyMap();
	}

	/**
	 * Cleans up index work items that are no longer present in the external system.
	 *
	 * @param allIdsFromExternalSystem a set of external work item IDs fetched from the external system
	 * @return newly removed work items mapped to the removal timestamp
	 */
	private Map<MelnevoIssueId, Long> cleanupNoLongerPresentItems(Set<String> allIdsFromExternalSystem, Instant removalTimestamp)
			throws StorageException {
		long timestamp = removalTimestamp.toEpochMilli();
		// Every known ID whose external ID is missing from the external set is mapped to the same
		// removal time in epoch milliseconds. If the external set is empty, every known item is
		// reported as removed.
		return changeRetrieverStrategy.getAllKnownIds().stream()
				.filter(issueId -> !allIdsFromExternalSystem.contains(issueId.getExternalId())).collect(
						Collectors.toMap(Function.identity(), ignored -> timestamp));
	}
}
