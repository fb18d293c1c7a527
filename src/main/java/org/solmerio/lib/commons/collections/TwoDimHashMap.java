package org.solmerio.lib.commons.collections;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import org.jspecify.annotations.Nullable;

/**
 * A map with two keys per value, stored as a hash map from the first key to hash maps from the second key to the
 * value.
 *
 * @param <K1>
 *            the first key type.
 * @param <K2>
 *            the second key type.
 * @param <V>
 *            the value type.
 */
public class TwoDimHashMap<K1, K2, V> implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The second maps per first key. */
	private final Map<K1, Map<K2, V>> data;

	/** Constructor. */
	public TwoDimHashMap() {
		data = new HashMap<>();
	}

	/** Constructor with the given nested maps. The outer map is copied, the inner maps are used as they are. */
	public TwoDimHashMap(Map<K1, Map<K2, V>> data) {
		this.data = new HashMap<>(data);
	}

	/** Stores the value for both keys and returns the previous value (or null). */
	public @Nullable V putValue(K1 key1, K2 key2, V value) {
		return data.computeIfAbsent(key1, key -> new HashMap<>()).put(key2, value);
	}

	/** Adds all values of the other map. */
	public void putAll(TwoDimHashMap<K1, K2, V> other) {
		other.data.forEach((key1, secondMap) -> data.computeIfAbsent(key1, key -> new HashMap<>()).putAll(secondMap));
	}

	/** Returns the value for both keys, computing and storing it first if absent. */
	public V computeIfAbsent(K1 key1, K2 key2, BiFunction<? super K1, ? super K2, ? extends V> function) {
		return data.computeIfAbsent(key1, key -> new HashMap<>()).computeIfAbsent(key2,
				key -> function.apply(key1, key2));
	}

	/** Returns the value for both keys or null. */
	public @Nullable V getValue(K1 key1, K2 key2) {
		Map<K2, V> secondMap = data.get(key1);
		if (secondMap == null) {
			return null;
		}
		return secondMap.get(key2);
	}

	/** Returns whether there is a value for both keys. */
	public boolean containsKey(K1 key1, K2 key2) {
		Map<K2, V> secondMap = data.get(key1);
		return secondMap != null && secondMap.containsKey(key2);
	}

	/** Returns the first keys. */
	public UnmodifiableSet<K1> getFirstKeys() {
		return CollectionUtils.asUnmodifiable(data.keySet());
	}

	/** Returns the second keys of the first key (empty if there are none). */
	public UnmodifiableSet<K2> getSecondKeys(K1 key1) {
		Map<K2, V> secondMap = data.get(key1);
		if (secondMap == null) {
			return CollectionUtils.emptySet();
		}
		return CollectionUtils.asUnmodifiable(secondMap.keySet());
	}

	/** Returns the map from second keys to values of the first key, or null. */
	public @Nullable UnmodifiableMap<K2, V> getSecondMap(K1 key1) {
		Map<K2, V> secondMap = data.get(key1);
		if (secondMap == null) {
			return null;
		}
		return CollectionUtils.asUnmodifiable(secondMap);
	}

	/** Returns the values of the first key, or null if there are none. */
	public @Nullable UnmodifiableCollection<V> getValuesByFirstKey(K1 key1) {
		Map<K2, V> secondMap = data.get(key1);
		if (secondMap == null) {
			return null;
		}
		return CollectionUtils.asUnmodifiable(secondMap.values());
	}

	/** Returns a new list with all values. */
	public List<V> getValues() {
		List<V> result = new ArrayList<>();
		data.values().forEach(secondMap -> result.addAll(secondMap.values()));
		return result;
	}

	/** Removes all values of the first key and returns whether there were any. */
	public boolean remove(K1 key1) {
		return data.remove(key1) != null;
	}

	/** Removes the value for both keys and returns it (or null). */
	public @Nullable V remove(K1 key1, K2 key2) {
		Map<K2, V> secondMap = data.get(key1);
		if (secondMap == null) {
			return null;
		}
		V value = secondMap.remove(key2);
		if (secondMap.isEmpty()) {
			data.remove(key1);
		}
		return value;
	}

	/** Returns whether there are no values. */
	public boolean isEmpty() {
		return data.isEmpty();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof TwoDimHashMap<?, ?, ?> other && data.equals(other.data);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return data.hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return data.toString();
	}
}
