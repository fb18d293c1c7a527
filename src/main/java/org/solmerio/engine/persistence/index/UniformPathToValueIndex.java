package org.solmerio.engine.persistence.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Index mapping {@link UniformPath}s to values of type <code>V</code>, with the paths stored by a
 * {@link UniformPathSerializer} as store keys.
 */
public class UniformPathToValueIndex<V> {

	/** The underlying store. */
	private final IStore store;

	/** Converts the paths to store keys and back. */
	private final ISerializer<UniformPath, byte[]> keySerializer;

	/** Converts the values to store values and back. */
	private final ISerializer<V, byte[]> valueSerializer;

	private UniformPathToValueIndex(IStore store, ISerializer<UniformPath, byte[]> keySerializer,
			ISerializer<V, byte[]> valueSerializer) {
		this.store = store;
		this.keySerializer = keySerializer;
		this.valueSerializer = valueSerializer;
	}

	/** Creates the index with the given serializers. */
	public static <V> UniformPathToValueIndex<V> of(IStore store, UniformPathSerializer keySerializer,
			ISerializer<V, byte[]> valueSerializer) {
		return new UniformPathToValueIndex<>(store, keySerializer, valueSerializer);
	}

	/** Returns the value of the path, if any. */
	public Optional<V> getValue(UniformPath uniformPath) throws StorageException {
		byte[] value = store.get(keySerializer.serialize(uniformPath));
		if (value == null) {
			return Optional.empty();
		}
		return Optional.of(valueSerializer.deserialize(value));
	}

	/** Returns the values of those of the paths that have one, by path in the order of the paths. */
	public Map<UniformPath, V> getExistingValues(Collection<UniformPath> uniformPaths) throws StorageException {
		List<UniformPath> paths = new ArrayList<>(uniformPaths);
		List<byte @Nullable []> values = store.get(keySerializer.serializeAll(paths));
		Map<UniformPath, V> result = new LinkedHashMap<>();
		for (int i = 0; i < paths.size(); i++) {
			byte[] value = values.get(i);
			if (value != null) {
				result.put(paths.get(i), valueSerializer.deserialize(value));
			}
		}
		return result;
	}

	/** Returns all entries, by path in store order. */
	public Map<UniformPath, V> getAllEntries() throws StorageException {
		PairList<byte[], byte[]> entries = new ConvenientStore(store).getEntriesStartingWith(ByteArrayUtils.EMPTY_ARRAY);
		List<UniformPath> paths = keySerializer.deserializeAll(entries.getFirstList());
		Map<UniformPath, V> result = new LinkedHashMap<>();
		for (int i = 0; i < paths.size(); i++) {
			result.put(paths.get(i), valueSerializer.deserialize(entries.getSecond(i)));
		}
		return result;
	}

	/** Stores the values of the paths. */
	public void setValues(PairList<UniformPath, V> uniformPathsAndValues) throws StorageException {
		List<byte[]> keys = keySerializer.serializeAll(uniformPathsAndValues.getFirstList());
		PairList<byte[], byte[]> entries = new PairList<>(keys.size());
		for (int i = 0; i < keys.size(); i++) {
			entries.add(keys.get(i), valueSerializer.serialize(uniformPathsAndValues.getSecond(i)));
		}
		store.put(entries);
	}

	/** Removes the values of the paths. */
	public void removeValues(Collection<UniformPath> uniformPaths) throws StorageException {
		store.remove(keySerializer.serializeAll(uniformPaths));
	}
}
