/*
 * Deletes each global "server-options" entry whose key ends with
 * "aws.credentials.process.definition" and returns all other entries as they came in.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IPointwiseStorageMigrator;

import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Removes the "aws.credentials.process.definition" server option.
 */
@ThreadSafe
public class MigrateVersion122RemoveAwsCredentialsServerOption implements IPointwiseStorageMigrator {

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) {
		String keyString = StringUtils.bytesToString(key);

		// This plain suffix match has no colon anchor, so a key such as
		// "a.aws.credentials.process.definition" is dropped too; a null result removes the entry.
		if (keyString.endsWith("aws.credentials.process.definition")) {
			return null;
		}

		return PairList.from(key, value);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V122;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

	@Override
	public String getStoreName() {
		return "server-options";
	}

}
