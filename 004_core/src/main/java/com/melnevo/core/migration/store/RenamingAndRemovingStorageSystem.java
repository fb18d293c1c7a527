package com.melnevo.core.migration.store;

import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStorageSystemBase;

/**
 * An IStorageSystem that decorates an underlying storage system, removes all stores that match any of the deleted
 * store names and renames all stores that match any of the provided renames.
 */
class RenamingAndRemovingStorageSystem extends DelegatingStorageSystemBase {

	private final Map<String, String> storeRenames;
	private final Set<String> deletedStores;

	public RenamingAndRemovingStorageSystem(
			Map<String, String> storeRenames,
			Set<String> deletedStores,
			IStorageSystem delegateStorageSystem
	) {
		super(delegateStorageSystem);
		this.storeRenames = storeRenames;
		this.deletedStores = deletedStores;
	}

	@Override
	public IStore openStore(String name) throws StorageException {
		// Deletion wins over renaming; writes to a deleted store go to a discarding store.
		if (deletedStores.contains(name)) {
			return new DiscardingStore();
		}

		if (storeRenames.containsKey(name)) {
			// Only a single rename step is applied; a renamed target is not looked up again.
			name = storeRenames.get(name);
		}

		return super.openStore(name);
	}
}
