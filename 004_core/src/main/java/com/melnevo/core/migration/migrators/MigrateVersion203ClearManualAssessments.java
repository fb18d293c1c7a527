package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IBatchStorageMigrator;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * StorageMigrator for V203 portfolio manual assessments.
 * <p>
 * Writes nothing to the output store, so all existing manual assessments are cleared.
 */
@ThreadSafe
public class MigrateVersion203ClearManualAssessments implements IBatchStorageMigrator {
	/**
	 * Output stays empty, so after migration the store holds no manual assessments at all.
	 */
	@Override
	public void migrate(IStore input, IStore output, IFactory<IStore, StorageException> tempStoreFactory)
			throws StorageException {
		// Do nothing to annul results.
	}

	@Override
	public String getStoreName() {
		return "portfolio-manual-assessments";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V203;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.PROJECT;
	}
}
