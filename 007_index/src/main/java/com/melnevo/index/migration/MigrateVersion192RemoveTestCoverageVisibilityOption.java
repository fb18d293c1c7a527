/*
 * Filters entries of the user-options store for the version 192 migration. An entry whose key
 * contains the test coverage visibility id after a colon yields null. Every other entry is
 * returned unchanged as a single key-value pair.
 */
package com.melnevo.index.migration;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IPointwiseStorageMigrator;

import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Removes the test coverage visibility user option.
 */
@ThreadSafe
public class MigrateVersion192RemoveTestCoverageVisibilityOption implements IPointwiseStorageMigrator {

	private static final String TEST_COVERAGE_VISIBILITY_OPTION_ID = "testcoverage.visibility";

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) {
		String keyString = StringUtils.bytesToString(key);

		// This is a substring test, so a key such as user1:testcoverage.visibility matches
		// wherever the colon-prefixed id appears in it.
		if (keyString.contains(":" + TEST_COVERAGE_VISIBILITY_OPTION_ID)) {
			return null;
		}

		return PairList.from(key, value);
	}

	@Override
	public String getStoreName() {
		return "user-options";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V192;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}
}
