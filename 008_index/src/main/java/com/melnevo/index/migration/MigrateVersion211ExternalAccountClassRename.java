/*
 * Renames the serialized class ExternalCredentials to ExternalAccount, its nested
 * ConnectorTypeInfo class to the matching nested name, and the credentialsName field to
 * accountName, within the external-credentials store. The field rename runs first, on the class
 * found under its old name.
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
 * Migration which applies class renaming of
 * {@code com.melnevo.core.accounts.ExternalCredentials}
 * {@code -> com.melnevo.core.accounts.ExternalAccount}
 */
@ThreadSafe
public class MigrateVersion211ExternalAccountClassRename extends SerializedValueMigratorBase {

	private static final String OLD_CLASS = "com.melnevo.core.accounts.ExternalCredentials";
	private static final String OLD_CONNECTOR_TYPE_INFO_CLASS = "com.melnevo.core.accounts.ExternalCredentials$ConnectorTypeInfo";
	private static final String NEW_CLASS = "com.melnevo.core.accounts.ExternalAccount";
	private static final String NEW_CONNECTOR_TYPE_INFO_CLASS = "com.melnevo.core.accounts.ExternalAccount$ConnectorTypeInfo";

	private static final String OLD_FIELD = "credentialsName";
	private static final String NEW_FIELD = "accountName";

	public MigrateVersion211ExternalAccountClassRename() {
		super(true);
	}

	@Override
	public String getStoreName() {
		// The store keeps its credentials-based name even though the classes inside it are renamed
		// to accounts.
		return "external-credentials";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V211;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		// The class is looked up by its old name, which only matches before renameClass below
		// runs; that is why the field rename comes first.
		SerializedClass externalCredentialsClass = entityPool.findClass(OLD_CLASS);
		if (externalCredentialsClass != null) { // migrate only if class is not null, i.e. class already existed in
			// serialized data
			externalCredentialsClass.renameField(OLD_FIELD, NEW_FIELD);
		}

		entityPool.renameClass(OLD_CLASS, NEW_CLASS);
		// The nested class is stored under its own binary name with a $ separator, so it gets a
		// rename call of its own.
		entityPool.renameClass(OLD_CONNECTOR_TYPE_INFO_CLASS, NEW_CONNECTOR_TYPE_INFO_CLASS);
	}
}
