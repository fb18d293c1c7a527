package org.solmerio.engine.persistence.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.Lock;
import java.util.function.BiFunction;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * Index storing values of type <code>V</code> under keys of type <code>K</code>, both converted with a serializer.
 * The store keys are the serialized keys, so the key serializer determines the iteration order.
 */
public class SimpleCrudIndex<K, V> {

	/** The key of indexes holding a single value, see {@link SimpleCrudIndex#forSingleKey(IStore, ISerializer)}. */
	public enum ESingletonKey {

		/** The only key. */
		INSTANCE
	}

	/** The underlying store. */
	private final IStore store;

	/** Converts keys to store keys and back. */
	private final ISerializer<K, byte[]> keySerializer;

	/** Converts values to store values and back. */
	private final ISerializer<V, byte[]> valueSerializer;

	/** Constructor. */
	public SimpleCrudIndex(IStore store, ISerializer<K, byte[]> keySerializer, ISerializer<V, byte[]> valueSerializer) {
		this.store = store;
		this.keySerializer = keySerializer;
		this.valueSerializer = valueSerializer;
	}

	/** Creates an index holding a single value under {@link ESingletonKey#INSTANCE}. */
	public static <V> SimpleCrudIndex<ESingletonKey, V> forSingleKey(IStore store,
			ISerializer<V, byte[]> valueSerializer) {
		return new SimpleCrudIndex<>(store, ISerializer.forEnumOrdinal(ESingletonKey.class), valueSerializer);
	}

	/** Returns the value for the key, if any. */
	public Optional<V> get(K key) throws StorageException {
		return Optional.ofNullable(deserialize(store.get(keySerializer.serialize(key))));
	}

	/** Returns the values for the keys in their order, <code>null</code> for missing values. */
	public List<@Nullable V> get(List<K> keys) throws StorageException {
		List<byte @Nullable []> rawValues = store.get(keySerializer.serializeAll(keys));
		List<@Nullable V> values = new ArrayList<>(rawValues.size());
		for (byte[] rawValue : rawValues) {
			values.add(deserialize(rawValue));
		}
		return values;
	}

	/** Returns the values for the keys by key, <code>null</code> for missing values. */
	public Map<K, @Nullable V> getValuesByKeys(Collection<K> keys) throws StorageException {
		List<K> keyList = new ArrayList<>(keys);
		List<@Nullable V> values = get(keyList);
		Map<K, @Nullable V> result = new LinkedHashMap<>();
		for (int i = 0; i < keyList.size(); i++) {
			result.put(keyList.get(i), values.get(i));
		}
		return result;
	}

	/** Returns whether there is a value for the key. */
	public boolean has(K key) throws StorageException {
		return store.get(keySerializer.serialize(key)) != null;
	}

	/** Stores the value for the key. */
	public void put(K key, V value) throws StorageException {
		store.put(keySerializer.serialize(key), valueSerializer.serialize(value));
	}

	/** Stores all given values for their keys. */
	public void put(PairList<K, V> keysValues) throws StorageException {
		PairList<byte[], byte[]> rawKeysValues = new PairList<>(keysValues.size());
		for (int i = 0; i < keysValues.size(); i++) {
			rawKeysValues.add(keySerializer.serialize(keysValues.getFirst(i)),
					valueSerializer.serialize(keysValues.getSecond(i)));
		}
		store.put(rawKeysValues);
	}

	/**
	 * Stores the value for the key, or, if there is a value already, the result of merging the stored value (first
	 * argument) with the given one.
	 */
	public void merge(K key, V value, BiFunction<? super V, ? super V, ? extends V> merger) throws StorageException {
		Optional<V> storedValue = get(key);
		put(key, storedValue.isPresent() ? merger.apply(storedValue.get(), value) : value);
	}

	/**
	 * Stores the given values by key like {@link #merge(Object, Object, BiFunction)}: where a value is stored already,
	 * the result of merging the stored value (first argument) with the given one is stored.
	 */
	public void merge(Map<K, V> values, BiFunction<? super V, ? super V, ? extends V> merger)
			throws StorageException {
		Map<K, @Nullable V> storedValues = getValuesByKeys(values.keySet());
		PairList<K, V> mergedValues = new PairList<>(values.size());
		values.forEach((key, value) -> {
			V storedValue = storedValues.get(key);
			mergedValues.add(key, storedValue == null ? value : merger.apply(storedValue, value));
		});
		put(mergedValues);
	}

	/**
	 * Returns the store of this index as the given store class, e.g. to use partition-specific operations of a
	 * partition store the index was created with.
	 *
	 * @throws ClassCastException
	 *             if the store is no instance of the class.
	 */
	public <S extends IStore> S getWrappedStore(Class<S> storeClass) {
		return storeClass.cast(store);
	}

	/**
	 * Replaces the value for the key by the result of the function, which gets the key and the stored value
	 * (<code>null</code> if there is none). A <code>null</code> result removes the value.
	 */
	public @Nullable V compute(K key, BiFunction<? super K, ? super @Nullable V, ? extends @Nullable V> function)
			throws StorageException {
		V newValue = function.apply(key, get(key).orElse(null));
		if (newValue == null) {
			remove(key);
		} else {
			put(key, newValue);
		}
		return newValue;
	}

	/** Removes the value for the key. */
	public void remove(K key) throws StorageException {
		store.remove(keySerializer.serialize(key));
	}

	/** Removes the values for all given keys. */
	public void remove(Collection<? extends K> keys) throws StorageException {
		store.remove(keySerializer.serializeAll(keys));
	}

	/** Removes all values. */
	public void clear() throws StorageException {
		StorageUtils.clearStore(store);
	}

	/** Returns all keys in store order. */
	public List<K> getKeys() throws StorageException {
		return keySerializer.deserializeAll(StorageUtils.listKeys(store));
	}

	/** Returns all entries in store order. */
	public PairList<K, V> getEntries() throws StorageException {
		List<byte[]> rawKeys = StorageUtils.listKeys(store);
		List<byte @Nullable []> rawValues = store.get(rawKeys);
		PairList<K, V> entries = new PairList<>(rawKeys.size());
		for (int i = 0; i < rawKeys.size(); i++) {
			V value = deserialize(rawValues.get(i));
			if (value != null) {
				entries.add(keySerializer.deserialize(rawKeys.get(i)), value);
			}
		}
		return entries;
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

	private @Nullable V deserialize(byte @Nullable [] rawValue) throws StorageException {
		if (rawValue == null) {
			return null;
		}
		return valueSerializer.deserialize(rawValue);
	}
}
