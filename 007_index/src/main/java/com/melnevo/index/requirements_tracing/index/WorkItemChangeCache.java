package com.melnevo.index.requirements_tracing.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.jspecify.annotations.NonNull;

/**
 * Cache for work item changes from a single API call.
 * <p>
 * Changes are added via {@link #addChanges(Map)} and permanently persisted when the cache became a certain size.
 * <p>
 * {@link #freeze()} marks the cache as read-only. To read the changes, use {@link #getChanges()}, which persists all
 * remaining changes if needed and returns a mapping of timestamp and a supplier of the changes at that timestamp.
 */
public final class WorkItemChangeCache {

	/**
	 * Written with unusual digit grouping, but the value is 100000.
	 */
	public static final int MAXIMUM_CACHED_CHANGES = 1_00_000;

	/**
	 * For persisting and fetching
	 */
	private final TempWorkItemIndex tempWorkItemIndex;

	/**
	 * Guards all cache state, because change suppliers handed out by getChanges may be called
	 * later from other threads.
	 */
	private final Object lock = new Object();

	/**
	 * Branch that represents this cache including in its {@link TempWorkItemIndex persisted changes}
	 */
	private final String branch;

	/**
	 * Number of changes for each timestamp
	 */
	private final NavigableMap<Long, Integer> allTimestampsWithCount = new TreeMap<>();

	/**
	 * Changes, which have been added but not yet persisted
	 */
	private final Map<Long, ArrayList<WorkItemChange>> cachedChanges = new HashMap<>();

	/**
	 * Total number of changes held in {@link #cachedChanges}.
	 */
	private int cachedChangesSize = 0;

	/**
	 * Is read-only after a subsequent call to {@link #freeze()}
	 */
	private boolean frozen;

	/* package */ WorkItemChangeCache(TempWorkItemIndex tempWorkItemIndex, String branch) {
		this.tempWorkItemIndex = tempWorkItemIndex;
		this.branch = branch;
	}

	public boolean isEmpty() {
		return allTimestampsWithCount.isEmpty();
	}

	/**
	 * Persists all changes, if there are more than {@link #MAXIMUM_CACHED_CHANGES changes cached then allowed}.
	 */
	public void addChanges(Map<Long, ? extends Collection<? extends WorkItemChange>> changes) throws StorageException {
		synchronized (lock) {
			validateNotFrozen();

			for (Map.Entry<Long, ? extends Collection<? extends WorkItemChange>> change : changes.entrySet()) {
				addChange(change);
			}

			// The limit is checked after the whole batch is added, so the cache can go over it by
			// up to one batch before being persisted.
			if (cachedChangesSize > MAXIMUM_CACHED_CHANGES) {
				persistCachedChanges();
			}
		}
	}

	/**
	 * Ensures that already persisted changes for the same timestamp are loaded and merged, so they are not overridden
	 * when persisting again, since {@link #cachedChanges} does not contain all cached changes.
	 */
	private void addChange(Map.Entry<Long, ? extends Collection<? extends WorkItemChange>> change)
			throws StorageException {
		Collection<? extends WorkItemChange> changesForTimestamp = change.getValue();
		// Empty lists are skipped so that a timestamp is never counted with no changes.
		if (changesForTimestamp.isEmpty()) {
			return;
		}
		long timestamp = change.getKey();

		// allTimestampsWithCount holds every timestamp ever added, persisted or not, so a known
		// timestamp missing from cachedChanges must already be in the index.
		if (!allTimestampsWithCount.containsKey(timestamp)) {
			cachedChanges.put(timestamp, new ArrayList<>(changesForTimestamp));
		} else {
			ArrayList<WorkItemChange> target = cachedChanges.get(timestamp);
			if (target == null) {
				// The persisted list is loaded and counted so the next persist writes the merged
				// list and does not overwrite earlier changes.
				target = getPersistedChanges(timestamp);
				cachedChangesSize += target.size();
				cachedChanges.put(timestamp, target);
			}

			target.addAll(changesForTimestamp);
		}

		cachedChangesSize += changesForTimestamp.size();
		allTimestampsWithCount.merge(timestamp, changesForTimestamp.size(), Integer::sum);
	}

	/**
	 * Builds a lookup of changes from the cache for each cached timestamp. If some changes were already persisted,
	 * the remaining cached changes are persisted as well.
	 */
	public NavigableMap<Long, SupplierWithException<List<WorkItemChange>, StorageException>> getChanges() throws StorageException {
		synchronized (lock) {
			// Once anything went to the index, every remaining change is persisted too, so that
			// each supplier can load its timestamp from the index.
			if (anythingWasPersisted()) {
				persistCachedChanges();
			}
			return getChangeSuppliers();
		}
	}

