package org.solmerio.engine.persistence.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.function.BinaryOperator;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index mapping string keys to values, stored in a single store with the UTF-8 key bytes as store keys and the
 * serialized values as store values.
 */
public class ValueIndex<T> {

	/** The underlying store. */
	private final IStore store;

	/** Converts values to store values and back. */
	private final ISerializer<T, byte[]> serializer;

	/** Constructor. */
	public ValueIndex(IStore store, ISerializer<T, byte[]> serializer) {
		this.store = store;
		this.serializer = serializer;
	}

	/** Creates an index using the given value serializer. */
	public static <T> ValueIndex<T> of(IStore store, ISerializer<T, byte[]> serializer) {
		return new ValueIndex<>(store, serializer);
	}

	/** Creates an index storing its values with Java serialization. */
	public static <T> ValueIndex<T> forSerializable(IStore store) {
		return new ValueIndex<>(store, ISerializer.forSerializable());
	}

	/** Creates an index of long values. */
	public static ValueIndex<Long> forLong(IStore store) {
		return new ValueIndex<>(store, ISerializer.forLong());
	}

	/** Creates an index of string values. */
	public static ValueIndex<String> forString(IStore store) {
		return new ValueIndex<>(store, ISerializer.forString());
	}

	/**
	 * Creates an index of string lists whose elements are stored abbreviated by the abbreviator of the store, which
	 * must abbreviate strings.
	 */
	public static ValueIndex<List<String>> forStringListWithAbbreviation(IStore store) {
		return forStringListWithAbbreviation(store, new ConvenientStore(store).getAbbreviator());
	}

	/** Creates an index of string lists whose elements are stored abbreviated by the given abbreviator. */
	public static ValueIndex<List<String>> forStringListWithAbbreviation(IStore store,
			StorageStringAbbreviator abbreviator) {
		return new ValueIndex<>(store,
				ISerializer.forList(ISerializer.forAbbreviatedString(abbreviator.getAbbreviator())));
	}

	/** Returns the value for the key or <code>null</code> if there is none. */
	public @Nullable T getValue(String key) throws StorageException {
		return deserialize(store.get(StringUtils.stringToBytes(key)));
	}

	/**
	 * Returns the value for the key. If existence is forced, a missing value is an error, else <code>null</code> is
	 * returned for it.
	 *
	 * @throws StorageException
	 *             if existence is forced and there is no value for the key.
	 */
	public @Nullable T getValue(String key, boolean forceExistence) throws StorageException {
		return getValues(List.of(key), forceExistence).getFirst();
	}

	/** Returns the values for the keys in their order, <code>null</code> for missing values. */
	public List<@Nullable T> getValues(Collection<String> keys) throws StorageException {
		List<byte @Nullable []> rawValues = store.get(toStoreKeys(keys));
		List<@Nullable T> values = new ArrayList<>(rawValues.size());
		for (byte[] rawValue : rawValues) {
			values.add(deserialize(rawValue));
		}
		return values;
	}

	/**
	 * Returns the values for the keys in their order. If existence is forced, a missing value is an error, else it is
	 * <code>null</code> in the result.
	 *
	 * @throws StorageException
	 *             if existence is forced and there is no value for one of the keys.
	 */
	public List<@Nullable T> getValues(Collection<String> keys, boolean forceExistence) throws StorageException {
		List<@Nullable T> values = getValues(keys);
		if (forceExistence && values.contains(null)) {
			List<String> keyList = new ArrayList<>(keys);
			throw new StorageException("No value stored for key " + keyList.get(values.indexOf(null)));
		}
		return values;
	}

	/** Returns the values of those of the keys that have one, by key in the order of the keys. */
	public Map<String, T> getValuesByKeys(Collection<String> keys) throws StorageException {
		List<String> keyList = new ArrayList<>(keys);
		List<@Nullable T> values = getValues(keyList);
		Map<String, T> result = new LinkedHashMap<>();
		for (int i = 0; i < keyList.size(); i++) {
			T value = values.get(i);
			if (value != null) {
				result.put(keyList.get(i), value);
			}
		}
		return result;
	}

	/** Returns those of the keys that have a value. */
	public Set<String> getContainedKeys(Collection<String> keys) throws StorageException {
		return new HashSet<>(getValuesByKeys(keys).keySet());
	}

	/** Stores the value for the key. */
	public void setValue(String key, T value) throws StorageException {
		store.put(StringUtils.stringToBytes(key), serializer.serialize(value));
	}

