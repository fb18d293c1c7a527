/*
 * Deletes every "server-options" entry whose key starts with the removed Apple Connect prefix and
 * passes all other entries through unchanged.
 */
package com.melnevo.index.migration;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IPointwiseStorageMigrator;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/** Removes all server options whose key starts with the removed Apple Connect option prefix. */
@ThreadSafe
public class MigrateVersion164AppleConnectOption implements IPointwiseStorageMigrator {

	private static final String REMOVED_OPTION_PREFIX = "server:auth.apple-connect";

	@Override
	public String getStoreName() {
		return "server-options";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V164;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		String optionKey = StringUtils.bytesToString(key);
		// This is a pure prefix match: "server:auth.apple-connect.team-id" and any other key
		// beginning with the prefix is dropped. A key that decodes to null is kept.
		if (optionKey != null && optionKey.startsWith(REMOVED_OPTION_PREFIX)) {
			// Returning no pairs removes the entry from the migrated store.
			return new PairList<>();
		}
		// One pair with the same key and value keeps the entry unchanged.
		return PairList.from(key, value);
	}
}
