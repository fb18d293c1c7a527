package com.melnevo.core.migration.store;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * A storage system to migrate the content of multiple stores using the same {@link IMultiStoreMigrator}. To this end, it
 * provides a temporary {@link IStore} for each input and output store of the {@link IMultiStoreMigrator}, executes the
 * migration and then copies the results to the "real" stores.
 */
/* package*/ class MultiStoreMigratingStorageSystem implements IStorageSystem {

	private final IMultiStoreMigrator multiStoreMigrator;
	private final IStorageSystem targetStorageSystem;
	private final Map<String, IStore> temporaryInputStores;
	private final Map<String, IStore> temporaryOutputStores;

	/**
	 * Creates a new {@link MultiStoreMigratingStorageSystem} using the given {@link IMultiStoreMigrator}, with one
	 * temporary store for each of its input and output stores.
	 */
	public MultiStoreMigratingStorageSystem(IMultiStoreMigrator multiStoreMigrator, IStorageSystem targetStorageSystem,
			IFactory<IStore, StorageException> tempStoreFactory) throws StorageException {
		// Each input and output store gets its own temporary store from the factory. A name that
		// is both input and output gets two separate temporary stores.
		this.multiStoreMigrator = multiStoreMigrator;
		this.targetStorageSystem = targetStorageSystem;
		temporaryInputStores = new HashMap<>();
		temporaryOutputStores = new HashMap<>();
		for (String storeName : multiStoreMigrator.getInputStoreNames()) {
			temporaryInputStores.put(storeName, tempStoreFactory.create());
		}
		for (String storeName : this.multiStoreMigrator.getOutputStoreNames()) {
			temporaryOutputStores.put(storeName, tempStoreFactory.create());
		}
	}

	
	/** Is the set of stores to which the given migrated stores will be copied over. */
	public Set<String> getTargetStoreNames() {
		// Only the output names are returned, because only those stores are copied back to the
		// target system.
		return CollectionUtils.asUnmodifiable(temporaryOutputStores.keySet());
	}

	/** Executes the migration of the stores. */
	public void batchMigrate() throws StorageException {
		// The migrator reads the temporary inputs and fills the temporary outputs. Only then are
		// the outputs copied into the real stores, so the real stores are untouched if the
		// migration throws.
		multiStoreMigrator.migrate(temporaryInputStores, temporaryOutputStores);
		for (String storeName : multiStoreMigrator.getOutputStoreNames()) {
			StorageUtils.copyStore(temporaryOutputStores.get(storeName), targetStorageSystem.openStore(storeName));
		}
	}

	@Override
	public IStore openStore(String name) throws StorageException {
		// Only input stores are exposed; asking for an output name or an unknown name throws a
		// StorageException.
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
