package org.solmerio.engine.persistence.store.transaction;

import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * Storage system whose stores are {@link TransactionalStore}s over the stores of another storage system: all changes
 * stay in buffers until {@link #commit()} writes them to the other storage system, or {@link #rollback()} discards
 * them. Both invalidate the caches of this storage system, which may hold data of the uncommitted changes or miss the
 * committed ones.
 */
public class TransactionalStorageSystem implements IStorageSystem {

	/** The storage system receiving the changes. */
	private final IStorageSystem storageSystem;

	/** The caches of this storage system. */
	private final StorageCacheProvider.StorageSystemCacheProvider storageSystemCacheProvider;

	/** Creates the buffer stores. */
	private final IFactory<IStore, StorageException> bufferStoreFactory;

	/** The opened stores by name. */
	private final Map<String, TransactionalStore> stores = new LinkedHashMap<>();

	/** Whether the whole storage system counts as removed, so all stores start empty. */
	private boolean cleared;

	/** Constructor. */
	public TransactionalStorageSystem(IStorageSystem storageSystem,
			StorageCacheProvider.StorageSystemCacheProvider storageSystemCacheProvider,
			IFactory<IStore, StorageException> bufferStoreFactory) {
		this.storageSystem = storageSystem;
		this.storageSystemCacheProvider = storageSystemCacheProvider;
		this.bufferStoreFactory = bufferStoreFactory;
	}

	/** Opens the store; the same name always yields the same transactional store. */
	@Override
	public synchronized TransactionalStore openStore(String name) throws StorageException {
		TransactionalStore store = stores.get(name);
		if (store == null) {
			store = new TransactionalStore(storageSystem.openStore(name), bufferStoreFactory);
			if (cleared) {
				store.clear();
			}
			stores.put(name, store);
		}
		return store;
	}

	/** Empties the store; its data is removed from the other storage system on commit. */
	@Override
	public synchronized void removeStore(String storeName) throws StorageException {
		openStore(storeName).clear();
	}

	/** Marks all stores, also those not opened yet, as removed. */
	/* package */ synchronized void clear() throws StorageException {
		cleared = true;
		for (TransactionalStore store : stores.values()) {
			store.clear();
		}
	}

	/** Writes the changes of all stores to the other storage system. */
	public synchronized void commit() throws StorageException {
		commitTo(storageSystem);
	}

	/** Writes the changes of all stores to the given storage system, which stands for the other storage system. */
	/* package */ synchronized void commitTo(IStorageSystem target) throws StorageException {
		for (Map.Entry<String, TransactionalStore> entry : stores.entrySet()) {
			entry.getValue().commitTo(target.openStore(entry.getKey()));
		}
		cleared = false;
		storageSystemCacheProvider.invalidateCaches();
	}

	/** Discards the changes of all stores. */
	public synchronized void rollback() throws StorageException {
		for (TransactionalStore store : stores.values()) {
			store.rollback();
		}
		cleared = false;
		storageSystemCacheProvider.invalidateCaches();
	}
}
