/*
 * Implements the batch operations of IStore as loops over the single-key get, put and remove, and
 * the prefix scans as range scans, so a concrete store has to supply just the single-key
 * operations, the range scans and obtainLock. Overriding a single-key method therefore also
 * changes its batch counterpart.
 */
package org.solmerio.engine.persistence.store.base;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IStoreCapability;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class for stores, which implements the batch and prefix operations by the single-key and range operations.
 */
public abstract class StoreBase implements IStore {

	/** {@inheritDoc} */
	@Override
	public List<byte @Nullable []> get(List<byte @NonNull []> keys) throws StorageException {
		// Presized to the key count, since exactly one value is added per key.
		List<byte @Nullable []> values = new ArrayList<>(keys.size());
		for (byte[] key : keys) {
			// A missing key adds null, keeping each value at the same index as its key.
			values.add(get(key));
		}
		return values;
	}

	/** {@inheritDoc} */
	@Override
	public void put(PairList<byte @NonNull [], byte @NonNull []> keysValues) throws StorageException {
		for (int i = 0; i < keysValues.size(); i++) {
			// Pairs are written one at a time in list order; a failure part-way leaves the earlier
			// pairs written.
			put(keysValues.getFirst(i), keysValues.getSecond(i));
		}
	}

	/** {@inheritDoc} */
	@Override
	public void remove(List<byte @NonNull []> keys) throws StorageException {
		for (byte[] key : keys) {
			remove(key);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void removeByPrefix(byte @NonNull [] prefix) throws StorageException {
		// First collects every key under the prefix through StorageUtils, then removes them as one
		// list through remove(List), so no key is removed while the scan is running.
		remove(StorageUtils.listKeysStartingWith(prefix, this));
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte @NonNull [] prefix, IKeyValueCallback callback) throws StorageException {
		// Turns the prefix into a range that starts at the prefix itself and ends at the key
		// StorageUtils derives from it.
		scan(prefix, StorageUtils.generatePrefixEndKey(prefix), callback);
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte @NonNull [] prefix, IKeyValueCallback callback) throws StorageException {
		scanKeys(prefix, StorageUtils.generatePrefixEndKey(prefix), callback);
	}

	/** Supports no capabilities. */
	@Override
	public <T extends IStoreCapability> Optional<T> getCapability(Class<T> capability) {
		// Subclasses that offer a capability must override this.
		return Optional.empty();
	}
}
