package org.solmerio.lib.commons.collections;

import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serial;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

/**
 * Base class of maps from keys to collections of values, such as {@link ListMap} and {@link SetMap}. The collection
 * of a key is created when the first value is added for it. Iterating returns the entries of key and collection.
 *
 * @param <K>
 *            the key type.
 * @param <V>
 *            the value type.
 * @param <C>
 *            the collection type.
 */
public abstract class CollectionMap<K, V, C extends Collection<V>>
		implements Iterable<Map.Entry<K, C>>, Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The collection per key. */
	private final Map<K, C> map;

	/** Constructor using the given (empty) map. */
	protected CollectionMap(Map<K, C> map) {
		this.map = map;
	}

	/** Creates a new empty collection for a key. */
	protected abstract C createNewCollection();

	/** Adds the value to the collection of the key. Returns whether the collection changed. */
	public boolean add(K key, V value) {
		return getOrCreateCollection(key).add(value);
	}

	/** Adds the values to the collection of the key (which is created even if there are no values). */
	public void addAll(K key, Collection<? extends V> values) {
		getOrCreateCollection(key).addAll(values);
	}

	/** Adds all values of the other map. */
	public void addAll(CollectionMap<K, ? extends V, ?> other) {
		for (Map.Entry<K, ? extends Collection<? extends V>> entry : other.map.entrySet()) {
			addAll(entry.getKey(), entry.getValue());
		}
	}

	/** Returns the collection of the key, creating it if needed. */
	private C getOrCreateCollection(K key) {
		return map.computeIfAbsent(key, k -> createNewCollection());
	}

	/** Returns the (modifiable) collection of the key or null if there is none. */
	public @Nullable C getCollection(K key) {
		return map.get(key);
	}

	/** Returns the (modifiable) collection of the key or the given default if there is none. */
	public C getCollectionOrElse(K key, C defaultCollection) {
		return map.getOrDefault(key, defaultCollection);
	}

	/** Returns whether there is a collection for the key. */
	public boolean containsCollection(K key) {
		return map.containsKey(key);
	}

	/** Returns whether the collection of the key contains the value. */
	public boolean contains(K key, V value) {
		C collection = map.get(key);
		return collection != null && collection.contains(value);
	}

	/** Removes the value from the collection of the key. Returns whether it was contained. */
	public boolean remove(K key, V value) {
		C collection = map.get(key);
		return collection != null && collection.remove(value);
	}

	/** Removes the collection of the key and returns it (or null if there was none). */
	public @Nullable C removeCollection(K key) {
		return map.remove(key);
	}

	/** Returns the keys. */
	public UnmodifiableSet<K> getKeys() {
		return CollectionUtils.asUnmodifiable(map.keySet());
	}

	/** Returns the entries of key and (modifiable) collection. */
	public UnmodifiableSet<Map.Entry<K, C>> entrySet() {
		return CollectionUtils.asUnmodifiable(map).entrySet();
	}

	/** Returns an unmodifiable view of the underlying map (which is also the JSON representation). */
	@JsonValue
	public UnmodifiableMap<K, C> getRaw() {
		return CollectionUtils.asUnmodifiable(map);
	}

	/** Returns a stream of all pairs of key and value. */
	public Stream<Pair<K, V>> stream() {
		return map.entrySet().stream()
				.flatMap(entry -> entry.getValue().stream().map(value -> new Pair<>(entry.getKey(), value)));
	}

	/** {@inheritDoc} */
	@Override
	public Iterator<Map.Entry<K, C>> iterator() {
		return entrySet().iterator();
	}

	/** Returns the number of keys. */
	public int size() {
		return map.size();
	}

	/** Returns the number of values in all collections. */
	public int getValueCount() {
		int count = 0;
		for (C collection : map.values()) {
			count += collection.size();
		}
		return count;
	}

	/** Returns whether there are no keys. */
	public boolean isEmpty() {
		return map.isEmpty();
	}

	/** Removes all keys and collections. */
	public void clear() {
		map.clear();
	}

	/** Returns the underlying map's collections (for subclasses). */
	protected Collection<C> getCollections() {
		return map.values();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof CollectionMap<?, ?, ?> other && getClass() == other.getClass() && map.equals(other.map);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return map.hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return map.toString();
	}
}
