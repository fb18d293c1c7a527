package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IPointwiseStorageMigrator;
import com.melnevo.core.utils.TimestampedInteraction;

import java.util.LinkedList;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Updates the various user activity indices, which previously were serialized as {@link java.util.LinkedList} of
 * strings to the new format of {@link TimestampedInteraction}.
 */
@ThreadSafe
public abstract class MigrateVersion109UserRecentActivityIndicesBase implements IPointwiseStorageMigrator {
	/**
	 * Key used to store last change timestamp, which technically is no index and hence does not require any
	 * transformation. Ignore the index to avoid attempting to compute an unserializable transformed index.
	 */
	private static final String IGNORED_KEY = "last-change-timestamp-key";

	/**
	 * Each value is rewritten independently; every string identifier becomes an interaction
	 * stamped with the current time, so all migrated entries share roughly the same timestamp.
	 */
	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		// ignore loading non-index keys
		if (IGNORED_KEY.equals(StringUtils.bytesToString(key))) {
			// The timestamp entry is passed through unchanged because it holds no identifier list
			// and would fail to deserialize as one.
			return PairList.from(key, value);
		}

		// An empty list yields an empty list of interactions.
		LinkedList<String> identifiers = StorageUtils.deserialize(value);
		LinkedList<TimestampedInteraction> newItems = new LinkedList<>();
		identifiers.forEach(
				branch -> newItems.add(new TimestampedInteraction(System.currentTimeMillis(), branch)));

		return PairList.from(key, StorageUtils.serialize(newItems));
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V109;
	}
}
