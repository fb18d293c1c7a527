package com.melnevo.index.migration;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IPointwiseStorageMigrator;

import java.util.Arrays;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migrates the user value indices:
 * <ul>
 * <li>make the "enabled users" count key a raw key
 * <li>share a single prefix-namespace between enabled users and the user value entries
 * </ul>
 * <p>
 * See {@link MigrateVersion166LastChangeTrackingValueIndex} for more details about the migration path for these
 * changes.
 */
@ThreadSafe
public class MigrateVersion166UserIndex implements IPointwiseStorageMigrator {

	private static final byte[] OLD_ENABLED_USERS_COUNT_KEY = StringUtils.stringToBytes("###enabled-users###");
	/**
	 * The 4-byte int 0 is appended after the marker, following the same raw-key layout as the
	 * last-change timestamp key.
	 */
	private static final byte[] NEW_ENABLED_USERS_COUNT_RAW_KEY = ByteArrayUtils.concat(
			StringUtils.stringToBytes("enabled-users$%$"), ByteArrayUtils.intToByteArray(0));

	private static final byte[] NEW_VALUE_PREFIX = StringUtils.stringToBytes("users$%$");

	private static final EStorageSystemVersion VERSION = EStorageSystemVersion.STORAGE_SYSTEM_V166;

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		byte[] newKey;
		if (Arrays.equals(OLD_ENABLED_USERS_COUNT_KEY, key)) {
			newKey = NEW_ENABLED_USERS_COUNT_RAW_KEY;
		} else {
			// User keys are prefixed with "users$%$". Only an exact match of the old count key
			// goes to the raw key, so a user key that contains the marker text is still prefixed.
			newKey = ByteArrayUtils.concat(NEW_VALUE_PREFIX, key);
		}
		return PairList.from(newKey, value);
	}

	@Override
	public String getStoreName() {
		return "users";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return VERSION;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}
}
