package org.solmerio.engine.persistence.index.keyed;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.KeyValueCollectingCallback;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class of the keyed object indexes. Besides the objects themselves (whose layout the subclasses define), the
 * index keeps the value history of each key ("column"), the known keys with their types and the known values per
 * key:
 * <ul>
 * <li>column entries: {@link #COLUMN_PREFIX}, {@link #SEPARATOR}, key, 8 byte timestamp, {@link #SEPARATOR}, id;
 * the value is the key's value from that time on, or {@link #REMOVED_VALUE} if the object lost the value then</li>
 * <li>known keys: a key prefix and the key; the value is the name of its {@link EKeyedObjectType}</li>
 * <li>known values: a value prefix, the key, {@link #SEPARATOR} and the value</li>
 * </ul>
 * Timestamps are stored big-endian, so a column's entries are ordered by time.
 */
public abstract class KeyedObjectIndexBase<T> implements IKeyedObjectIndex<T> {

	/** Separates the parts of keys. */
	protected static final byte[] SEPARATOR = { 0 };

	/** Prefix of the object entries. */
	protected static final byte[] OBJECT_PREFIX = { 'o', 0 };

	/** Prefix of the column entries, followed by {@link #SEPARATOR}. */
	protected static final byte[] COLUMN_PREFIX = { 'c' };

	/**
	 * Value marking the removal of an object or of a key's value. It is no valid UTF-8 and no serialized object, so
	 * it cannot be confused with stored values.
	 */
	protected static final byte[] REMOVED_VALUE = { (byte) 0xFF };

	/** Prefix of the known keys. */
	private static final byte[] KEY_PREFIX = { 'k', 0 };

	/** Prefix of the known values. */
	private static final byte[] VALUE_PREFIX = { 'v', 0 };

	/** The store of the index. */
	protected final ConvenientStore store;

	/** Describes the stored objects. */
	private final IKeyedObjectDescriber<T> describer;

	/** Constructor. */
	protected KeyedObjectIndexBase(IStore store, IKeyedObjectDescriber<T> describer) {
		this.store = new ConvenientStore(store);
		this.describer = describer;
	}

	/** {@inheritDoc} */
	@Override
	public IKeyedObjectDescriber<T> getDescriber() {
		return describer;
	}

	/**
	 * Returns the timestamp following the given one, to be used as exclusive end of scans that include the given
	 * timestamp. {@link Long#MAX_VALUE} is kept.
	 */
	protected static long incrementTimestamp(long timestamp) {
		if (timestamp == Long.MAX_VALUE) {
			return timestamp;
		}
		return timestamp + 1;
	}

	/** Returns the bytes the given object id is stored as. Subclasses may store ids in a shorter form. */
	protected byte[] convertIdToBytes(String id) throws StorageException {
		return StringUtils.stringToBytes(id);
	}

	/** Returns the id stored as the given bytes; inverse of {@link #convertIdToBytes(String)}. */
	protected String convertBytesToId(byte[] id) throws StorageException {
		return StringUtils.bytesToString(id);
	}

	/** Returns the key of the column entry of the given key, timestamp and object id. */
	protected byte[] createColumnKey(String key, long timestamp, String id) throws StorageException {
		return ByteArrayUtils.concat(createColumnKeyPrefix(key, timestamp), SEPARATOR, convertIdToBytes(id));
	}

	/** Returns the start of the column entries of the given key and timestamp. */
	private static byte[] createColumnKeyPrefix(String key, long timestamp) {
		return ByteArrayUtils.concat(COLUMN_PREFIX, SEPARATOR, StringUtils.stringToBytes(key),
				ByteArrayUtils.longToByteArray(timestamp));
	}

	/**
	 * Returns the object with the given id that is valid at the given timestamp, or <code>null</code> if there is
	 * none.
	 */
	protected abstract @Nullable T getObject(String id, long timestamp) throws StorageException;

	/** Adds the entries storing the given object with the given id at the given timestamp to the update. */
	protected abstract void addObjectEntries(UpdateHelper updateHelper, String id, long timestamp, T object)
			throws StorageException;

	/** Removes the objects with the given ids at the given timestamp, adding entries to the update where needed. */
	protected abstract void removeObjects(UpdateHelper updateHelper, List<String> ids, long timestamp)
			throws StorageException;

	/**
	 * Returns whether the object with the given id was removed at exactly the given timestamp. A removal takes
	 * priority over storing the object at the same timestamp.
	 */
	protected boolean isRemovedAt(String id, long timestamp) throws StorageException {
		return false;
	}

	/**
	 * Stores the objects at their timestamps. The column entries record the values that changed, were added or were
	 * lost compared to the previous version of each object.
	 */
	protected void storeObjects(PairList<Long, T> timestampedObjects) throws StorageException {
		UpdateHelper updateHelper = new UpdateHelper(this);
		Set<Pair<String, String>> knownValues = new HashSet<>();
		Map<String, T> storedInThisUpdate = new HashMap<>();
		for (int i = 0; i < timestampedObjects.size(); i++) {
			long timestamp = timestampedObjects.getFirst(i);
			T object = timestampedObjects.getSecond(i);
			String id = describer.getId(object);
			if (isRemovedAt(id, timestamp)) {
				continue;
			}
			T previous = storedInThisUpdate.containsKey(id) ? storedInThisUpdate.get(id) : getObject(id, timestamp);
			Map<String, String> oldValues = getValues(previous);
			Map<String, String> newValues = getValues(object);
			for (Map.Entry<String, String> entry : newValues.entrySet()) {
				String key = entry.getKey();
				String oldValue = oldValues.get(key);
				updateHelper.addKey(key);
				knownValues.add(new Pair<>(key, entry.getValue()));
				if (oldValue == null) {
					updateHelper.insertNewKeyValue(id, key, entry.getValue(), timestamp);
				} else if (!oldValue.equals(entry.getValue())) {
					updateHelper.deregisterValue(id, key, oldValue, timestamp);
					updateHelper.insertNewKeyValue(id, key, entry.getValue(), timestamp);
				}
			}
			for (Map.Entry<String, String> entry : oldValues.entrySet()) {
				if (!newValues.containsKey(entry.getKey())) {
					updateHelper.deregisterValue(id, entry.getKey(), entry.getValue(), timestamp);
				}
			}
			storedInThisUpdate.put(id, object);
			addObjectEntries(updateHelper, id, timestamp, object);
		}
		storeMetaInformation(updateHelper.getAllKeys(), knownValues);
		store.put(updateHelper.getKeysValues());
	}

	/**
	 * Removes the objects with the given ids at the given timestamp: all their values are marked as removed from
	 * then on. Ids without object are ignored.
	 */
	public void removeIds(long timestamp, Collection<String> ids) throws StorageException {
		UpdateHelper updateHelper = new UpdateHelper(this);
		List<String> removedIds = new ArrayList<>();
		for (String id : ids) {
			T previous = getObject(id, timestamp);
			if (previous == null) {
				continue;
			}
			for (Map.Entry<String, String> entry : getValues(previous).entrySet()) {
				updateHelper.deregisterValue(id, entry.getKey(), entry.getValue(), timestamp);
			}
			removedIds.add(id);
		}
		removeObjects(updateHelper, removedIds, timestamp);
		store.put(updateHelper.getKeysValues());
	}

	/** Returns the values of the managed keys of the given object; keys without value are left out. */
	private Map<String, String> getValues(@Nullable T object) {
		Map<String, String> values = new LinkedHashMap<>();
		if (object == null) {
			return values;
		}
		List<String> unmanagedKeys = describer.getUnmanagedKeys();
		for (String key : describer.getKeys(object)) {
			if (unmanagedKeys.contains(key)) {
				continue;
			}
			String value = describer.getValueAccessor(key).apply(object);
			if (value != null) {
				values.put(key, value);
			}
		}
		return values;
	}

	/**
	 * Stores the given keys as known columns, with the types the describer gives them now, and the given key/value
	 * pairs as known values.
	 */
	protected void storeMetaInformation(Collection<String> keys, Set<Pair<String, String>> keyValues)
			throws StorageException {
		PairList<byte[], byte[]> entries = new PairList<>();
		for (String key : keys) {
			entries.add(ByteArrayUtils.concat(KEY_PREFIX, StringUtils.stringToBytes(key)),
					StringUtils.stringToBytes(describer.getType(key).name()));
		}
		for (Pair<String, String> keyValue : keyValues) {
			entries.add(ByteArrayUtils.concat(VALUE_PREFIX, StringUtils.stringToBytes(keyValue.getFirst()), SEPARATOR,
					StringUtils.stringToBytes(keyValue.getSecond())), ByteArrayUtils.EMPTY_ARRAY);
		}
		store.put(entries);
	}

	/** {@inheritDoc} */
	@Override
	public PairList<String, EKeyedObjectType> getKnownColumns() throws StorageException {
		PairList<String, EKeyedObjectType> columns = new PairList<>();
		for (Pair<byte[], byte[]> entry : scanEntries(KEY_PREFIX)) {
			columns.add(StringUtils.bytesToString(ByteArrayUtils.removePrefix(KEY_PREFIX, entry.getFirst())),
					EKeyedObjectType.valueOf(StringUtils.bytesToString(entry.getSecond())));
		}
		return columns;
	}

	/** {@inheritDoc} The type stored with the column is returned, else the describer's type. */
	@Override
	public EKeyedObjectType getColumnType(String columnName) throws StorageException {
		byte[] type = store.get(ByteArrayUtils.concat(KEY_PREFIX, StringUtils.stringToBytes(columnName)));
		if (type == null) {
			return describer.getType(columnName);
		}
		return EKeyedObjectType.valueOf(StringUtils.bytesToString(type));
	}

	/** {@inheritDoc} */
	@Override
	public List<String> getKnownValues(String key) throws StorageException {
		byte[] prefix = ByteArrayUtils.concat(VALUE_PREFIX, StringUtils.stringToBytes(key), SEPARATOR);
		List<String> values = new ArrayList<>();
		for (Pair<byte[], byte[]> entry : scanEntries(prefix)) {
			values.add(StringUtils.bytesToString(ByteArrayUtils.removePrefix(prefix, entry.getFirst())));
		}
		return values;
	}

	/** {@inheritDoc} */
	@Override
	public List<TimedShallowObjectState> query(List<String> valueColumns, PairList<String, String> exactValueColumns,
			long timestamp) throws StorageException {
		List<String> columns = new ArrayList<>(valueColumns);
		columns.addAll(exactValueColumns.getFirstList());
		Map<String, TimedShallowObjectState> states = new TreeMap<>();
		for (int i = 0; i < columns.size(); i++) {
			readColumn(columns.get(i), i, columns.size(), timestamp, states);
		}
		for (int i = 0; i < exactValueColumns.size(); i++) {
			int columnIndex = valueColumns.size() + i;
			String exactValue = exactValueColumns.getSecond(i);
			states.values().removeIf(state -> state.getValuesOverTime()[columnIndex] == null || state
					.getValuesOverTime()[columnIndex].values().stream().noneMatch(exactValue::equalsIgnoreCase));
		}
		return new ArrayList<>(states.values());
	}

	/** Inserts the values of the given column up to the given timestamp into the states, creating missing states. */
	private void readColumn(String column, int columnIndex, int columnCount, long timestamp,
			Map<String, TimedShallowObjectState> states) throws StorageException {
		PairList<byte[], byte[]> entries = new PairList<>();
		KeyValueCollectingCallback callback = new KeyValueCollectingCallback(entries);
		store.scan(createColumnKeyPrefix(column, 0), createColumnKeyPrefix(column, incrementTimestamp(timestamp)),
				callback);
		callback.throwCaughtException();
		int timestampOffset = COLUMN_PREFIX.length + SEPARATOR.length + StringUtils.stringToBytes(column).length;
		for (Pair<byte[], byte[]> entry : entries) {
			byte[] key = entry.getFirst();
			long valueTimestamp = ByteArrayUtils.getLongFromByteArray(key, timestampOffset);
			String id = convertBytesToId(Arrays.copyOfRange(key, timestampOffset + 8 + SEPARATOR.length, key.length));
			String value = null;
			if (!Arrays.equals(entry.getSecond(), REMOVED_VALUE)) {
				value = StringUtils.bytesToString(entry.getSecond());
			}
			states.computeIfAbsent(id, newId -> new TimedShallowObjectState(newId, columnCount))
					.insert(columnIndex, valueTimestamp, value);
		}
	}

	/** Returns all entries whose key starts with the given prefix, in key order. */
	protected PairList<byte[], byte[]> scanEntries(byte[] prefix) throws StorageException {
		PairList<byte[], byte[]> entries = new PairList<>();
		KeyValueCollectingCallback callback = new KeyValueCollectingCallback(entries);
		store.scan(prefix, callback);
		callback.throwCaughtException();
		return entries;
	}

	/**
	 * Collects the entries of one update of an index. Later entries for the same key replace earlier ones, so a value
	 * deregistered and inserted at the same timestamp ends up as the inserted value.
	 */
	public static class UpdateHelper {

		/** The index the entries are created for. */
		private final KeyedObjectIndexBase<?> index;

		/** The entries by key, in insertion order. */
		private final Map<ByteBuffer, byte[]> entries = new LinkedHashMap<>();

		/** The keys whose values were touched. */
		private final Set<String> allKeys = new LinkedHashSet<>();

		/** Constructor. */
		public UpdateHelper(KeyedObjectIndexBase<?> index) {
			this.index = index;
		}

		/** Records the given key as touched by the update. */
		public void addKey(String key) {
			allKeys.add(key);
		}

		/** Returns the keys recorded with {@link #addKey(String)}. */
		public Set<String> getAllKeys() {
			return allKeys;
		}

		/** Adds the entry setting the value of the key for the object with the given id at the given timestamp. */
		public void insertNewKeyValue(String id, String key, String value, long timestamp) throws StorageException {
			addEntry(index.createColumnKey(key, timestamp, id), StringUtils.stringToBytes(value));
		}

		/**
		 * Adds the entry marking the given value of the key as no longer set for the object with the given id from the
		 * given timestamp on.
		 */
		public void deregisterValue(String id, String key, String oldValue, long timestamp) throws StorageException {
			addEntry(index.createColumnKey(key, timestamp, id), REMOVED_VALUE);
		}

		/** Adds an entry to the update, replacing an earlier entry of the same key. */
		public void addEntry(byte[] key, byte[] value) {
			entries.put(ByteBuffer.wrap(key), value);
		}

		/** Returns the entries to be put into the store. */
		public PairList<byte[], byte[]> getKeysValues() {
			PairList<byte[], byte[]> result = new PairList<>(entries.size());
			entries.forEach((key, value) -> result.add(key.array(), value));
			return result;
		}
	}
}
