package org.solmerio.engine.persistence.cache;

/**
 * Base class for caches of data read from a storage system. A cache is created once per storage system by
 * {@link StorageCacheProvider.StorageSystemCacheProvider#getCacheAccess(Class)} through its no-argument constructor and
 * is only used through a {@link SynchronizedCacheAccess}, which invalidates it on all nodes when the underlying data
 * changes.
 */
public abstract class StorageCacheBase {

	/**
	 * Drops all cached data, so it is loaded again on the next access. May be called from any thread, also while
	 * another thread reads the cache.
	 */
	public abstract void invalidateThreadSafe();
}
