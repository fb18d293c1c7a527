package org.solmerio.engine.persistence.cache;

/**
 * Determines which data of a project storage system is cached when it is opened.
 *
 * @param maximumStoreCacheSize
 *            the maximum number of values cached per store by a read cache, 0 for no read cache.
 * @param cacheHistoryAccessOptions
 *            whether resolved history access options are cached.
 */
public record StorageCacheConfiguration(int maximumStoreCacheSize, boolean cacheHistoryAccessOptions) {

	/** Caches nothing. */
	public static final StorageCacheConfiguration NO_CACHING = new StorageCacheConfiguration(0, false);

	/** Caches store values and resolved history access options. */
	public static final StorageCacheConfiguration FULL_CACHING = new StorageCacheConfiguration(10_000, true);
}
