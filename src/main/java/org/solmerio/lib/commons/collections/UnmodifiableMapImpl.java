package org.solmerio.lib.commons.collections;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.common.collect.ForwardingMap;

import java.io.Serial;
import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * Read-only view of a {@link Map}. Modifying methods throw an {@link UnsupportedOperationException}.
 *
 * @param <K>
 *            the key type.
 * @param <V>
 *            the value type.
 */
public class UnmodifiableMapImpl<K, V> extends ForwardingMap<K, V> implements UnmodifiableMap<K, V>, Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The wrapped map. */
	private final Map<K, V> map;

	/** Constructor. */
	@SuppressWarnings("unchecked")
	@JsonCreator(mode = JsonCreator.Mode.DELEGATING)
	public UnmodifiableMapImpl(Map<? extends K, ? extends V> map) {
		this.map = (Map<K, V>) map;
	}

	/** {@inheritDoc} */
	@Override
	protected Map<K, V> delegate() {
		return map;
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableSet<K> keySet() {
		return new UnmodifiableSetImpl<>(map.keySet());
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableCollection<V> values() {
		return new UnmodifiableCollectionImpl<>(map.values());
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableSet<Entry<K, V>> entrySet() {
		return new UnmodifiableSetImpl<>(Collections.unmodifiableMap(map).entrySet());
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
}
