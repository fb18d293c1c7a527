package org.solmerio.engine.persistence.index.keyed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Keyed object index on a branched store, which keeps the history of the entries itself: each object is stored once
 * under {@link #OBJECT_PREFIX} and its id, and removed objects are deleted. The column entries still carry
 * timestamps, so queries see the values over time.
 */
public abstract class BranchedKeyedObjectIndexBase<T> extends KeyedObjectIndexBase<T> {

	/** Constructor. */
	protected BranchedKeyedObjectIndexBase(IStore store, IKeyedObjectDescriber<T> describer) {
		super(store, describer);
	}

	/** Stores the objects at the given timestamp. */
	public void store(long timestamp, Collection<T> objects) throws StorageException {
		PairList<Long, T> timestampedObjects = new PairList<>(objects.size());
		for (T object : objects) {
			timestampedObjects.add(timestamp, object);
		}
		storeObjects(timestampedObjects);
	}

	/** {@inheritDoc} */
	@Override
	public @Nullable T getById(String id) throws StorageException {
		return getObject(id, Long.MAX_VALUE);
	}

	/** Returns the objects with the given ids in their order, <code>null</code> for ids without object. */
	public List<@Nullable T> getByIds(List<String> ids) throws StorageException {
		List<byte[]> keys = new ArrayList<>(ids.size());
		for (String id : ids) {
			keys.add(createObjectKey(id));
		}
		List<@Nullable T> objects = new ArrayList<>(ids.size());
		for (byte[] value : store.get(keys)) {
			objects.add(value == null ? null : getDescriber().deserialize(value));
		}
		return objects;
	}

	/** Returns all objects. */
	public List<T> getAllObjects() throws StorageException {
		return mapAllObjects(Pair::getSecond);
	}

	/** Applies the function to each pair of id and object and returns the results. */
	public <R> List<R> mapAllObjects(Function<Pair<String, T>, R> function) throws StorageException {
		List<R> results = new ArrayList<>();
		for (Pair<byte[], byte[]> entry : scanEntries(OBJECT_PREFIX)) {
			results.add(function.apply(new Pair<>(extractId(entry.getFirst()),
					getDescriber().deserialize(entry.getSecond()))));
		}
		return results;
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getAllIds() throws StorageException {
		Set<String> ids = new HashSet<>();
		for (Pair<byte[], byte[]> entry : scanEntries(OBJECT_PREFIX)) {
			ids.add(extractId(entry.getFirst()));
		}
		return ids;
	}

	/** {@inheritDoc} The store's own history decides the version, so the timestamp is not needed. */
	@Override
	protected @Nullable T getObject(String id, long timestamp) throws StorageException {
		byte[] value = store.get(createObjectKey(id));
		if (value == null) {
			return null;
		}
		return getDescriber().deserialize(value);
	}

	/** {@inheritDoc} */
	@Override
	protected void addObjectEntries(UpdateHelper updateHelper, String id, long timestamp, T object)
			throws StorageException {
		updateHelper.addEntry(createObjectKey(id), getDescriber().serialize(object));
	}

	/** {@inheritDoc} */
	@Override
	protected void removeObjects(UpdateHelper updateHelper, List<String> ids, long timestamp)
			throws StorageException {
		List<byte[]> keys = new ArrayList<>(ids.size());
		for (String id : ids) {
			keys.add(createObjectKey(id));
		}
		store.remove(keys);
	}

	private String extractId(byte[] key) throws StorageException {
		return convertBytesToId(ByteArrayUtils.removePrefix(OBJECT_PREFIX, key));
	}

	private byte[] createObjectKey(String id) throws StorageException {
		return ByteArrayUtils.concat(OBJECT_PREFIX, convertIdToBytes(id));
	}
}
