package org.solmerio.engine.persistence.index.collections;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Integer counters by key, held in memory and written through to the store of its {@link DurableCollectionIndex} on
 * each change, so they survive restarts. Missing keys count 0. A failing write throws an
 * {@link IllegalStateException}; the in-memory content keeps the change.
 */
public class DurableCounterSet<T> {

	/** The index persisting the counters. */
	private final DurableCollectionIndex<T> index;

	/** The name of the counter set within the index. */
	private final String name;

	/** The counter values by key, in insertion order. */
	private final Map<T, Integer> counters;

	/** Number of changes since the set was loaded. */
	private long modificationCount;

	/** Constructor; the counters are the ones loaded from the store. */
	/* package */ DurableCounterSet(DurableCollectionIndex<T> index, String name, Map<T, Integer> counters) {
		this.index = index;
		this.name = name;
		this.counters = new LinkedHashMap<>(counters);
	}

	/** Adds the increment (may be negative) to the counter of the key. */
	public synchronized void inc(T key, int increment) {
		counters.merge(key, increment, Integer::sum);
		changed();
	}

	/** Returns the counter of the key, 0 if it has none. */
	public synchronized int getValue(T key) {
		return counters.getOrDefault(key, 0);
	}

	/** Returns the sum of all counters. */
	public synchronized int getTotal() {
		int total = 0;
		for (int value : counters.values()) {
			total += value;
		}
		return total;
	}

	/** Returns a copy of the keys that have a counter. */
	public synchronized Set<T> getKeys() {
		return new LinkedHashSet<>(counters.keySet());
	}

	/** Removes the counter of the key. */
	public synchronized void remove(T key) {
		if (counters.remove(key) != null) {
			changed();
		}
	}

	/** Removes all counters. */
	public synchronized void clear() {
		counters.clear();
		changed();
	}

	/**
	 * Returns the number of changes since the counters were loaded, e.g. to detect changes without comparing the
	 * content.
	 */
	public synchronized long getModificationCount() {
		return modificationCount;
	}

	/** Counts the change and writes the counters to the store. */
	private void changed() {
		modificationCount++;
		try {
			index.storeCounterSet(name, counters);
		} catch (StorageException e) {
			throw new IllegalStateException("Could not persist durable counter set " + name, e);
		}
	}
}
