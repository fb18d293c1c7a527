package org.solmerio.engine.persistence.index;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.stream.Stream;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * Index storing a set of keys without values: the serialized keys are the store keys, the store values are empty. The
 * key serializer determines the iteration order and which keys are prefixes of others.
 */
public class KeysOnlyIndex<K> {

	/** The value stored for each key. */
	private static final byte[] EMPTY_VALUE = new byte[0];

	/** The underlying store. */
	private final IStore store;

	/** Converts keys to store keys and back. */
	private final ISerializer<K, byte[]> keySerializer;

	/** Constructor. */
	public KeysOnlyIndex(IStore store, ISerializer<K, byte[]> keySerializer) {
		this.store = store;
		this.keySerializer = keySerializer;
	}

	/**
	 * Constructor for an index of string keys, stored as UTF-8 bytes, for callers using the index without type
	 * argument. Typed callers use {@link #forString(IStore)}.
	 */
	@SuppressWarnings("unchecked")
	public KeysOnlyIndex(IStore store) {
		this(store, (ISerializer<K, byte[]>) (ISerializer<?, byte[]>) ISerializer.forString());
	}

	/** Creates an index using the given key serializer. */
	public static <K> KeysOnlyIndex<K> of(IStore store, ISerializer<K, byte[]> keySerializer) {
		return new KeysOnlyIndex<>(store, keySerializer);
	}

	/** Creates an index of string keys, stored as UTF-8 bytes. */
	public static KeysOnlyIndex<String> forString(IStore store) {
		return new KeysOnlyIndex<>(store, ISerializer.forString());
	}

	/** Stores the key. */
	public void storeKey(K key) throws StorageException {
		store.put(keySerializer.serialize(key), EMPTY_VALUE);
	}

	/** Stores all given keys. */
	public void storeKeys(Collection<? extends K> keys) throws StorageException {
		PairList<byte[], byte[]> keysValues = new PairList<>(keys.size());
		for (K key : keys) {
			keysValues.add(keySerializer.serialize(key), EMPTY_VALUE);
		}
		store.put(keysValues);
	}

	/** Returns whether the key is stored. */
	public boolean hasKey(K key) throws StorageException {
		return store.get(keySerializer.serialize(key)) != null;
	}

	/** Removes the key. */
	public void removeKey(K key) throws StorageException {
		store.remove(keySerializer.serialize(key));
	}

	/** Removes all given keys. */
	public void removeKeys(Collection<? extends K> keys) throws StorageException {
		store.remove(keySerializer.serializeAll(keys));
	}

	/** Removes all keys whose serialized form starts with the serialized form of the prefix. */
	public void removeKeysStartingWith(K prefix) throws StorageException {
		store.removeByPrefix(keySerializer.serialize(prefix));
	}

	/** Returns all keys in store order. */
	public List<K> listKeys() throws StorageException {
		return keySerializer.deserializeAll(StorageUtils.listKeys(store));
	}

	/** Returns the keys whose serialized form starts with the serialized form of the prefix, in store order. */
	public Stream<K> streamKeysStartingWith(K prefix) throws StorageException {
		return keySerializer
				.deserializeAll(StorageUtils.listKeysStartingWith(keySerializer.serialize(prefix), store)).stream();
	}

	/** Removes all keys. */
	public void clear() throws StorageException {
		StorageUtils.clearStore(store);
	}

	/** Runs the operation while holding the store lock with the given name. */
	public <E extends Exception> void runLocked(String lockName, RunnableWithException<E> operation) throws E {
		computeLocked(lockName, () -> {
			operation.run();
			return null;
		});
	}

	/** Computes a result while holding the store lock with the given name. */
	public <R, E extends Exception> R computeLocked(String lockName, SupplierWithException<R, E> computation)
			throws E {
		Lock lock = store.obtainLock(lockName);
		lock.lock();
		try {
			return computation.get();
		} finally {
			lock.unlock();
		}
	}
}
