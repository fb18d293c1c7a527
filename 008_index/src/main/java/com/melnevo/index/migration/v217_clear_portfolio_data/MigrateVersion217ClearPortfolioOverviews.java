/*
 * Registers a batch storage migration step for storage version 217 on the global store named
 * "portfolio-overviews", which is the same name that the overview index declares. Its migrate body
 * copies no entries from input to output and never uses the temporary store factory.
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
 * Deletes all portfolio overviews because they could use old {@link com.melnevo.index.portfolio.ColumnCellValue}s.
 */
@ThreadSafe
public class MigrateVersion217ClearPortfolioOverviews implements IBatchStorageMigrator {

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V217;
	}

	@Override
	public EStorageMigratorType getType() {
		// Global scope, matching PortfolioOverviewIndex, which implements IGlobalIndex.
		return EStorageMigratorType.GLOBAL;
	}

	@Override
	public String getStoreName() {
		return "portfolio-overviews";
	}

	@Override
	public void migrate(IStore input, IStore output, IFactory<IStore, StorageException> tempStoreFactory) {
		// do nothing
	}
}
