package org.solmerio.lib.commons.cache4j;

import org.solmerio.lib.commons.cache4j.backend.ICacheBackend;
import org.solmerio.lib.commons.factory.IParameterizedFactory;

/**
 * A cache with separate values for each thread: the value for a key is created once per thread and only returned to
 * that thread. This allows caching objects that must not be shared between threads.
 */
public class ThreadLocalCache<K, V, E extends Exception> implements ICache<K, V, E> {

	/** The cache of the current thread. */
	private final ThreadLocal<BasicCache<K, V, E>> threadCaches;

	/**
	 * Constructor.
	 *
	 * @param backend
	 *            determines the caching strategy; each thread gets an empty backend of the same kind.
	 */
	public ThreadLocalCache(String name, IParameterizedFactory<V, K, E> factory, ICacheBackend<K, V> backend) {
		threadCaches = ThreadLocal.withInitial(() -> new BasicCache<>(name, factory, backend.createEmptyBackend()));
	}

	@Override
	public V obtain(K key) throws E {
		return threadCaches.get().obtain(key);
	}
}
