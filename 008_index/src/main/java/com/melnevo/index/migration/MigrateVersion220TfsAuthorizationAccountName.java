/*
 * Renames the accountCredentialsName field of serialized TfsAuthorizationServerDescription objects
 * to accountName in the server-options store. Nothing happens when the class was never stored.
 */
package com.melnevo.index.migration;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migration which applies field renaming of
 * {@code com.melnevo.core.authenticate.tfs.TfsAuthorizationServerDescription}
 * {@code -> accountCredentialsName} to field {@code -> accountName}.
 */
@ThreadSafe
public class MigrateVersion220TfsAuthorizationAccountName extends SerializedValueMigratorBase {

	private static final String SERIALIZED_CLASS_NAME = "com.melnevo.core.authenticate.tfs.TfsAuthorizationServerDescription";
	private static final String OLD_FIELD = "accountCredentialsName";
	private static final String NEW_FIELD = "accountName";

	public MigrateVersion220TfsAuthorizationAccountName() {
		super(true);
	}

	@Override
	public String getStoreName() {
		return "server-options";
	}

	/**
	 * Ties this rename to storage system version 220 of the global server-options data.
	 */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V220;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		SerializedClass serializedClass = entityPool.findClass(SERIALIZED_CLASS_NAME);
		if (serializedClass == null) {
			return;
		}
		// The rename is applied to the class entry found above; no instance is visited here.
		serializedClass.renameField(OLD_FIELD, NEW_FIELD);
	}
}
