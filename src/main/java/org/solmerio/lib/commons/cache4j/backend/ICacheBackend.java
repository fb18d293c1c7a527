package org.solmerio.lib.commons.cache4j.backend;

import org.jspecify.annotations.Nullable;

/**
 * Storage of a cache. Which entries it keeps (and for how long) depends on the {@link ECachingStrategy} it was created
 * for. Backends are not thread-safe; caches synchronize the access.
 */
public interface ICacheBackend<K, V> {

	/** Returns whether a value (possibly {@code null}) is stored for the given key. */
	boolean containsKey(K key);

	/** Returns the value stored for the given key, or {@code null} if there is none. */
	@Nullable
	V retrieve(K key);

	/** Stores the value for the given key. */
	void store(K key, @Nullable V value);

	/** Creates a new, empty backend following the same strategy and limits as this one. */
	ICacheBackend<K, V> createEmptyBackend();
}
