/*
 * At storage version V149, drops every server-options entry whose key, read as a string, ends with
 * registration.options, and passes all other entries through unchanged.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IPointwiseStorageMigrator;

import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Removes the registration option entries from the server option store.
 */
@ThreadSafe
public class MigrateVersion149RemoveRegistrationOptions implements IPointwiseStorageMigrator {
    @Override
    public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) {
        // This is a suffix match on the decoded key, so a key such as
        // projectA.registration.options is removed as well.
        if (StringUtils.bytesToString(key).endsWith("registration.options")) {
            // Deletes the registration option entry.
            return null;
        }

        // A one-pair list holding the original key and value keeps the entry as it is.
        return PairList.from(key, value);
    }

    @Override
    public EStorageSystemVersion getVersion() {
        return EStorageSystemVersion.STORAGE_SYSTEM_V149;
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
