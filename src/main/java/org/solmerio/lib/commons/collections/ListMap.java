package org.solmerio.lib.commons.collections;

import java.io.Serial;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Map from keys to lists of values.
 *
 * @param <K>
 *            the key type.
 * @param <V>
 *            the value type.
 */
public class ListMap<K, V> extends CollectionMap<K, V, List<V>> {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ListMap() {
		super(new HashMap<>());
	}

	/** Copy constructor (the lists are copied as well). */
	public ListMap(CollectionMap<K, ? extends V, ?> other) {
		this();
		addAll(other);
	}

	/** Returns a new empty list map. */
	public static <K, V> ListMap<K, V> emptyMap() {
		return new ListMap<>();
	}

	/** Returns a new list map with the given values for the key. */
	public static <K, V> ListMap<K, V> of(K key, Collection<? extends V> values) {
		ListMap<K, V> result = new ListMap<>();
		result.addAll(key, values);
		return result;
	}

	/**
	 * Returns a new list map from alternating keys and values, e.g. [a, 1, a, 2, b, 3] gives a=[1, 2], b=[3].
	 */
	@SafeVarargs
	public static <T> ListMap<T, T> of(T... keysAndValues) {
		if (keysAndValues.length % 2 != 0) {
			throw new IllegalArgumentException("Expected an even number of keys and values.");
		}
		ListMap<T, T> result = new ListMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			result.add(keysAndValues[i], keysAndValues[i + 1]);
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	protected List<V> createNewCollection() {
		return new ArrayList<>();
	}

	/** Returns the list of the key, or an empty (unmodifiable) list if there is none. */
	public List<V> getCollectionOrEmpty(K key) {
		return getCollectionOrElse(key, CollectionUtils.emptyList());
	}

	/** Returns a new list with the values of all keys. */
	public List<V> getValues() {
		List<V> result = new ArrayList<>();
		getCollections().forEach(result::addAll);
		return result;
	}

	/** Removes the values that match the predicate from all lists. */
	public void removeIf(Predicate<? super V> predicate) {
		getCollections().forEach(list -> list.removeIf(predicate));
	}

	/** Returns a new map from the keys to arrays of their values. */
	public Map<K, V[]> collectionsToArrays(Class<V> type) {
		Map<K, V[]> result = new HashMap<>();
		for (Map.Entry<K, List<V>> entry : this) {
			result.put(entry.getKey(), CollectionUtils.toArray(entry.getValue(), type));
		}
		return result;
	}
}
