package com.melnevo.index.migration;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IPointwiseStorageMigrator;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/** Removes all Apple i9d options whose key starts with the option prefix. */
@ThreadSafe
public class MigrateVersion212AppleI9dOption implements IPointwiseStorageMigrator {

	/** Key prefix of the Apple i9d options that should be removed. */
	private static final String REMOVED_OPTION_PREFIX = "server:ai-engine.i9d";

	@Override
	public String getStoreName() {
		// option are stored in the options db, which is called "server-options"
		return "server-options";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V212;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

	/**
	 * Returning an empty list drops the entry from the store; returning the original pair keeps it
	 * unchanged. Keys that decode to null are kept.
	 */
	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		String optionKey = StringUtils.bytesToString(key);
		if (optionKey != null && optionKey.startsWith(REMOVED_OPTION_PREFIX)) {
			return new PairList<>();
		}
		return PairList.from(key, value);
	}
}
