package org.solmerio.engine.persistence.index.keyed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.KeyValueCollectingCallback;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Keyed object index on a store without history of its own: every version of an object is kept under
 * {@link #OBJECT_PREFIX}, id, {@link #SEPARATOR} and the 8 byte timestamp it was stored at. A removal is a version
 * with the value {@link #REMOVED_VALUE}.
 */
public abstract class UnbranchedKeyedObjectIndexBase<T> extends KeyedObjectIndexBase<T> {

	/** Constructor. */
	protected UnbranchedKeyedObjectIndexBase(IStore store, IKeyedObjectDescriber<T> describer) {
		super(store, describer);
	}

	/** Stores the objects at their timestamps. */
	public void store(PairList<Long, T> timestampedItems) throws StorageException {
		storeObjects(timestampedItems);
	}

	/** {@inheritDoc} */
	@Override
	public @Nullable T getById(String id) throws StorageException {
		return getById(id, Long.MAX_VALUE);
	}

	/** Returns the version of the object with the given id valid at the given timestamp, or <code>null</code>. */
	public @Nullable T getById(String id, long timestamp) throws StorageException {
		return getObject(id, timestamp);
	}

	/** {@inheritDoc} */
	@Override
	protected @Nullable T getObject(String id, long timestamp) throws StorageException {
		byte[] prefix = createObjectKeyPrefix(id);
		PairList<byte[], byte[]> versions = new PairList<>();
		KeyValueCollectingCallback callback = new KeyValueCollectingCallback(versions);
		store.scan(ByteArrayUtils.concat(prefix, ByteArrayUtils.longToByteArray(0)),
				ByteArrayUtils.concat(prefix, ByteArrayUtils.longToByteArray(incrementTimestamp(timestamp))), callback);
		callback.throwCaughtException();
		byte[] newestKey = null;
		byte[] newestValue = null;
		for (Pair<byte[], byte[]> version : versions) {
			if (newestKey == null || Arrays.compareUnsigned(version.getFirst(), newestKey) > 0) {
				newestKey = version.getFirst();
				newestValue = version.getSecond();
			}
		}
		if (newestValue == null || Arrays.equals(newestValue, REMOVED_VALUE)) {
			return null;
		}
		return getDescriber().deserialize(newestValue);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isRemovedAt(String id, long timestamp) throws StorageException {
		return Arrays.equals(store.get(createObjectKey(id, timestamp)), REMOVED_VALUE);
	}

	/** {@inheritDoc} */
	@Override
	protected void addObjectEntries(UpdateHelper updateHelper, String id, long timestamp, T object)
			throws StorageException {
		updateHelper.addEntry(createObjectKey(id, timestamp), getDescriber().serialize(object));
	}

	/** {@inheritDoc} */
	@Override
	protected void removeObjects(UpdateHelper updateHelper, List<String> ids, long timestamp)
			throws StorageException {
		for (String id : ids) {
			updateHelper.addEntry(createObjectKey(id, timestamp), REMOVED_VALUE);
		}
	}

	/** {@inheritDoc} The ids of the objects whose newest version is no removal. */
	@Override
	public Set<String> getAllIds() throws StorageException {
		Map<String, Boolean> existsById = new HashMap<>();
		for (Pair<byte[], byte[]> entry : scanEntries(OBJECT_PREFIX)) {
			// entries of an id come in time order, so the last one decides
			existsById.put(extractId(entry.getFirst()), !Arrays.equals(entry.getSecond(), REMOVED_VALUE));
		}
		Set<String> ids = new HashSet<>();
		existsById.forEach((id, exists) -> {
			if (exists) {
				ids.add(id);
			}
		});
		return ids;
	}

	/** Returns for each id the timestamps of all its stored versions (including removals), in time order. */
	public Map<String, List<Long>> getLookup() throws StorageException {
		Map<String, List<Long>> lookup = new LinkedHashMap<>();
		for (Pair<byte[], byte[]> entry : scanEntries(OBJECT_PREFIX)) {
			byte[] key = entry.getFirst();
			lookup.computeIfAbsent(extractId(key), id -> new ArrayList<>())
					.add(ByteArrayUtils.getLongFromByteArray(key, key.length - 8));
		}
		return lookup;
	}

	/** Returns the id of an object entry's key. */
	private String extractId(byte[] key) throws StorageException {
		return convertBytesToId(Arrays.copyOfRange(key, OBJECT_PREFIX.length, key.length - 8 - SEPARATOR.length));
	}

	private byte[] createObjectKeyPrefix(String id) throws StorageException {
		return ByteArrayUtils.concat(OBJECT_PREFIX, convertIdToBytes(id), SEPARATOR);
	}

	private byte[] createObjectKey(String id, long timestamp) throws StorageException {
		return ByteArrayUtils.concat(createObjectKeyPrefix(id), ByteArrayUtils.longToByteArray(timestamp));
	}
}
