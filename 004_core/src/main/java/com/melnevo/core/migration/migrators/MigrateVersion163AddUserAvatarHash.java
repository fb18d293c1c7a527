/*
 * Adds a string avatarHash field, filled with the default noHash, to the serialized user class in
 * the users store, as a global migration for storage version 163. Besides the class change, it
 * tells its base class which stored key counts as hidden.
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
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migration step for Storage Version 163.
 * <p>
 * Adds an avatar hash field with a default value to all stored users.
 */
@ThreadSafe
public class MigrateVersion163AddUserAvatarHash extends SerializedValueMigratorBase {

	private static final String USER_CLASS = "com.melnevo.core.user.User";
	private static final String AVATAR_HASH_FIELD = "avatarHash";
	private static final String AVATAR_HASH_DEFAULT = "noHash";
	private static final String IGNORED_KEY = "###enabled-users###";

	public MigrateVersion163AddUserAvatarHash() {
		super(true);
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool)
			throws StorageException, IOException, MigrationException {
		SerializedClassFieldMigrator fieldMigrator = new SerializedClassFieldMigrator(entityPool);
		// The call names the class, the new field and AVATAR_HASH_DEFAULT as the value given to
		// that field.
		fieldMigrator.addStringField(USER_CLASS, AVATAR_HASH_FIELD, AVATAR_HASH_DEFAULT);
	}

	@Override
	public String getStoreName() {
		return "users";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V163;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

	@Override
	protected boolean isHiddenKey(byte[] key) {
		return IGNORED_KEY.equals(StringUtils.bytesToString(key));
	}
}