	/** Stores all given key/value pairs. */
	public void setValues(PairList<String, ? extends T> keysValues) throws StorageException {
		PairList<byte[], byte[]> rawKeysValues = new PairList<>(keysValues.size());
		for (int i = 0; i < keysValues.size(); i++) {
			rawKeysValues.add(StringUtils.stringToBytes(keysValues.getFirst(i)),
					serializer.serialize(keysValues.getSecond(i)));
		}
		store.put(rawKeysValues);
	}

	/**
	 * Stores the value for the key, or, if there is a value already, the result of merging the stored value (first
	 * argument) with the given one.
	 */
	public void setOrMergeValue(String key, T value, BinaryOperator<T> merger) throws StorageException {
		T storedValue = getValue(key);
		setValue(key, storedValue == null ? value : merger.apply(storedValue, value));
	}

	/** Like {@link #setOrMergeValue(String, Object, BinaryOperator)} for each of the key/value pairs. */
	public void setOrMergeValues(PairList<String, ? extends T> keysValues, BinaryOperator<T> merger)
			throws StorageException {
		List<@Nullable T> storedValues = getValues(keysValues.getFirstList());
		PairList<String, T> merged = new PairList<>(keysValues.size());
		for (int i = 0; i < keysValues.size(); i++) {
			T storedValue = storedValues.get(i);
			T value = keysValues.getSecond(i);
			merged.add(keysValues.getFirst(i), storedValue == null ? value : merger.apply(storedValue, value));
		}
		setValues(merged);
	}

	/** Removes the value for the key. */
	public void removeValue(String key) throws StorageException {
		store.remove(StringUtils.stringToBytes(key));
	}

	/** Removes the values for all given keys. */
	public void removeValues(Collection<String> keys) throws StorageException {
		store.remove(toStoreKeys(keys));
	}

	/** Removes all entries whose key starts with one of the prefixes. */
	public void removeEntriesStartingWith(Collection<String> prefixes) throws StorageException {
		for (String prefix : prefixes) {
			store.removeByPrefix(StringUtils.stringToBytes(prefix));
		}
	}

	/** Removes all entries of the index. */
	public void removeAllEntries() throws StorageException {
		StorageUtils.clearStore(store);
	}

	/** Returns all keys, in store order. */
	public List<String> getAllKeys() throws StorageException {
		return toKeys(StorageUtils.listKeys(store));
	}

	/** Returns all keys starting with the prefix, in store order. */
	public List<String> getKeysStartingWith(String prefix) throws StorageException {
		return toKeys(StorageUtils.listKeysStartingWith(StringUtils.stringToBytes(prefix), store));
	}

	/** Returns all entries, in store order. */
	public PairList<String, T> getAllEntries() throws StorageException {
		return getEntriesStartingWith("");
	}

	/** Returns all entries whose key starts with the prefix, in store order. */
	public PairList<String, T> getEntriesStartingWith(String prefix) throws StorageException {
		List<byte[]> keys = StorageUtils.listKeysStartingWith(StringUtils.stringToBytes(prefix), store);
		List<byte @Nullable []> rawValues = store.get(keys);
		PairList<String, T> result = new PairList<>(keys.size());
		for (int i = 0; i < keys.size(); i++) {
			T value = deserialize(rawValues.get(i));
			if (value != null) {
				result.add(StringUtils.bytesToString(keys.get(i)), value);
			}
		}
		return result;
	}

	/** Returns all entries whose key starts with one of the prefixes, prefix by prefix. */
	public PairList<String, T> getEntriesStartingWith(Collection<String> prefixes) throws StorageException {
		PairList<String, T> result = new PairList<>();
		for (String prefix : prefixes) {
			result.addAll(getEntriesStartingWith(prefix));
		}
		return result;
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

	private @Nullable T deserialize(byte @Nullable [] rawValue) throws StorageException {
		if (rawValue == null) {
			return null;
		}
		return serializer.deserialize(rawValue);
	}

	private static List<byte[]> toStoreKeys(Collection<String> keys) {
		List<byte[]> storeKeys = new ArrayList<>(keys.size());
		for (String key : keys) {
			storeKeys.add(StringUtils.stringToBytes(key));
		}
		return storeKeys;
	}

	private static List<String> toKeys(List<byte[]> storeKeys) {
		List<String> keys = new ArrayList<>(storeKeys.size());
		for (byte[] storeKey : storeKeys) {
			keys.add(StringUtils.bytesToString(storeKey));
		}
		return keys;
	}
}
