package org.solmerio.engine.persistence.index.schema;

import org.solmerio.engine.persistence.cache.StorageCacheConfiguration;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The storage system of the indexes of one project, opened with the schema saved in it.
 */
public class ProjectStorageSystem extends SchemaAwareStorageSystem {

	/** The cache configuration of this storage system. */
	protected final StorageCacheConfiguration cacheConfiguration;

	/** Constructor reading the schema from the storage system, without caching. */
	public ProjectStorageSystem(IStorageSystem storageSystem,
			StorageCacheProvider.StorageSystemCacheProvider storageSystemCacheProvider) throws StorageException {
		this(storageSystem, storageSystemCacheProvider, StorageCacheConfiguration.NO_CACHING);
	}

	/** Constructor reading the schema from the storage system. */
	public ProjectStorageSystem(IStorageSystem storageSystem,
			StorageCacheProvider.StorageSystemCacheProvider storageSystemCacheProvider,
			StorageCacheConfiguration cacheConfiguration) throws StorageException {
		super(storageSystem, storageSystemCacheProvider);
		this.cacheConfiguration = cacheConfiguration;
	}

	/**
	 * Returns the id of this storage system, the name under which it is stored (for project storage systems the
	 * internal project id), e.g. for messages.
	 */
	public String getStorageSystemId() {
		return storageSystemCacheProvider.getStorageSystemName();
	}
}
