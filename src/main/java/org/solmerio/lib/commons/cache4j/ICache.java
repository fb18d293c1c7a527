package org.solmerio.lib.commons.cache4j;

/**
 * A cache that obtains values for keys, creating (and storing) them when not cached yet. Creating a value may throw
 * the checked exception {@code E}.
 */
public interface ICache<K, V, E extends Exception> {

	/** Returns the cached value for the given key, creating it if it is not cached yet. */
	V obtain(K key) throws E;
}
