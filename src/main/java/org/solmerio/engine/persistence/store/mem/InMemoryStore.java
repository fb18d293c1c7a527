/*
 * Keeps a store's entries in memory in a concurrent sorted map. Gets, puts and removes are single
 * map operations, and every range or prefix operation works on a sub-map view built by range.
 * Scans copy the selected entries before calling back and hand out clones. Named locks come from a
 * lock provider owned by this store instance.
 */
package org.solmerio.engine.persistence.store.mem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.locks.Lock;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.base.ByteArrayComparator;
import org.solmerio.engine.persistence.store.base.StoreBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Store keeping its entries in memory, sorted by key.
 */
public class InMemoryStore extends StoreBase {

	/** The entries, sorted by the unsigned byte order of the keys. */
	private final NavigableMap<byte[], byte[]> entries = new ConcurrentSkipListMap<>(ByteArrayComparator.INSTANCE);

	/** The locks of this store. */
	private final LocalLockProvider locks = new LocalLockProvider();

	/** {@inheritDoc} */
	@Override
	public byte @Nullable [] get(byte @NonNull [] key) {
		// The lookup goes through the map's comparator rather than array identity, so a different
		// array with the same content finds the entry.
		return entries.get(key);
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte @NonNull [] key, byte @NonNull [] value) {
		// Both arrays are cloned, so a caller that changes its arrays afterwards can neither alter
		// the stored value nor move the key out of its sorted place.
		entries.put(key.clone(), value.clone());
	}

	/** {@inheritDoc} */
	@Override
	public void remove(byte @NonNull [] key) {
		entries.remove(key);
	}

	/** {@inheritDoc} */
	@Override
	public void removeByPrefix(byte @NonNull [] prefix) {
		// Clearing the sub-map view removes the matching entries from the backing map itself.
		range(prefix, StorageUtils.generatePrefixEndKey(prefix)).clear();
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte @NonNull [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback) {
		// Copying the view first fixes which entries are visited before any callback runs, and the
		// clones keep callbacks from changing stored arrays.
		for (Map.Entry<byte[], byte[]> entry : new ArrayList<>(range(beginKey, endKey).entrySet())) {
			callback.callback(entry.getKey().clone(), entry.getValue().clone());
		}
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte @Nullable [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback) {
		List<byte[]> keys = new ArrayList<>(range(beginKey, endKey).keySet());
		for (byte[] key : keys) {
			// Only keys are reported, so the value passed is always null.
			callback.callback(key.clone(), null);
		}
	}

	/** Returns the entries with keys in [beginKey, endKey); <code>null</code> bounds are open. */
	private NavigableMap<byte[], byte[]> range(byte @Nullable [] beginKey, byte @Nullable [] endKey) {
		// The begin key is inclusive and the end key exclusive: with begin {2} and end {5}, an
		// entry keyed {2} is included and one keyed {5} is not.
		NavigableMap<byte[], byte[]> range = entries;
		if (beginKey != null) {
			range = range.tailMap(beginKey, true);
		}
		if (endKey != null) {
			range = range.headMap(endKey, false);
		}
		return range;
	}

	/** {@inheritDoc} */
	@Override
	public Lock obtainLock(String name) {
		return locks.obtainLock(name);
	}
}
