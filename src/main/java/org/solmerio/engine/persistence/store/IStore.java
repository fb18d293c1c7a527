package org.solmerio.engine.persistence.store;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.capability.IStoreCapability;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.RunnableWithException;

/**
 * A key/value store with byte array keys and values. Keys are ordered by their unsigned byte values, so prefix and
 * range scans visit them in that order.
 */
public interface IStore {

	/** Returns the value stored for the given key or <code>null</code> if there is none. */
	byte @Nullable [] get(byte @NonNull [] key) throws StorageException;

	/**
	 * Returns the values for the given keys, in the order of the keys. Missing values are <code>null</code> in the
	 * result.
	 */
	List<byte @Nullable []> get(List<byte @NonNull []> keys) throws StorageException;

	/** Stores the given value for the key, replacing any previous value. */
	void put(byte @NonNull [] key, byte @NonNull [] value) throws StorageException;

	/** Stores all given key/value pairs. */
	void put(PairList<byte @NonNull [], byte @NonNull []> keysValues) throws StorageException;

	/** Removes the value for the given key. Removing an absent key does nothing. */
	void remove(byte @NonNull [] key) throws StorageException;

	/** Removes the values for all given keys. */
	void remove(List<byte @NonNull []> keys) throws StorageException;

	/** Removes all keys starting with the given prefix. */
	void removeByPrefix(byte @NonNull [] prefix) throws StorageException;

	/**
	 * Calls the callback for all key/value pairs whose key is at least the begin key and less than the end key. A
	 * <code>null</code> end key scans to the end of the store.
	 */
	void scan(byte @NonNull [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback) throws StorageException;

	/** Calls the callback for all key/value pairs whose key starts with the given prefix. */
	void scan(byte @NonNull [] prefix, IKeyValueCallback callback) throws StorageException;

	/**
	 * Scans each of the prefixes with the callback at the same index. Implementations may run the scans in parallel.
	 */
	default void scan(List<byte @NonNull []> prefixes, List<? extends IKeyValueCallback> callbacks)
			throws StorageException {
		for (int i = 0; i < prefixes.size(); i++) {
			scan(prefixes.get(i), callbacks.get(i));
		}
	}

	/**
	 * Like {@link #scan(byte[], byte[], IKeyValueCallback)}, but calls the callback with <code>null</code> values. A
	 * <code>null</code> begin key starts at the beginning of the store.
	 */
	void scanKeys(byte @Nullable [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException;

	/** Calls the callback with a <code>null</code> value for all keys starting with the given prefix. */
	void scanKeys(byte @NonNull [] prefix, IKeyValueCallback callback) throws StorageException;

	/** Lists the keys of each of the prefixes with the callback at the same index. */
	default void scanKeys(List<byte @NonNull []> prefixes, List<? extends IKeyValueCallback> callbacks)
			throws StorageException {
		for (int i = 0; i < prefixes.size(); i++) {
			scanKeys(prefixes.get(i), callbacks.get(i));
		}
	}

	/**
	 * Returns the lock with the given name for this store. The same name always yields a lock guarding the same
	 * resource.
	 */
	Lock obtainLock(String name);

	/** Runs the operation while holding this store's default lock (see {@link #obtainLock(String)}). */
	default <E extends Exception> void performWithLock(RunnableWithException<E> operation) throws E {
		performWithLock(operation, "default-lock");
	}

	/** Runs the operation while holding the lock of this store with the given name. */
	default <E extends Exception> void performWithLock(RunnableWithException<E> operation, String lockName)
			throws E {
		Lock lock = obtainLock(lockName);
		lock.lock();
		try {
			operation.run();
		} finally {
			lock.unlock();
		}
	}

	/** Returns the given capability if this store supports it. */
	<T extends IStoreCapability> Optional<T> getCapability(Class<T> capability);
}
