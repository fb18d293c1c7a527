package org.solmerio.lib.commons.collections;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Map;

/**
 * A map that cannot be changed through this interface: all modifying methods throw an
 * {@link UnsupportedOperationException}, and its key set, values and entry set are unmodifiable as well. It may
 * still be a view of a map that is changed elsewhere.
 *
 * @param <K>
 *            the key type.
 * @param <V>
 *            the value type.
 */
@JsonDeserialize(as = UnmodifiableMapImpl.class)
public interface UnmodifiableMap<K, V> extends Map<K, V> {

	/** Returns an unmodifiable view of the given map. */
	static <K, V> UnmodifiableMap<K, V> of(Map<? extends K, ? extends V> map) {
		return CollectionUtils.asUnmodifiable(map);
	}

	/** {@inheritDoc} */
	@Override
	UnmodifiableSet<K> keySet();

	/** {@inheritDoc} */
	@Override
	UnmodifiableCollection<V> values();

	/** {@inheritDoc} */
	@Override
	UnmodifiableSet<Entry<K, V>> entrySet();
}
