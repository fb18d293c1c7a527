package org.solmerio.engine.persistence.store;

import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.store.base.DelegatingStorageSystemBase;

/**
 * Storage system with a parent storage system (see {@link IndexSchema#getParentStorageSystemName()}): the stores that
 * the schema marks {@link EStorageOption#CROSS_PROJECT_MOUNTABLE} are the parent's stores mounted into this storage
 * system; all other stores are this storage system's own.
 */
public class ParentedStorageSystem extends DelegatingStorageSystemBase {

	/** The parent storage system. */
	private final IStorageSystem parentStorageSystem;

	/** The schema of this storage system. */
	private final IndexSchema schema;

	/** Constructor. */
	public ParentedStorageSystem(IStorageSystem storageSystem, IStorageSystem parentStorageSystem,
			IndexSchema schema) {
		super(storageSystem);
		this.parentStorageSystem = parentStorageSystem;
		this.schema = schema;
	}

	/** Opens a mounted store from the parent, any other store from this storage system. */
	@Override
	public IStore openStore(String name) throws StorageException {
		if (isMounted(name)) {
			return parentStorageSystem.openStore(name);
		}
		return super.openStore(name);
	}

	/** Removes an own store; the data of a mounted store belongs to the parent and is kept. */
	@Override
	public void removeStore(String storeName) throws StorageException {
		if (!isMounted(storeName)) {
			super.removeStore(storeName);
		}
	}

	/** Returns whether the store is mounted from the parent. */
	private boolean isMounted(String storeName) {
		return schema.isStoreUsingOption(storeName, EStorageOption.CROSS_PROJECT_MOUNTABLE);
	}
}
