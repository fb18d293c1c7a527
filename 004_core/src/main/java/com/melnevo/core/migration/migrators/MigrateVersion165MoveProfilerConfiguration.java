/*
 * Moves stored profiler configurations to storage version 165 by renaming their serialized class
 * from the service package to the index package, within the profiler-configurations store. The
 * migration is global, and migrate touches no field directly.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migration step for Storage Version 165.
 * <p>
 * Renames the stored profiler configuration class from the service package to
 * the index package.
 */
@ThreadSafe
public class MigrateVersion165MoveProfilerConfiguration extends SerializedValueMigratorBase {

	public MigrateVersion165MoveProfilerConfiguration() {
		super(true);
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool)
			throws StorageException, IOException, MigrationException {
		// The first argument is the old fully qualified name and the second is the new one. Only
		// the package part differs; the simple name stays ProfilerConfiguration.
		entityPool.renameClass("com.melnevo.service.admin.profiler.ProfilerConfiguration",
				"com.melnevo.index.admin.profiler.ProfilerConfiguration");
	}

	@Override
	public String getStoreName() {
		return "profiler-configurations";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V165;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}
}
