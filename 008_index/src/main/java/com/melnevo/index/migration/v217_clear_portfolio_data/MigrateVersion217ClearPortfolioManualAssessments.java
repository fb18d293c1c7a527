/*
 * Registers a batch storage migration step for storage version 217 on the per-project store named
 * "portfolio-manual-assessments". The three getters give the migration framework the version,
 * scope and store name of the step. The migrate method reads nothing from input and writes nothing
 * to output.
 */
package com.melnevo.index.migration.v217_clear_portfolio_data;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IBatchStorageMigrator;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Deletes the manual assessments of all projects, as they may contain old
 * {@link com.melnevo.index.portfolio.ColumnCellValue}s.
 */
@ThreadSafe
public class MigrateVersion217ClearPortfolioManualAssessments implements IBatchStorageMigrator {

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V217;
	}

	@Override
	public EStorageMigratorType getType() {
		// Project scope, in contrast to the global scope of the sibling overviews step for the
		// same version.
		return EStorageMigratorType.PROJECT;
	}

	@Override
	public String getStoreName() {
		return "portfolio-manual-assessments";
	}

	@Override
	public void migrate(IStore input, IStore output, IFactory<IStore, StorageException> tempStoreFactory) {
		// do nothing
	}
}
