/*
 * Fixes the migrator type to GLOBAL, so subclasses built on this base supply only a store name.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.EStorageMigratorType;

import org.solmerio.lib.commons.test.ThreadSafe;

@ThreadSafe
public abstract class MigrateVersion109UserRecentActivityIndicesGlobalBase
		extends MigrateVersion109UserRecentActivityIndicesBase {

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

}
