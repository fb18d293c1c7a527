/*
 * Rewrites the keys of the global github-installations store one pair at a time for storage
 * version 107. A key starting with o2i: has a trailing slash stripped from the URL part that sits
 * before its first #. The value and every other key pass through unchanged.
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
 * Removes the trailing slash from the keys of the github-installation store.
 */
@ThreadSafe
public class MigrateVersion107GitHubInstallationUrl implements IPointwiseStorageMigrator {

    private static final String ORGANISATION_TO_INSTALLATION_PREFIX = "o2i:";
    private static final String SEPARATOR = "#";

    @Override
    public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
        String keyString = StringUtils.bytesToString(key);
        // Keys with this prefix are expected to contain #, because both substrings below use its
        // first index.
        if (keyString.startsWith(ORGANISATION_TO_INSTALLATION_PREFIX)) {
            String url = keyString.substring(ORGANISATION_TO_INSTALLATION_PREFIX.length(),
                    keyString.indexOf(SEPARATOR));
            String suffix = keyString.substring(keyString.indexOf(SEPARATOR));
            String canonicalUrl = StringUtils.stripSuffix(url, "/");
            // The suffix keeps its leading #, so o2i:host/org/#42 becomes o2i:host/org#42.
            String newKeyString = ORGANISATION_TO_INSTALLATION_PREFIX + canonicalUrl + suffix;
            return PairList.from(StringUtils.stringToBytes(newKeyString), value);
        }
        return PairList.from(key, value);
    }

    @Override
    public EStorageSystemVersion getVersion() {
        return EStorageSystemVersion.STORAGE_SYSTEM_V107;
    }

    @Override
    public EStorageMigratorType getType() {
        return EStorageMigratorType.GLOBAL;
    }

    @Override
    public String getStoreName() {
        return "github-installations";
    }
}
