/*
 * Lowercases the keys of the global access-keys-encrypted store at version 142 and leaves the
 * values as they are.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migrator moving the keys of the access key store to lower case.
 */
@ThreadSafe
public class MigrateVersion142AccessKeysCaseSensitive extends SerializedValueMigratorBase {

	/** Constructor. */
	public MigrateVersion142AccessKeysCaseSensitive() {
		// false marks this store as not compressed.
		super(false);
	}

	/**
	 * The pool is left unchanged, since only keys are rewritten, in migrateKey.
	 */
	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {

	}

	@Override
	public String getStoreName() {
		return "access-keys-encrypted";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V142;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

	@Override
	protected byte[] migrateKey(byte[] key) {
		// Key bytes are decoded to a string, lowercased and encoded again; e.g. a key AdminUser
		// becomes adminuser, so keys that differed only by case end up equal.
		String usernameKey = StringUtils.bytesToString(key).toLowerCase();
		return StringUtils.stringToBytes(usernameKey);
	}
}
