/*
 * Migrates the users store to storage version v193. It rewrites the string field authenticator of
 * every User object whose value starts with "AcceptAll", swapping that prefix for "DenyAll" and
 * keeping the rest. isHiddenKey hides every key outside the users partition prefix. The base class
 * supplies the parsed entity pool, and migrate only registers the value mapping.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;
import org.solmerio.lib.commons.test.ThreadSafe;
import org.jspecify.annotations.Nullable;

/**
 * Migrator to change the "AcceptAll" authenticator, which previously allowed any token, to "DenyAll", which allows no token at all.
 */
@ThreadSafe
public class MigrateVersion193AcceptAllAuthenticator extends SerializedValueMigratorBase {

	private static final String USER_CLASS = "com.melnevo.core.user.User";
	private static final String AUTHENTICATOR_FIELD = "authenticator";

	private static final String ACCEPT_ALL_IDENTIFIER = "AcceptAll";

	/**
	 * Prefix that marks the users partition; isHiddenKey compares each key against it.
	 */
	private static final byte[] USERS_PARTITION_PREFIX = DelegatingPartitionStore.buildStoragePathPrefix("users");

	public MigrateVersion193AcceptAllAuthenticator() {
		// Passes true as the base class's compression flag.
		super(true);
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		SerializedClassFieldMigrator fieldMigrator = new SerializedClassFieldMigrator(entityPool);
		// The field migrator applies migrateAuthenticator to the authenticator value of User
		// objects in this pool.
		fieldMigrator.updateStringFieldValue(USER_CLASS, AUTHENTICATOR_FIELD,
				MigrateVersion193AcceptAllAuthenticator::migrateAuthenticator);

	}

	/**
	 * Only the leading prefix is replaced, so "AcceptAll:abc" becomes "DenyAll:abc". Null and any
	 * other value, such as "XAcceptAll", are returned unchanged.
	 */
	private static String migrateAuthenticator(@Nullable String authenticator) {
		if (authenticator != null && authenticator.startsWith(ACCEPT_ALL_IDENTIFIER)) {
			return "DenyAll" + authenticator.substring(ACCEPT_ALL_IDENTIFIER.length());
		}
		return authenticator;
	}

	@Override
	public String getStoreName() {
		return "users";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V193;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

	@Override
	protected boolean isHiddenKey(byte[] key) {
		// Every key that does not start with the users partition prefix is hidden, so only that
		// partition is subject to this migration.
		return !ByteArrayUtils.isPrefix(USERS_PARTITION_PREFIX, key);
	}
}
