/*
 * Trims surrounding whitespace from the credentials name of the serialized external credentials
 * objects in the global "external-credentials" store, and from that store's keys. migrate walks
 * the instances of the credentials class in the entity pool. For each one it follows the integer
 * handle in its credentialsName field to the string entity and trims that entity in place.
 * migrateKey applies the same trim to each raw key handed to it.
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
 * Trims the credentials name of all stored external credentials, both in the serialized values and in the store
 * keys.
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
		for (SerializedObject externalAccount : SerializedEntityUtils
				.findInstancesOf(entityPool.findClass(SERIALIZED_CLASS_NAME), entityPool)) {
			Object credentialsFieldValue = externalAccount.getFieldValue(CREDENTIALS_NAME_FIELD_NAME);

			// The field holds an integer handle into the entity pool, not the string itself; any
			// other value, including null, is skipped.
			if (credentialsFieldValue instanceof Integer) {
				int credentialName = (Integer) credentialsFieldValue;
				SerializedStringObject stringEntity = entityPool.getEntity(credentialName, SerializedStringObject.class);

				// A handle that yields no string entity is left alone, so the loop continues with
				// the next account.
				if (stringEntity != null) {
					// The pooled string entity is changed in place, for example "  build-server "
					// becomes "build-server".
					stringEntity.setValue(stringEntity.getValue().trim());
				}
			}
		}
	}

	@Override
	protected byte[] migrateKey(byte[] key) {
		// The key is decoded, trimmed and re-encoded, for example the bytes of " jira " become
		// "jira"; a key without surrounding whitespace comes back with the same content.
		String credentialsName = StringUtils.bytesToString(key).trim();
		return StringUtils.stringToBytes(credentialsName);
	}
}
