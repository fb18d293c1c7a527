package org.solmerio.lib.commons.collections;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.SortedMap;

/**
 * A sorted map that cannot be changed through this interface: all modifying methods throw an
 * {@link UnsupportedOperationException}. It may still be a view of a map that is changed elsewhere.
 *
 * @param <K>
 *            the key type.
 * @param <V>
 *            the value type.
 */
@JsonDeserialize(as = UnmodifiableSortedMapImpl.class)
public interface UnmodifiableSortedMap<K, V> extends UnmodifiableMap<K, V>, SortedMap<K, V> {

	/** {@inheritDoc} */
	@Override
	UnmodifiableSortedMap<K, V> subMap(K fromKey, K toKey);

	/** {@inheritDoc} */
	@Override
	UnmodifiableSortedMap<K, V> headMap(K toKey);

	/** {@inheritDoc} */
	@Override
	UnmodifiableSortedMap<K, V> tailMap(K fromKey);
}
