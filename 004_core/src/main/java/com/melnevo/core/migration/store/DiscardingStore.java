/*
 * Acts as a write sink: both put overloads return without storing anything. Every read, remove,
 * scan, lock and capability method throws UnsupportedOperationException. It therefore suits a
 * caller that only writes output it does not need, and any attempt to read back or modify the
 * store fails at once instead of seeing empty data.
 */
package com.melnevo.core.migration.store;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;
import org.solmerio.lib.commons.collections.PairList;

/** Store implementation that discards all write operation without actually writing anything to the storage. */
/* package */
class DiscardingStore implements IStore {

	/** {@inheritDoc} */
	@Override
	public byte[] get(byte @NonNull [] key) {
		// No data is kept, so a read cannot succeed, and throwing keeps it from looking like a
		// missing key.
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public List<byte[]> get(List<byte @NonNull []> keys) {
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte @NonNull [] key, byte @NonNull [] value) {
		// Ignore put operation
	}

	/** {@inheritDoc} */
	@Override
	public void put(PairList<byte @NonNull [], byte @NonNull []> keysValues) {
		// Ignore put operation
	}

	/** {@inheritDoc} */
	@Override
	public void remove(byte @NonNull [] key) {
		// Unlike puts, removals are not silently ignored and fail immediately.
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	public void remove(List<byte @NonNull []> keys) {
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	public void removeByPrefix(byte @NonNull [] prefix) {
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	public void scan(byte @NonNull [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback) {
		// Scans throw as well, since an empty scan could be mistaken for real but empty contents.
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte @NonNull [] prefix, IKeyValueCallback callback) {
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	public void scan(List<byte @NonNull []> prefixes, List<? extends IKeyValueCallback> callback) {
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	public void scanKeys(byte @Nullable [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback) {
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte @NonNull [] prefix, IKeyValueCallback callback) {
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	public void scanKeys(List<byte @NonNull []> prefixes, List<? extends IKeyValueCallback> callback) {
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public Lock obtainLock(String suffix) {
		// Locking is not supported, so a caller that needs a lock from this store fails here.
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability) {
		// Querying a capability throws instead of returning an empty Optional.
		throw new UnsupportedOperationException();
	}
}
