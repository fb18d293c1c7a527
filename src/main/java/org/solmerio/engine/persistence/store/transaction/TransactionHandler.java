package org.solmerio.engine.persistence.store.transaction;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStorageSystemProviderDecorator;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * A transaction over a storage system provider: the provider returned by {@link #decorate(IStorageSystemProvider)}
 * opens {@link TransactionalStorageSystem}s, so all changes, including removed storage systems, reach the decorated
 * provider only on {@link #commit()}. A commit invalidates the given caches, which belong to the decorated provider
 * and do not know the committed changes yet.
 */
public class TransactionHandler implements IStorageSystemProviderDecorator {

	/** The caches of the decorated provider. */
	private final StorageCacheProvider storageCacheProvider;

	/** Creates the buffer stores. */
	private final IFactory<IStore, StorageException> bufferStoreFactory;

	/** The decorated provider; <code>null</code> until {@link #decorate(IStorageSystemProvider)} is called. */
	private IStorageSystemProvider provider;

	/** The storage systems opened in the transaction, by name. */
	private final Map<String, TransactionalStorageSystem> storageSystems = new LinkedHashMap<>();

	/** The names of the storage systems removed in the transaction. */
	private final Set<String> removedStorageSystems = new LinkedHashSet<>();

	/** Constructor. */
	public TransactionHandler(StorageCacheProvider storageCacheProvider,
			IFactory<IStore, StorageException> bufferStoreFactory) {
		this.storageCacheProvider = storageCacheProvider;
		this.bufferStoreFactory = bufferStoreFactory;
	}

	/** Returns the provider whose changes are part of this transaction. */
	@Override
	public synchronized IStorageSystemProvider decorate(IStorageSystemProvider mainStorageSystemProvider) {
		provider = mainStorageSystemProvider;
		return new IStorageSystemProvider() {
			@Override
			public IStorageSystem openStorageSystem(String storageSystemName) throws StorageException {
				return openTransactionalStorageSystem(storageSystemName);
			}

			@Override
			public void removeStorageSystem(String storageSystemName) throws StorageException {
				synchronized (TransactionHandler.this) {
					removedStorageSystems.add(storageSystemName);
					openTransactionalStorageSystem(storageSystemName).clear();
				}
			}

			@Override
			public void close() throws StorageException {
				mainStorageSystemProvider.close();
			}

			@Override
			public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability) {
				return mainStorageSystemProvider.getCapability(capability);
			}
		};
	}

	private synchronized TransactionalStorageSystem openTransactionalStorageSystem(String storageSystemName)
			throws StorageException {
		TransactionalStorageSystem storageSystem = storageSystems.get(storageSystemName);
		if (storageSystem == null) {
			storageSystem = new TransactionalStorageSystem(provider.openStorageSystem(storageSystemName),
					storageCacheProvider.getCacheProvider(storageSystemName), bufferStoreFactory);
			if (removedStorageSystems.contains(storageSystemName)) {
				storageSystem.clear();
			}
			storageSystems.put(storageSystemName, storageSystem);
		}
		return storageSystem;
	}

	/**
	 * Applies the changes of the transaction to the decorated provider: removed storage systems are removed, then the
	 * changes of all opened storage systems are written. Afterwards all caches are invalidated and a new transaction
	 * starts.
	 */
	public synchronized void commit() throws StorageException {
		for (String storageSystemName : removedStorageSystems) {
			provider.removeStorageSystem(storageSystemName);
		}
		for (Map.Entry<String, TransactionalStorageSystem> entry : storageSystems.entrySet()) {
			entry.getValue().commitTo(provider.openStorageSystem(entry.getKey()));
		}
		removedStorageSystems.clear();
		storageCacheProvider.invalidateCaches();
	}

	/** Discards all changes of the transaction; a new transaction starts. */
	public synchronized void rollback() throws StorageException {
		for (TransactionalStorageSystem storageSystem : storageSystems.values()) {
			storageSystem.rollback();
		}
		removedStorageSystems.clear();
	}
}
