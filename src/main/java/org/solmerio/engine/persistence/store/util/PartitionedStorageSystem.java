package org.solmerio.engine.persistence.store.util;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Storage system whose stores are {@link DelegatingPartitionStore partitions} of backing stores. The partition of a
 * store is named after the id of the storage system and the store name, so several storage systems with different ids
 * can share backing stores.
 */
public abstract class PartitionedStorageSystem implements IStorageSystem {

	/** The id of this storage system within its backing stores. */
	private final int storageSystemId;

	/** Constructor. */
	protected PartitionedStorageSystem(int storageSystemId) {
		this.storageSystemId = storageSystemId;
	}

	/** Returns the backing store holding the partition of the store with the given name. */
	protected abstract IStore getBackingStore(String storeName) throws StorageException;

	/** {@inheritDoc} */
	@Override
	public IStore openStore(String name) throws StorageException {
		return new DelegatingPartitionStore(getBackingStore(name), partitionName(name));
	}

	/** {@inheritDoc} */
	@Override
	public void removeStore(String storeName) throws StorageException {
		getBackingStore(storeName).removeByPrefix(DelegatingPartitionStore.buildStoragePathPrefix(partitionName(storeName)));
	}

	private String partitionName(String storeName) {
		return storageSystemId + "/" + storeName;
	}

	/** Storage system keeping all its stores in partitions of a single store. */
	public static class SingleStoreBasedStorageSystem extends PartitionedStorageSystem {

		/** The backing store. */
		private final IStore store;

		/** Constructor. */
		public SingleStoreBasedStorageSystem(IStore store, int storageSystemId) {
			super(storageSystemId);
			this.store = store;
		}

		/** {@inheritDoc} */
		@Override
		protected IStore getBackingStore(String storeName) {
			return store;
		}
	}
}
