/*
 * Removes the old last-change-timestamp entry from each project's "pareto-list" store. Every other
 * key and value is passed through unchanged.
 */
package com.melnevo.index.migration;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IPointwiseStorageMigrator;

import java.util.Arrays;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/** Migrates pareto list indexes to delete the last-change-timestamp key */
@ThreadSafe
public class MigrateVersion166TestListIndex implements IPointwiseStorageMigrator {

	private static final byte[] OLD_LAST_CHANGE_TIMESTAMP_KEY = StringUtils.stringToBytes("last-change-timestamp-key");
	private static final EStorageSystemVersion VERSION = EStorageSystemVersion.STORAGE_SYSTEM_V166;

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		// Keys are compared byte for byte, so only the exact old timestamp key is removed.
		if (Arrays.equals(OLD_LAST_CHANGE_TIMESTAMP_KEY, key)) {
			// Returning an empty pair list drops the entry from the migrated store.
			return PairList.emptyPairList();
		}
		// All other entries keep their original key and value.
		return PairList.from(key, value);
	}

	@Override
	public String getStoreName() {
		return "pareto-list";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return VERSION;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.PROJECT;
	}
}
