package com.melnevo.core.migration.store;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * An IStorageSystem that holds temporary input and output stores managed by an IMultiStoreMigrator. Users of this
 * storage system cannot open any other store than the managed input stores. The user can trigger the migration by
 * calling {@link #batchMigrate()}.
 */
class MultiStoreMigratingStorageSystem implements IStorageSystem {

	private final IMultiStoreMigrator multiStoreMigrator;
	private final IStorageSystem targetStorageSystem;
	private final Map<String, IStore> temporaryInputStores;
	private final Map<String, IStore> temporaryOutputStores;

	public MultiStoreMigratingStorageSystem(
			IMultiStoreMigrator multiStoreMigrator,
			IStorageSystem targetStorageSystem,
			IFactory<IStore, StorageException> tempStoreFactory
	) throws StorageException {
		this.multiStoreMigrator = multiStoreMigrator;
		this.targetStorageSystem = targetStorageSystem;

		// Each input and output store gets its own fresh temporary store from the factory.
		temporaryInputStores = new HashMap<>();
		temporaryOutputStores = new HashMap<>();

		for (String storeName : multiStoreMigrator.getInputStoreNames()) {
			temporaryInputStores.put(storeName, tempStoreFactory.create());
		}

		for (String storeName : this.multiStoreMigrator.getOutputStoreNames()) {
			temporaryOutputStores.put(storeName, tempStoreFactory.create());
		}
	}

	/**
	 * Performs the actual migration managed by the IMultiStoreMigrator. All input stores are passed to the migrator and
	 * all output stores are copied to the stores provided by the target storage system of this
	 * MultiStoreMigratingStorageSystem.
	 */
	public void batchMigrate() throws StorageException {
		// Migrators read the temporary inputs and write to the temporary outputs; nothing reaches
		// the target until the copy below.
		multiStoreMigrator.migrate(temporaryInputStores, temporaryOutputStores);

		// Only declared output names are copied; entries the migrator put under other keys of the
		// output map are ignored.
		for (String storeName : multiStoreMigrator.getOutputStoreNames()) {
			StorageUtils.copyStore(
					temporaryOutputStores.get(storeName),
					targetStorageSystem.openStore(storeName)
			);
		}
	}

	@Override
	public IStore openStore(String name) throws StorageException {

		// Only input stores are reachable here; output stores and unknown names are rejected.
		if (!temporaryInputStores.containsKey(name)) {
			throw new StorageException("Unknown store: " + name);
		}

		return temporaryInputStores.get(name);
	}

	@Override
	public void removeStore(String storeName) {
		throw new UnsupportedOperationException();
	}

	public int getStorageSystemId() {
		throw new UnsupportedOperationException();
	}
}
