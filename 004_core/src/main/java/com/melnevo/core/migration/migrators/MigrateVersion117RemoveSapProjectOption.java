/*
 * Drops each project-option entry whose key ends in ":sap.system" and hands back every other entry
 * untouched, so one key-value pair goes in and at most one pair comes out.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IPointwiseStorageMigrator;

import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/** Removes the "sap.system" project option */
@ThreadSafe
public class MigrateVersion117RemoveSapProjectOption implements IPointwiseStorageMigrator {

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) {
		// The colon limits the match to the last key segment: "p1:sap.system" is removed by
		// returning null, while "p1:mysap.system" stays.
		if (StringUtils.bytesToString(key).endsWith(":sap.system")) {
			return null;
		}

		// Don't change other settings.
		return PairList.from(key, value);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V117;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.PROJECT;
	}

	@Override
	public String getStoreName() {
		return "project-options";
	}

}
