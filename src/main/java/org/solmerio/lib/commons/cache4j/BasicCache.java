package org.solmerio.lib.commons.cache4j;

import org.solmerio.lib.commons.cache4j.backend.ICacheBackend;
import org.solmerio.lib.commons.factory.IParameterizedFactory;

/**
 * A thread-safe cache creating missing values with a factory and storing them in a backend (see
 * {@link org.solmerio.lib.commons.cache4j.backend.ECachingStrategy}). Values created as {@code null} are cached as
 * well. The factory is called outside of any lock, so two threads asking for the same missing key at the same time
 * may both create a value; the first one stored is kept and returned to both.
 */
public class BasicCache<K, V, E extends Exception> implements ICache<K, V, E> {

	/** The name of this cache. */
	private final String name;

	/** Creates the values for missing keys. */
	private final IParameterizedFactory<V, K, E> factory;

	/** Stores the values; also used as lock. */
	private final ICacheBackend<K, V> backend;

	/** Constructor. */
	public BasicCache(String name, IParameterizedFactory<V, K, E> factory, ICacheBackend<K, V> backend) {
		this.name = name;
		this.factory = factory;
		this.backend = backend;
	}

	@Override
	public V obtain(K key) throws E {
		synchronized (backend) {
			if (backend.containsKey(key)) {
				return backend.retrieve(key);
			}
		}
		V value = factory.create(key);
		synchronized (backend) {
			if (backend.containsKey(key)) {
				// another thread was faster
				return backend.retrieve(key);
			}
			backend.store(key, value);
		}
		return value;
	}

	/** Returns the name of this cache. */
	@Override
	public String toString() {
		return name;
	}
}
