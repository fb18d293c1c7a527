/*
 * Removes every server-options entry whose key, decoded as a string, begins with
 * "server:ai-engine" and keeps all other entries unchanged, as a global migration at version 218.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IPointwiseStorageMigrator;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migrator that removes all legacy AI server options.
 */
@ThreadSafe
public class MigrateVersion218DropAiServerOptions implements IPointwiseStorageMigrator {

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		// Example: a key "server:ai-engine.url" matches the prefix, while "server:port" does not.
		String keyString = StringUtils.bytesToString(key);
		if (keyString.startsWith("server:ai-engine")) {
			// Matching keys yield null instead of a pair list.
			return null;
		}

		// Non-matching entries come back as a single pair holding the original key and value.
		return PairList.from(key, value);
	}

	@Override
	public String getStoreName() {
		return "server-options";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V218;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}
}
