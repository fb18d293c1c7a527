package org.solmerio.engine.persistence.index.schema;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.cache.StorageCacheBase;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Cache of the {@link IndexSchema} of one storage system, so the schema is read from the meta store only once until
 * the cache is invalidated.
 */
public class IndexSchemaCache extends StorageCacheBase {

	/**
	 * Cache access that does not cache: every load reads the schema from the storage system. For storage systems
	 * opened outside the cache providers, e.g. raw partitions.
	 */
	public static final SynchronizedCacheAccess<IndexSchemaCache> UNCACHED_ACCESS = new SynchronizedCacheAccess<>(
			new IndexSchemaCache(false), "uncached-index-schema", new LocalMessageBroker());

	/** Whether a loaded schema is kept. */
	private final boolean caching;

	/** The cached schema or <code>null</code> if it has not been read yet. */
	private @Nullable IndexSchema schema;

	/** Constructor used by the cache providers: a caching instance. */
	private IndexSchemaCache() {
		this(true);
	}

	private IndexSchemaCache(boolean caching) {
		this.caching = caching;
	}

	/** Returns the cached schema, reading it from the storage system if there is none. */
	public synchronized IndexSchema getOrLoadSchema(IStorageSystem storageSystem) throws StorageException {
		IndexSchema result = schema;
		if (result == null) {
			result = IndexSchema.loadUncached(storageSystem);
			if (caching) {
				schema = result;
			}
		}
		return result;
	}

	/** Drops the cached schema. */
	@Override
	public synchronized void invalidateThreadSafe() {
		schema = null;
	}
}
