package com.melnevo.index.requirements_tracing.index;

import com.melnevo.wia.MelnevoIssue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.jspecify.annotations.NonNull;

/**
 * Caches changes in memory and persists them when the total number of cached changes gets too
 * high.
 */
public final class WorkItemChangeCache<T extends MelnevoIssue> {

	/** Maximum number of cached changes in memory. */
	public static final int MAXIMUM_CACHED_CHANGES = 100_000;

	// Internal database to store the cache on disk.
	private final SimpleCrudIndex<Long, ArrayList<WorkItemChange<T>>> index;
	// Main lock for the cache to prevent data inconsistencies.
	private final Object lock = new Object();
	// Count of all changes per timestamp.
	private final NavigableMap<Long, Integer> allTimestampsWithCount = new TreeMap<>();
	// Stores all changes currently held in memory, per timestamp.
	private final Map<Long, ArrayList<WorkItemChange<T>>> cachedChanges = new HashMap<>();
	// Number of elements currently cached in cachedChanges.
	private int cachedChangesSize = 0;
	// Freezing this index will prevent writing into the index without having to persist all
	// changes.
	private boolean frozen;

	/* package */ WorkItemChangeCache(IStore partitionStore) {
		index = new SimpleCrudIndex<>(partitionStore, ISerializer.forLong(),
				ISerializer.forSerializable());
	}

	/**
	 * Returns true if no items were stored in the cache.
	 */
	public boolean isEmpty() {
		return allTimestampsWithCount.isEmpty();
	}

	/**
	 * Adds a list of changes to the cache
	 */
	public void addChanges(Map<Long, ? extends Collection<? extends WorkItemChange<T>>> changes) throws StorageException {
		synchronized (lock) {
			validateNotFrozen();
			for (Map.Entry<Long, ? extends Collection<? extends WorkItemChange<T>>> change : changes.entrySet()) {
				addChange(change);
			}
			// The limit is checked only after the whole batch is added, so memory can briefly
			// exceed MAXIMUM_CACHED_CHANGES by up to one batch.
			if (cachedChangesSize > MAXIMUM_CACHED_CHANGES) {
				persistCachedChanges();
			}
		}
	}

	// Add a single change per timestamp.
	private void addChange(Map.Entry<Long, ? extends Collection<? extends WorkItemChange<T>>> change) throws StorageException {
		Collection<? extends WorkItemChange<T>> changesForTimestamp = change.getValue();
		// Empty collections are skipped so that no timestamp is recorded without changes.
		if (changesForTimestamp.isEmpty()) {
			return;
		}

		long timestamp = change.getKey();
		ArrayList<WorkItemChange<T>> target;
		// A timestamp known to allTimestampsWithCount but missing from cachedChanges has been
		// persisted, so its list must be merged with the stored one rather than replacing it.
		if (!allTimestampsWithCount.containsKey(timestamp)) {
			// The timestamp is not known yet, thus we simply add it into the cache and fill
			// the allTimestampsWithCount map.
			target = new ArrayList<>(changesForTimestamp);
			cachedChanges.put(timestamp, target);
		} else {
			// If the cached changes doesn't contain our timestamp then we check the database
			// and retrieve all elements from it in order to allow the persistence of the
			// freshly updated cached data.
			target = cachedChanges.get(timestamp);
			if (target == null) {
				target = getPersistedChanges(timestamp);
				// Persisted changes for this timestamp are reloaded into memory, so they count
				// toward the cache size before the new ones are added.
				cachedChangesSize += target.size();
				cachedChanges.put(timestamp, target);
			}
			target.addAll(changesForTimestamp);
		}

		cachedChangesSize += changesForTimestamp.size();
		allTimestampsWithCount.merge(timestamp, changesForTimestamp.size(), Integer::sum);
	}

	/**
	 * Returns a map which contains all added timestamps. The entries will be loaded using a supplier
	 * in order to be able to start processing the first records even though the later records
	 * aren't finished loading yet.
	 */
	public NavigableMap<Long, SupplierWithException<List<WorkItemChange<T>>, StorageException>> getChanges() throws StorageException {
		synchronized (lock) {
			// Once anything was persisted, all in-memory changes are flushed too, so every
			// supplier can load from the index alike; if nothing was persisted, suppliers read
			// straight from memory.
			if (anythingWasPersisted()) {
				persistCachedChanges();
			}
			return buildChangeSuppliers();
		}
	}

	// Create a map with a supplier per timestamp that loads the changes of that timestamp.
	private NavigableMap<Long, SupplierWithException<List<WorkItemChange<T>>, StorageException>> buildChangeSuppliers() {
		NavigableMap<Long, SupplierWithException<List<WorkItemChange<T>>, StorageException>> result =
				new TreeMap<>();
		for (long timestamp : allTimestampsWithCount.keySet()) {
			// Each supplier takes the lock on its own call, so the returned map may be consumed
			// lazily and out of order.
			result.put(timestamp, () -> getWorkItemChanges(timestamp));
		}
		return result;
	}

