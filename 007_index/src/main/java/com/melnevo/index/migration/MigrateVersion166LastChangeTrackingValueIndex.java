/*
 * Moves the keys of last-change tracking value indices into separate namespaces and leaves every
 * value unchanged. migrate maps the single old timestamp key to a fixed raw key and puts every
 * other key under the "values$%$" prefix, always returning exactly one pair. The nested subclasses
 * only choose the store name and whether it is global or per project. MigrateStoredQueryIndex also
 * applies the same rewrite to two further query stores.
 */
package com.melnevo.index.migration;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IPointwiseStorageMigrator;

import java.util.Arrays;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migrates last change tracking value indices:
 * <ul>
 * <li>the last change timestamp entry is moved to a raw key
 * <li>all other entries are moved under a single value prefix
 * </ul>
 */
@ThreadSafe
public abstract class MigrateVersion166LastChangeTrackingValueIndex implements IPointwiseStorageMigrator {

	private static final byte[] OLD_LAST_CHANGE_TIMESTAMP_KEY = StringUtils.stringToBytes("last-change-timestamp-key");
	/**
	 * The new timestamp key is the bytes of "last-change-timestamp$%$" followed by the encoding of
	 * int 0 from intToByteArray.
	 */
	private static final byte[] NEW_LAST_CHANGE_TIMESTAMP_RAW_KEY = ByteArrayUtils.concat(
			StringUtils.stringToBytes("last-change-timestamp$%$"),
			ByteArrayUtils.intToByteArray(0)
	);

	private static final byte[] NEW_VALUE_PREFIX = StringUtils.stringToBytes("values$%$");

	private static final EStorageSystemVersion VERSION = EStorageSystemVersion.STORAGE_SYSTEM_V166;
	private final String storeName;
	private final EStorageMigratorType type;

	/**
	 * Each subclass passes its store name and migrator type here; getStoreName and getType return
	 * them.
	 */
	protected MigrateVersion166LastChangeTrackingValueIndex(String storeName, EStorageMigratorType type) {
		this.storeName = storeName;
		this.type = type;
	}

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		byte[] newKey;
		// Only an exact byte match counts: a key like "last-change-timestamp-key-2" is treated as
		// an ordinary value key and gets the prefix.
		if (Arrays.equals(OLD_LAST_CHANGE_TIMESTAMP_KEY, key)) {
			newKey = NEW_LAST_CHANGE_TIMESTAMP_RAW_KEY;
		} else {
			// For example, the key "abc" becomes "values$%$abc".
			newKey = ByteArrayUtils.concat(NEW_VALUE_PREFIX, key);
		}
		return PairList.from(newKey, value);
	}

	@Override
	public String getStoreName() {
		return storeName;
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return VERSION;
	}

	@Override
	public EStorageMigratorType getType() {
		return type;
	}

	@ThreadSafe
	public static class MigrateUserEventAnnouncementPreferencesIndex
			extends
			MigrateVersion166LastChangeTrackingValueIndex {
		public MigrateUserEventAnnouncementPreferencesIndex() {
			super("user-event-announcement-preferences", EStorageMigratorType.GLOBAL);
		}
	}

	@ThreadSafe
	public static class MigrateUserDashboardFavoritesIndex
			extends MigrateVersion166LastChangeTrackingValueIndex {
		public MigrateUserDashboardFavoritesIndex() {
			super("user-dashboard-favorites", EStorageMigratorType.GLOBAL);
		}
	}

	@ThreadSafe
	public static class MigrateUserRecentlyViewedProjectsIndex
			extends
			MigrateVersion166LastChangeTrackingValueIndex {
		public MigrateUserRecentlyViewedProjectsIndex() {
			super("user-recently-viewed-projects", EStorageMigratorType.GLOBAL);
		}
	}

	@ThreadSafe
	public static class MigrateUserRecentlyInteractedBranchesIndex
			extends
			MigrateVersion166LastChangeTrackingValueIndex {
		public MigrateUserRecentlyInteractedBranchesIndex() {
			super("user-recently-interacted-branches", EStorageMigratorType.PROJECT);
		}
	}

	@ThreadSafe
	public static class MigrateStoredQueryIndex extends MigrateVersion166LastChangeTrackingValueIndex {
		public MigrateStoredQueryIndex() {
			super("issue-queries", EStorageMigratorType.PROJECT);
		}

		/**
		 * The same key rewrite also runs on the "test-queries" and "spec-item-queries" stores,
		 * alongside "issue-queries".
		 */
		@Override
		public Set<String> getAdditionalStoreNames() {
			return Set.of("test-queries", "spec-item-queries");
		}
	}
}
