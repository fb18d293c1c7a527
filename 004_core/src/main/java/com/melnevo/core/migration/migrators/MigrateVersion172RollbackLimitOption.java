/*
 * Adds an int field, rollbackCommitCountThreshold, to the stored rollback limit option in the
 * server-options store, as a global migration for storage version 172. migrate hands the whole
 * change to a field migrator, passing the class name, the field name and DEFAULT_VALUE.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migration step for Storage Version 172.
 */
@ThreadSafe
public class MigrateVersion172RollbackLimitOption extends SerializedValueMigratorBase {

	private static final String SERIALIZED_CLASS_NAME = "com.melnevo.core.options.RollbackLimitOption";
	private static final String FIELD_NAME = "rollbackCommitCountThreshold";
	/**
	 * This is the value migrate passes to addIntField for the new field on existing rollback limit
	 * options.
	 */
	private static final int DEFAULT_VALUE = 0;

	public MigrateVersion172RollbackLimitOption() {
		super(true);
	}

	@Override
	public String getStoreName() {
		return "server-options";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V172;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool)
			throws StorageException, IOException, MigrationException {
		SerializedClassFieldMigrator fieldMigrator = new SerializedClassFieldMigrator(entityPool);
		fieldMigrator.addIntField(SERIALIZED_CLASS_NAME, FIELD_NAME, DEFAULT_VALUE);
	}
}
