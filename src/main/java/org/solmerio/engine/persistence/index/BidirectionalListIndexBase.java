package org.solmerio.engine.persistence.index;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Base class of indexes mapping keys of type <code>K</code> to lists of values of type <code>V</code> that can be
 * queried in both directions. The forward entries are stored under {@link #FORWARD_INDEX_KEY_PREFIX} and the
 * serialized key, with the list of the serialized values; the backward entries under
 * {@link #BACKWARD_INDEX_KEY_PREFIX} and the serialized value, with the list of the serialized keys having the value.
 * Keys and values are compared by their serialized form. The store must allow prefix scans for the queries over all or
 * a prefix of the keys.
 */
public abstract class BidirectionalListIndexBase<K, V> {

	/** Prefix of the store keys of the forward entries. */
	public static final byte[] FORWARD_INDEX_KEY_PREFIX = { 'f' };

	/** Prefix of the store keys of the backward entries. */
	public static final byte[] BACKWARD_INDEX_KEY_PREFIX = { 'b' };

	/** Stores lists of serialized keys or values. */
	private static final ISerializer<List<byte[]>, byte[]> RAW_LIST_SERIALIZER = ISerializer
			.forList(ISerializer.identity());

	/** The underlying store. */
	protected final ConvenientStore store;

	/** Converts keys to their serialized form and back. */
	private final ISerializer<K, byte[]> keySerializer;

	/** Converts values to their serialized form and back. */
	private final ISerializer<V, byte[]> valueSerializer;

	/** Constructor. */
	protected BidirectionalListIndexBase(IStore store, ISerializer<K, byte[]> keySerializer,
			ISerializer<V, byte[]> valueSerializer) {
		this.store = new ConvenientStore(store);
		this.keySerializer = keySerializer;
		this.valueSerializer = valueSerializer;
	}

	/** Returns the value lists of the keys in the order of the keys, <code>null</code> for keys without entry. */
	public List<@Nullable ArrayList<V>> getValuesForKeys(List<K> keys) throws StorageException {
		return deserializeLists(loadRawLists(FORWARD_INDEX_KEY_PREFIX, keySerializer.serializeAll(keys)),
				valueSerializer);
	}

	/**
	 * Returns the lists of the keys having each of the values, in the order of the values, <code>null</code> for values
	 * no key has.
	 */
	public List<@Nullable ArrayList<K>> getKeysForValues(List<V> values) throws StorageException {
		return deserializeLists(loadRawLists(BACKWARD_INDEX_KEY_PREFIX, valueSerializer.serializeAll(values)),
				keySerializer);
	}

	/** Returns all keys that have at least one value in common with one of the given keys (including these). */
	public Set<K> getKeysThatShareValuesWith(List<K> keys) throws StorageException {
		Set<ByteBuffer> values = new LinkedHashSet<>();
		for (List<byte[]> valueList : loadRawLists(FORWARD_INDEX_KEY_PREFIX, keySerializer.serializeAll(keys))) {
			if (valueList != null) {
				valueList.forEach(value -> values.add(ByteBuffer.wrap(value)));
			}
		}
		Set<K> result = new LinkedHashSet<>();
		for (List<byte[]> keyList : loadRawLists(BACKWARD_INDEX_KEY_PREFIX, unwrap(values))) {
			if (keyList != null) {
				result.addAll(keySerializer.deserializeAll(keyList));
			}
		}
		return result;
	}

	/** Returns all forward entries, from each key to its values. */
	public Map<K, ArrayList<V>> getAllForwardEntries() throws StorageException {
		return getAllEntries(FORWARD_INDEX_KEY_PREFIX, keySerializer, valueSerializer);
	}

	/** Returns all backward entries, from each value to the keys having it. */
	public Map<V, ArrayList<K>> getAllBackwardEntries() throws StorageException {
		return getAllEntries(BACKWARD_INDEX_KEY_PREFIX, valueSerializer, keySerializer);
	}

	/**
	 * Returns the forward entries whose serialized key starts with one of the prefixes, prefix by prefix, with the
	 * store key of each entry (i.e. starting with {@link #FORWARD_INDEX_KEY_PREFIX}).
	 */
	protected PairList<byte[], ArrayList<V>> getForwardStoreEntriesWithPrefixes(List<byte[]> keyPrefixes)
			throws StorageException {
		PairList<byte[], ArrayList<V>> result = new PairList<>();
		for (byte[] keyPrefix : keyPrefixes) {
			PairList<byte[], byte[]> entries = store
					.getEntriesStartingWith(ByteArrayUtils.concat(FORWARD_INDEX_KEY_PREFIX, keyPrefix));
			for (int i = 0; i < entries.size(); i++) {
				result.add(entries.getFirst(i), deserializeList(entries.getSecond(i), valueSerializer));
			}
		}
		return result;
	}

	/**
	 * Replaces the values of the updated keys and removes the keys to delete (a key in both is updated), keeping the
	 * backward entries consistent. Returns the values that no key has any more.
	 */
	public List<V> updateValues(Map<K, ? extends List<V>> updatedValues, Collection<K> keysToDelete)
			throws StorageException {
		Map<ByteBuffer, List<byte[]>> rawUpdatedValues = new LinkedHashMap<>();
		for (Map.Entry<K, ? extends List<V>> entry : updatedValues.entrySet()) {
			rawUpdatedValues.put(ByteBuffer.wrap(keySerializer.serialize(entry.getKey())),
					valueSerializer.serializeAll(entry.getValue()));
		}
		return updateRawValues(rawUpdatedValues, keySerializer.serializeAll(keysToDelete));
	}

	/**
	 * Removes all keys whose serialized form starts with one of the prefixes, keeping the backward entries consistent.
	 * Returns the values that no key has any more.
	 */
	public List<V> deleteForwardKeysWithPrefixes(List<byte[]> keyPrefixes) throws StorageException {
		List<byte[]> keysToDelete = new ArrayList<>();
		for (byte[] keyPrefix : keyPrefixes) {
			PairList<byte[], byte[]> entries = store
					.getEntriesStartingWith(ByteArrayUtils.concat(FORWARD_INDEX_KEY_PREFIX, keyPrefix));
			for (byte[] storeKey : entries.getFirstList()) {
				keysToDelete.add(Arrays.copyOfRange(storeKey, FORWARD_INDEX_KEY_PREFIX.length, storeKey.length));
			}
		}
		return updateRawValues(Map.of(), keysToDelete);
	}

	/** Updates and deletes the serialized keys; see {@link #updateValues(Map, Collection)}. */
	private List<V> updateRawValues(Map<ByteBuffer, List<byte[]>> updatedValues, List<byte[]> keysToDelete)
			throws StorageException {
		Set<ByteBuffer> changedKeys = new LinkedHashSet<>(updatedValues.keySet());
		keysToDelete.forEach(key -> changedKeys.add(ByteBuffer.wrap(key)));
		List<byte[]> changedKeyList = unwrap(changedKeys);
		List<@Nullable List<byte[]>> oldValueLists = loadRawLists(FORWARD_INDEX_KEY_PREFIX, changedKeyList);

		Map<ByteBuffer, Set<ByteBuffer>> removedKeysByValue = new LinkedHashMap<>();
		Map<ByteBuffer, Set<ByteBuffer>> addedKeysByValue = new LinkedHashMap<>();
		PairList<byte[], byte[]> forwardPuts = new PairList<>();
		List<byte[]> forwardRemovals = new ArrayList<>();
		for (int i = 0; i < changedKeyList.size(); i++) {
			ByteBuffer key = ByteBuffer.wrap(changedKeyList.get(i));
			List<byte[]> newValues = updatedValues.get(key);
			Set<ByteBuffer> oldValueSet = wrapAll(oldValueLists.get(i));
			Set<ByteBuffer> newValueSet = wrapAll(newValues);
			for (ByteBuffer value : oldValueSet) {
				if (!newValueSet.contains(value)) {
					removedKeysByValue.computeIfAbsent(value, v -> new LinkedHashSet<>()).add(key);
				}
			}
			for (ByteBuffer value : newValueSet) {
				if (!oldValueSet.contains(value)) {
					addedKeysByValue.computeIfAbsent(value, v -> new LinkedHashSet<>()).add(key);
				}
			}
			byte[] storeKey = ByteArrayUtils.concat(FORWARD_INDEX_KEY_PREFIX, changedKeyList.get(i));
			if (newValues == null) {
				forwardRemovals.add(storeKey);
			} else {
				forwardPuts.add(storeKey, RAW_LIST_SERIALIZER.serialize(newValues));
			}
		}

		Set<ByteBuffer> changedValues = new LinkedHashSet<>(removedKeysByValue.keySet());
		changedValues.addAll(addedKeysByValue.keySet());
		List<byte[]> changedValueList = unwrap(changedValues);
		List<@Nullable List<byte[]>> oldKeyLists = loadRawLists(BACKWARD_INDEX_KEY_PREFIX, changedValueList);
		PairList<byte[], byte[]> backwardPuts = new PairList<>();
		List<byte[]> backwardRemovals = new ArrayList<>();
		List<byte[]> orphanedValues = new ArrayList<>();
		for (int i = 0; i < changedValueList.size(); i++) {
			ByteBuffer value = ByteBuffer.wrap(changedValueList.get(i));
			Set<ByteBuffer> keys = wrapAll(oldKeyLists.get(i));
			keys.removeAll(removedKeysByValue.getOrDefault(value, Set.of()));
			keys.addAll(addedKeysByValue.getOrDefault(value, Set.of()));
			byte[] storeKey = ByteArrayUtils.concat(BACKWARD_INDEX_KEY_PREFIX, changedValueList.get(i));
			if (keys.isEmpty()) {
				backwardRemovals.add(storeKey);
				orphanedValues.add(changedValueList.get(i));
			} else {
				backwardPuts.add(storeKey, RAW_LIST_SERIALIZER.serialize(unwrap(keys)));
			}
		}

		store.remove(forwardRemovals);
		store.remove(backwardRemovals);
		forwardPuts.addAll(backwardPuts);
		store.put(forwardPuts);
		return valueSerializer.deserializeAll(orphanedValues);
	}

	/** Returns all entries under the prefix, keyed by the deserialized key after the prefix. */
	private <A, B> Map<A, ArrayList<B>> getAllEntries(byte[] prefix, ISerializer<A, byte[]> entryKeySerializer,
			ISerializer<B, byte[]> elementSerializer) throws StorageException {
		PairList<byte[], byte[]> entries = store.getEntriesStartingWith(prefix);
		Map<A, ArrayList<B>> result = new LinkedHashMap<>();
		for (int i = 0; i < entries.size(); i++) {
			byte[] storeKey = entries.getFirst(i);
			result.put(entryKeySerializer.deserialize(Arrays.copyOfRange(storeKey, prefix.length, storeKey.length)),
					deserializeList(entries.getSecond(i), elementSerializer));
		}
		return result;
	}

	/** Loads the lists stored under the prefix and each of the serialized keys, <code>null</code> if missing. */
	private List<@Nullable List<byte[]>> loadRawLists(byte[] prefix, List<byte[]> serializedKeys)
			throws StorageException {
		List<byte[]> storeKeys = new ArrayList<>(serializedKeys.size());
		for (byte[] serializedKey : serializedKeys) {
			storeKeys.add(ByteArrayUtils.concat(prefix, serializedKey));
		}
		List<@Nullable List<byte[]>> result = new ArrayList<>(storeKeys.size());
		for (byte[] value : store.get(storeKeys)) {
			result.add(value == null ? null : RAW_LIST_SERIALIZER.deserialize(value));
		}
		return result;
	}

	private static <T> List<@Nullable ArrayList<T>> deserializeLists(List<@Nullable List<byte[]>> rawLists,
			ISerializer<T, byte[]> serializer) throws StorageException {
		List<@Nullable ArrayList<T>> result = new ArrayList<>(rawLists.size());
		for (List<byte[]> rawList : rawLists) {
			result.add(rawList == null ? null : new ArrayList<>(serializer.deserializeAll(rawList)));
		}
		return result;
	}

	private static <T> ArrayList<T> deserializeList(byte[] value, ISerializer<T, byte[]> serializer)
			throws StorageException {
		return new ArrayList<>(serializer.deserializeAll(RAW_LIST_SERIALIZER.deserialize(value)));
	}

	private static Set<ByteBuffer> wrapAll(@Nullable List<byte[]> arrays) {
		Set<ByteBuffer> result = new LinkedHashSet<>();
		if (arrays != null) {
			arrays.forEach(array -> result.add(ByteBuffer.wrap(array)));
		}
		return result;
	}

	private static List<byte[]> unwrap(Collection<ByteBuffer> buffers) {
		List<byte[]> result = new ArrayList<>(buffers.size());
		buffers.forEach(buffer -> result.add(buffer.array()));
		return result;
	}
}
