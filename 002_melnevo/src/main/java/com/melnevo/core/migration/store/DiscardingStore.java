/*
 * Implements IStore so that both put methods silently drop their input and every other method
 * shown throws UnsupportedOperationException. Writes therefore vanish, while any read, removal,
 * scan, lock request or capability lookup fails at once instead of returning empty results. It
 * suits callers that must hand over a write target but never need the data back.
 */
package com.melnevo.core.migration.store;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.capability.IStoreCapability;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Store discarding all put calls and raising {@link UnsupportedOperationException} for all other methods.
 */
class DiscardingStore implements IStore {

	@Override
	public byte @Nullable [] get(byte @NonNull [] key) {
		// Reads throw instead of returning null, so a caller cannot mistake this store for an
		// empty one.
		throw new UnsupportedOperationException();
	}

	@Override
	public List<byte[]> get(List<byte @NonNull [] > keys) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Key and value are ignored and nothing is kept, so no later call can observe the write.
	 */
	@Override
	public void put(byte @NonNull [] key, byte @NonNull [] value) {
		// we discard the put
	}

	/**
	 * The whole batch is dropped, including an empty list.
	 */
	@Override
	public void put(PairList<byte @NonNull [], byte @NonNull []> keysValues) {
		// we discard the put
	}

	@Override
	public void remove(byte @NonNull [] key) {
		// Removals fail as well, since the store holds no keys to remove.
		throw new UnsupportedOperationException();
	}

	@Override
	public void remove(List<byte @NonNull []> keys) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeByPrefix(byte @NonNull [] prefix) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Range scans throw rather than invoking the callback zero times.
	 */
	@Override
	public void scan(byte @NonNull [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void scan(byte @NonNull [] prefix, IKeyValueCallback callback) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void scan(List<byte @NonNull []> prefixes, List<? extends IKeyValueCallback> callback) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Behaves like the other scan variants: it throws for any range, including a null begin or end
	 * key.
	 */
	public void scanKeys(byte @Nullable [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void scanKeys(byte @NonNull [] prefix, IKeyValueCallback callback) {
		throw new UnsupportedOperationException();
	}

	public void scanKeys(List<byte @NonNull []> prefixes, List<? extends IKeyValueCallback> callback) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Lock obtainLock(String suffix) {
		// No lock is handed out, so code that needs locking on this store fails at once.
		throw new UnsupportedOperationException();
	}

	@Override
	public <T extends IStoreCapability> Optional<T> getCapability(Class<T> capability) {
		// Capability lookups throw instead of returning an empty Optional.
		throw new UnsupportedOperationException();
	}
}