	// Return all the changes for a single timestamp. This will try to cache the following elements
	// for the next retrieval.
	private @NonNull ArrayList<WorkItemChange<T>> getWorkItemChanges(long timestamp) throws StorageException {
		synchronized (lock) {
			List<WorkItemChange<T>> cached = cachedChanges.get(timestamp);
			if (cached != null) {
				// A copy is returned so that callers cannot alter the cached list.
				return new ArrayList<>(cached);
			}
			return new ArrayList<>(loadAndPrefetchCache(timestamp));
		}
	}

	// Returns true if anything was ever persisted into the index.
	private boolean anythingWasPersisted() {
		// Every known timestamp sits in cachedChanges until a flush or a prefetch clears it, so a
		// size mismatch means some timestamps live only in the index.
		return cachedChanges.size() != allTimestampsWithCount.size();
	}

	// Load from the database the required timestamp and fill the cache with some additional
	// entries. To figure out which prefetch direction to use, it takes the current state of the
	// cache.
	private List<WorkItemChange<T>> loadAndPrefetchCache(long timestamp) throws StorageException {
		boolean descending = shouldPrefetchDescending(timestamp);
		// The whole memory cache is dropped before loading; its contents are already persisted,
		// because this path runs only after getChanges flushed them.
		cachedChanges.clear();
		cachedChangesSize = 0;

		// We use the allTimestampsWithCount to prefetch information, each new element gets added
		// to this list and will be returned in the same order.
		List<Long> timestampsToFetch = new ArrayList<>();
		// Add our current timestamp that will be returned in any case even if this will litter the
		// cache.
		timestampsToFetch.add(timestamp);
		// The requested timestamp is always loaded, even when its own count exceeds
		// MAXIMUM_CACHED_CHANGES.
		int elementsToPrefetch = allTimestampsWithCount.get(timestamp);
		for (Map.Entry<Long, Integer> possibleTimestampsToPrefetch :
				getNextElementsToPrefetch(timestamp, descending).entrySet()) {
			// Neighbours are added in order until the next would pass the limit; e.g. with 60,000
			// requested and a next timestamp of 50,000, prefetching stops at once.
			if (elementsToPrefetch + possibleTimestampsToPrefetch.getValue() > MAXIMUM_CACHED_CHANGES) {
				break;
			}
			timestampsToFetch.add(possibleTimestampsToPrefetch.getKey());
			elementsToPrefetch += possibleTimestampsToPrefetch.getValue();
		}

		List<ArrayList<WorkItemChange<T>>> persistedChanges = getPersistedChanges(timestampsToFetch);

		// index.get returns values in the order of the requested keys, which pairs each timestamp
		// with its list.
		CollectionUtils.forEach(timestampsToFetch, persistedChanges, (fetchedTimestamp, changes) -> {
			cachedChanges.put(fetchedTimestamp, changes);
			cachedChangesSize += changes.size();
		});

		return cachedChanges.get(timestamp);
	}

	private NavigableMap<Long, Integer> getNextElementsToPrefetch(long timestamp, boolean descending) {
		NavigableMap<Long, Integer> timestampWithCountForPrefetch = allTimestampsWithCount;
		if (descending) {
			timestampWithCountForPrefetch = allTimestampsWithCount.descendingMap();
		}
		// Excludes the requested timestamp; in descending mode the tail holds the earlier
		// timestamps, nearest first.
		return timestampWithCountForPrefetch.tailMap(timestamp, false);
	}

	private boolean shouldPrefetchDescending(long timestamp) {
		if (!cachedChanges.isEmpty()) {
			// A cached key above the requested one implies reading backwards. With HashMap
			// iteration order this checks an arbitrary cached key, not the smallest.
			return cachedChanges.keySet().iterator().next() > timestamp;
		}
		// With an empty cache, prefetch goes descending only when the requested timestamp is the
		// last one.
		return allTimestampsWithCount.ceilingEntry(timestamp + 1) == null;
	}

	/** Freezes the cache, preventing any further write access. */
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

	// Persist all cached changes to the database.
	private void persistCachedChanges() throws StorageException {
		// Entries already in the index for these timestamps are overwritten, which is why
		// addChange merges the stored list in first.
		index.put(new PairList<>(cachedChanges));
		cachedChanges.clear();
		cachedChangesSize = 0;
	}

	// Returns all the changes inside the database for a single timestamp.
	private ArrayList<WorkItemChange<T>> getPersistedChanges(long timestamp) throws StorageException {
		return index.get(timestamp).orElseGet(ArrayList::new);
	}

	// Returns all the changes inside the database for all timestamps list.
	private List<ArrayList<WorkItemChange<T>>> getPersistedChanges(List<Long> timestamp) throws StorageException {
		return index.get(timestamp);
	}
}
