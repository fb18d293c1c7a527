/*
 * Extends stored OpenIdAuthenticationOption objects in the server-options store. The class gains a
 * scope string field with the default "openid email profile", and an empty usernameField string is
 * replaced by "sub". When the class never appears in the serialized data, nothing is changed.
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
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Adds the field 'scope' to stored
 * {@code com.melnevo.core.authenticate.openid.OpenIdAuthenticationOption}
 * class instances and sets a default for empty 'usernameField' values.
 */
@ThreadSafe
public class MigrateVersion213OpenIdAuthenticationOption extends SerializedValueMigratorBase {

	private static final String SERIALIZED_CLASS_NAME = "com.melnevo.core.authenticate.openid.OpenIdAuthenticationOption";
	private static final String SCOPE_FIELD_NAME = "scope";
	private static final String USERNAME_FIELD_NAME = "usernameField";
	private static final String DEFAULT_SCOPE = "openid email profile";
	private static final String DEFAULT_USERNAME_FIELD = "sub";

	public MigrateVersion213OpenIdAuthenticationOption() {
		super(true);
	}

	@Override
	public String getStoreName() {
		return "server-options";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V213;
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

		// The field migrator works on the same pool, so the added field and the username fixes
		// below land in the same serialized data.
		SerializedClassFieldMigrator fieldMigrator = new SerializedClassFieldMigrator(entityPool);
		fieldMigrator.addStringField(SERIALIZED_CLASS_NAME, SCOPE_FIELD_NAME, DEFAULT_SCOPE);
		// The username field already exists; only empty values get the default
		for (SerializedObject openIdAuthenticationOption : SerializedEntityUtils.findInstancesOf(serializedClass,
				entityPool)) {
			// The field holds an Integer handle to a separate string entity, not the string
			// itself; the string is then fetched from the pool by that handle.
			int usernameFieldHandle = (Integer) openIdAuthenticationOption.getFieldValue(USERNAME_FIELD_NAME);
			SerializedStringObject usernameFieldAttribute = entityPool.getEntity(usernameFieldHandle,
					SerializedStringObject.class);
			// Non-empty names are kept as configured: "email" stays, while "" becomes "sub".
			if (!usernameFieldAttribute.getValue()
					.isEmpty()) {
				continue;
			}
			// The string entity is changed in place, so the option's handle stays the same and
			// needs no update.
			usernameFieldAttribute.setValue(DEFAULT_USERNAME_FIELD);
		}
	}

}
