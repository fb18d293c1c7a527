package com.melnevo.core.migration.store;

import java.util.Collections;
import java.util.Set;

/** Storage migrator implementation that is specific to a single store. */
public sealed interface ISingleStoreMigrator extends IStorageMigrator permits IBatchStorageMigrator, IPointwiseStorageMigrator {

	/**
	 * The technical name of the store that this migrator converts.
	 */
	String getStoreName();

	/**
	 * Names of other stores that the migrator writes to additionally (e.g. to cause cache invalidation). These are
	 * allowed as
	 * target stores in the migrator but should not be separately taken into account for deciding whether a migration is
	 * needed.
	 */
	default Set<String> getAdditionalStoreNames() {
		// Empty by default, so a migrator writes only to its own store unless it overrides this.
		return Collections.emptySet();
	}
}
