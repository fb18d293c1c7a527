/*
 * Trims surrounding whitespace from credentials names in the "external-credentials" store, in both
 * the stored value and the entry's key. migrate walks every serialized ExternalCredentials object
 * in a value's entity pool and trims the string entity its name field points to. migrateKey
 * applies the same trim to the key bytes, so a key and the name stored under it stay equal after
 * migration.
 */
package com.melnevo.index.migration;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * External credentials entries may have names with surrounding whitespace. This migrator removes
 * that whitespace and also migrates the database key.
 */
@ThreadSafe
public class MigrateVersion158TrimExternalAccountCredentialsName extends SerializedValueMigratorBase {

	private static final String SERIALIZED_CLASS_NAME = "com.melnevo.core.accounts.ExternalCredentials";
	private static final String CREDENTIALS_NAME_FIELD_NAME = "credentialsName";

	public MigrateVersion158TrimExternalAccountCredentialsName() {
		super(true);
	}

	@Override
	public String getStoreName() {
		return "external-credentials";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V158;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		for (SerializedObject externalCredentials : SerializedEntityUtils
				.findInstancesOf(entityPool.findClass(SERIALIZED_CLASS_NAME), entityPool)) {
			Object credentialsFieldValue = externalCredentials.getFieldValue(CREDENTIALS_NAME_FIELD_NAME);
			// The name field holds an Integer handle to a separate string entity rather than the
			// string itself; any other value, such as null, is left as it is.
			if (credentialsFieldValue instanceof Integer) {
				int credentialName = (Integer) credentialsFieldValue;
				SerializedStringObject stringEntity = entityPool.getEntity(credentialName,
						SerializedStringObject.class);
				// A handle that resolves to no string entity is skipped instead of failing the
				// migration.
				if (stringEntity != null) {
					// The string entity is changed in place, so every field in the pool that
					// refers to this handle sees the trimmed name.
					stringEntity.setValue(stringEntity.getValue().trim());
				}
			}
		}
	}

	@Override
	protected byte[] migrateKey(byte[] key) {
		// For example, the key bytes of "  build-server " become the bytes of "build-server";
		// String.trim removes leading and trailing characters up to U+0020.
		String credentialsName = StringUtils.bytesToString(key).trim();
		return StringUtils.stringToBytes(credentialsName);
	}

}