	/**
	 * Creates a map of timestamps to a supplier returning the respective changes at that timestamp
	 */
	private NavigableMap<Long, SupplierWithException<List<WorkItemChange>, StorageException>> getChangeSuppliers() {
		NavigableMap<Long, SupplierWithException<List<WorkItemChange>, StorageException>> result = new TreeMap<>();
		for (long timestamp : allTimestampsWithCount.keySet()) {
			result.put(timestamp, () -> getWorkItemChanges(timestamp));
		}
		return result;
	}

	/**
	 * Retrieves changes cached at the given timestamp
	 */
	private @NonNull ArrayList<WorkItemChange> getWorkItemChanges(long timestamp) throws StorageException {
		synchronized (lock) {
			List<WorkItemChange> cached = cachedChanges.get(timestamp);
			if (cached != null) {
				// A copy is returned so callers cannot change the cached list.
				return new ArrayList<>(cached);
			}

			return new ArrayList<>(loadAndPrefetchCache(timestamp));
		}
	}

	private boolean anythingWasPersisted() {
		// Both maps hold the same timestamps until a persist clears cachedChanges, so unequal
		// sizes mean some timestamps exist only in the index.
		return cachedChanges.size() != allTimestampsWithCount.size();
	}

	/**
	 * Replaces the cache with the requested timestamp, and all additional changes fit within limit
	 */
	private List<WorkItemChange> loadAndPrefetchCache(long timestamp) throws StorageException {
		boolean descending = shouldPrefetchDescending(timestamp);
		// The whole cache is replaced; this is safe only because everything was persisted before
		// the suppliers were handed out.
		cachedChanges.clear();
		cachedChangesSize = 0;

		// add desired timestamp
		List<Long> timestampsToFetch = new ArrayList<>();
		timestampsToFetch.add(timestamp);
		// The requested timestamp is always loaded, even if its count alone is over the limit.
		int elementsToPrefetch = allTimestampsWithCount.get(timestamp);

		// fill rest of cache
		for (Map.Entry<Long, Integer> possibleTimestampsToPrefetch : getNextElementsToPrefetch(timestamp, descending).entrySet()) {
			// Stops at the first timestamp that would overflow the limit, so the prefetched
			// timestamps are always next to each other.
			if (elementsToPrefetch + possibleTimestampsToPrefetch.getValue() > MAXIMUM_CACHED_CHANGES) {
				break;
			}

			timestampsToFetch.add(possibleTimestampsToPrefetch.getKey());
			elementsToPrefetch += possibleTimestampsToPrefetch.getValue();
		}

		List<ArrayList<WorkItemChange>> persistedChanges = getPersistedChanges(timestampsToFetch);
		CollectionUtils.forEach(timestampsToFetch, persistedChanges, (prefetchedTimestamp, changes) -> {
			cachedChanges.put(prefetchedTimestamp, changes);
			cachedChangesSize += changes.size();
		});

		return cachedChanges.get(timestamp);
	}

	/**
	 * Returns the upcoming timestamps to prefetch in order starting from the next timestamp of the requested
	 * timestamp.
	 */
	private NavigableMap<Long, Integer> getNextElementsToPrefetch(long timestamp, boolean descending) {
		NavigableMap<Long, Integer> timestampWithCountForPrefetch = allTimestampsWithCount;
		if (descending) {
			timestampWithCountForPrefetch = allTimestampsWithCount.descendingMap();
		}
		return timestampWithCountForPrefetch.tailMap(timestamp, false);
	}

	/**
	 * Determines, whether prefetching should fetch larger or smaller timestamps.
	 */
	private boolean shouldPrefetchDescending(long timestamp) {
		if (!cachedChanges.isEmpty()) {
			// Any cached key greater than the requested one means reading goes backwards, so
			// prefetching continues in descending order.
			return cachedChanges.keySet().iterator().next() > timestamp;
		}
		// With nothing cached, descending is chosen only when no later timestamp exists.
		return allTimestampsWithCount.ceilingEntry(timestamp + 1) == null;
	}

	/**
	 * After that {@link #addChanges(Map)} is not allowed anymore
	 */
	public void freeze() {
		synchronized (lock) {
			frozen = true;
		}
	}

	private void validateNotFrozen() {
		if (frozen) {
			throw new IllegalStateException("Frozen cache cannot be modified anymore");
		}
	}

	private void persistCachedChanges() throws StorageException {
		// Writes every cached timestamp in one bulk put; counts in allTimestampsWithCount stay,
		// since they still describe the persisted data.
		tempWorkItemIndex.storeChangesForBranch(branch, cachedChanges);
		cachedChanges.clear();
		cachedChangesSize = 0;
	}

	private ArrayList<WorkItemChange> getPersistedChanges(long timestamp) throws StorageException {
		return tempWorkItemIndex.getChangesForCommit(new CommitDescriptor(branch, timestamp));
	}

	private List<ArrayList<WorkItemChange>> getPersistedChanges(List<Long> timestamps) throws StorageException {
		List<CommitDescriptor> commits = timestamps.stream().map(t -> new CommitDescriptor(branch, t)).toList();
		return tempWorkItemIndex.getChangesForCommits(commits);
	}
}
