package org.solmerio.engine.persistence.store.crypto;

import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.IndexSchemaCache;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.SchemaNotFoundException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStorageSystemBase;
import org.solmerio.engine.persistence.store.base.DelegatingStorageSystemProviderBase;

/**
 * Provider whose storage systems open the stores that their schema marks as encrypted (see
 * {@link EncryptedStorageHandler#isEncrypted(SchemaEntry)}) as {@link EncryptingStore}s, so plain data written to them,
 * e.g. by a backup import, is kept encrypted. The schema is read when a store is opened; stores of storage systems
 * without schema are left plain.
 */
public class AutoEncryptingStorageSystemProvider extends DelegatingStorageSystemProviderBase {

	/** Constructor. */
	public AutoEncryptingStorageSystemProvider(IStorageSystemProvider storageSystemProvider) {
		super(storageSystemProvider);
	}

	/** {@inheritDoc} */
	@Override
	public IStorageSystem openStorageSystem(String storageSystemName) throws StorageException {
		IStorageSystem storageSystem = storageSystemProvider.openStorageSystem(storageSystemName);
		return new DelegatingStorageSystemBase(storageSystem) {
			@Override
			public IStore openStore(String name) throws StorageException {
				IStore store = super.openStore(name);
				if (!MetaIndex.INDEX_NAME.equals(name) && isEncrypted(storageSystem, name)) {
					return new EncryptingStore(store);
				}
				return store;
			}
		};
	}

	/** Returns whether the schema of the storage system marks the store as encrypted. */
	private static boolean isEncrypted(IStorageSystem storageSystem, String storeName) throws StorageException {
		try {
			SchemaEntry<?> entry = IndexSchema.load(storageSystem, IndexSchemaCache.UNCACHED_ACCESS).getEntry(storeName);
			return entry != null && EncryptedStorageHandler.isEncrypted(entry);
		} catch (SchemaNotFoundException e) {
			return false;
		}
	}

	/** Stores are wrapped in {@link #openStorageSystem(String)}, where the storage system is known. */
	@Override
	protected IStore wrapStore(IStore store, String storeName, String storageSystemName) {
		return store;
	}
}
