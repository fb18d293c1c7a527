/*
 * Deletes one server option, the flag that globally enforces the default storage backend, from the
 * global server-options store. Every entry is checked by its key alone, and all other entries are
 * passed through with their values untouched.
 */
package com.melnevo.index.migration.v176_reset_globally_enforce_storage_backend;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IPointwiseStorageMigrator;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migration to v176 that removes the option to globally enforce the default storage backend from the
 * server options.
 */
@ThreadSafe
public class MigrateVersion176ResetGloballyEnforceStorageBackend implements IPointwiseStorageMigrator {

	private static final String OPTION_KEY = "server:enforce-global-default-storage";

	@Override
	public String getStoreName() {
		return "server-options";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V176;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		String optionKey = StringUtils.bytesToString(key);
		// The key must decode to a non-null string that equals the option name exactly; returning
		// an empty pair list drops this entry.
		if (optionKey != null && optionKey.equals(OPTION_KEY)) {
			return PairList.emptyPairList();
		}
		// Any other key, including one that only starts with the option name, is kept as it was.
		return PairList.from(key, value);
	}
}
