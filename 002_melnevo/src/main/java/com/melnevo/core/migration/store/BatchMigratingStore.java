package com.melnevo.core.migration.store;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * A relative simple helper store implementation collecting all operations on the input store in a temporary store
 * until {@link #batchMigrate()} is called, which runs the {@link IBatchStorageMigrator}.
 */
class BatchMigratingStore extends DelegatingStore {

	private final IBatchStorageMigrator migrator;

	private final IStore targetStore;

	private final String targetStoreName;

	private final IFactory<IStore, StorageException> tempStoreFactory;

	public BatchMigratingStore(IFactory<IStore, StorageException> tempStoreFactory, IStore targetStore,
			String targetStoreName, IBatchStorageMigrator migrator)
			throws StorageException {
		// Every write before batchMigrate lands in a fresh temporary store, not in the target.
		super(tempStoreFactory.create());
		this.migrator = migrator;
		this.targetStore = targetStore;
		this.targetStoreName = targetStoreName;
		this.tempStoreFactory = tempStoreFactory;
	}

	public String getTargetStoreName() {
		return targetStoreName;
	}

	/** Actually starts the migration process using the configured migrator. */
	public void batchMigrate() throws StorageException {
		// Migration output goes to a second temporary store and is copied to the target only when
		// the migrator finishes; an exception thrown by the migrator skips the copy, so the target
		// stays unchanged.
		IStore temporaryTargetStore = tempStoreFactory.create();
		migrator.migrate(this, temporaryTargetStore, tempStoreFactory);
		StorageUtils.copyStore(temporaryTargetStore, targetStore);
	}
}
