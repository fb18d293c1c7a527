package org.solmerio.engine.persistence.index.schema;

import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The storage system of the global indexes, opened with the schema saved in it.
 */
public class GlobalStorageSystem extends SchemaAwareStorageSystem {

	/** Constructor reading the schema from the storage system. */
	public GlobalStorageSystem(IStorageSystem storageSystem,
			StorageCacheProvider.StorageSystemCacheProvider storageSystemCacheProvider) throws StorageException {
		super(storageSystem, storageSystemCacheProvider);
	}
}
