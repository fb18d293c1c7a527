package org.solmerio.lib.commons.collections;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.common.collect.ForwardingSortedMap;

import java.io.Serial;
import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;
import java.util.function.BiFunction;

/**
 * Read-only view of a {@link SortedMap}. Modifying methods throw an {@link UnsupportedOperationException}.
 *
 * @param <K>
 *            the key type.
 * @param <V>
 *            the value type.
 */
public class UnmodifiableSortedMapImpl<K, V> extends ForwardingSortedMap<K, V> implements UnmodifiableSortedMap<K, V>, Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The wrapped map. */
	private final SortedMap<K, V> sortedMap;

	/** Constructor. */
	@SuppressWarnings("unchecked")
	@JsonCreator(mode = JsonCreator.Mode.DELEGATING)
	public UnmodifiableSortedMapImpl(SortedMap<K, ? extends V> sortedMap) {
		this.sortedMap = (SortedMap<K, V>) sortedMap;
	}

	/** {@inheritDoc} */
	@Override
	protected SortedMap<K, V> delegate() {
		return sortedMap;
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableSet<K> keySet() {
		return new UnmodifiableSetImpl<>(sortedMap.keySet());
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableCollection<V> values() {
		return new UnmodifiableCollectionImpl<>(sortedMap.values());
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableSet<Entry<K, V>> entrySet() {
		return new UnmodifiableSetImpl<>(Collections.unmodifiableSortedMap(sortedMap).entrySet());
	}

	/** Throws an {@link UnsupportedOperationException}. */
	@Override
	public V put(K key, V value) {
		throw new UnsupportedOperationException();
	}

	/** Throws an {@link UnsupportedOperationException}. */
	@Override
	public void putAll(Map<? extends K, ? extends V> other) {
		throw new UnsupportedOperationException();
	}

	/** Throws an {@link UnsupportedOperationException}. */
	@Override
	public V remove(Object key) {
		throw new UnsupportedOperationException();
	}

	/** Throws an {@link UnsupportedOperationException}. */
	@Override
	public void replaceAll(BiFunction<? super K, ? super V, ? extends V> function) {
		throw new UnsupportedOperationException();
	}

	/** Throws an {@link UnsupportedOperationException}. */
	@Override
	public void clear() {
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableSortedMap<K, V> subMap(K fromKey, K toKey) {
		return new UnmodifiableSortedMapImpl<>(sortedMap.subMap(fromKey, toKey));
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableSortedMap<K, V> headMap(K toKey) {
		return new UnmodifiableSortedMapImpl<>(sortedMap.headMap(toKey));
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableSortedMap<K, V> tailMap(K fromKey) {
		return new UnmodifiableSortedMapImpl<>(sortedMap.tailMap(fromKey));
	}
}
