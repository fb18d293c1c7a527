/*
 * Sets the serialVersionUID recorded for the serialized AccessKey class to 1L in the values of one
 * global store, using the inherited setSerialVersionUID helper on each parsed entity pool.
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
 * Sets the serialVersionUID of the serialized access key class to 1L.
 */
@ThreadSafe
public class MigrationVersion135SerialVersionUID extends SerializedValueMigratorBase {

	public MigrationVersion135SerialVersionUID() {
		// false tells the base class that the store's values are uncompressed.
		super(false);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V135;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		String className = "com.melnevo.core.authenticate.melnevo.accesskeys.AccessKey";
		setSerialVersionUID(className, 1L, entityPool);
	}

	@Override
	public String getStoreName() {
		return "access-keys-encrypted";
	}
}
