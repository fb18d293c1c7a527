package com.melnevo.core.user;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Historic store for {@link ProjectActivityEntry} entries. Supports time-range queries and stores entries compressed
 * and included in backups.
 * <p>
 * Keys are built as {@code projectId || 0x00 || timestamp bytes}.
 */
@Index(name = ProjectActivityHistoryIndex.INDEX_NAME, options = {
		EStorageOption.COMPRESSED,
		EStorageOption.BACKUP
}, valueClasses = {
		ContributorCounts.class
})
public class ProjectActivityHistoryIndex extends IndexBase implements IGlobalIndex {

	public static final String INDEX_NAME = "project-activity-history";

	/**
	 * Sentinel PID used to store the global (all-projects) aggregation entry.
	 */
	public static final PublicProjectId GLOBAL_PROJECT_ID = new PublicProjectId("__global__");

	/**
	 * Separator byte used to delimit project ID from timestamp in keys.
	 */
	private static final byte[] SEPARATOR = {0};

	public ProjectActivityHistoryIndex(IStore store) {
		super(store);
	}

	/**
	 * Stores an activity entry. The key is {@code project-id-bytes || 0x00 || timestamp-bytes}.
	 */
	public void store(ProjectActivityEntry entry) throws StorageException {
		// Entries with the same project and timestamp share one key, so a second store overwrites
		// the first.
		byte[] key = makeKey(entry.project(), entry.timestamp());
		ContributorCounts value = new ContributorCounts(entry.committerCount(), entry.activeUserCount());
		store.put(key, StorageUtils.serialize(value));
	}

	/**
	 * Retrieves a specific activity entry, or {@code null} if not found.
	 */
	public @Nullable ProjectActivityEntry get(PublicProjectId project, long timestamp) throws StorageException {
		byte[] key = makeKey(project, timestamp);
		byte[] valueBytes = store.get(key);
		if (valueBytes == null) {
			return null;
		}
		// The stored bytes are assumed to deserialize into ContributorCounts; renaming or
		// reshaping that record affects existing data.
		ContributorCounts value = StorageUtils.deserialize(valueBytes);
		return new ProjectActivityEntry(project, timestamp, value.committerCount(), value.activeUserCount());
	}

	/**
	 * Returns all stored activity entries for the given project and timestamp range.
	 *
	 * @param project        the project to query
	 * @param startTimestamp start timestamp of the range
	 * @param endTimestamp   end timestamp of the range
	 */
	public List<ProjectActivityEntry> getRange(PublicProjectId project, long startTimestamp, long endTimestamp)
			throws StorageException {
		// Scan order follows the raw key bytes, so the range and its ordering match timestamp
		// order only while the long encoding sorts the way timestamps compare.
		byte[] startKey = makeKey(project, startTimestamp);
		byte[] endKey = makeKey(project, endTimestamp);

		PairList<byte[], byte[]> rawEntries = new PairList<>();
		// The visitor may be called from several threads, hence the lock around the shared list.
		store.scan(startKey, endKey, (key, value) -> {
			synchronized (rawEntries) {
				rawEntries.add(key, value);
			}
		});

		List<ProjectActivityEntry> entries = new ArrayList<>(rawEntries.size());
		for (int i = 0; i < rawEntries.size(); i++) {
			// Only the timestamp is read back from the key; the project is taken from the
			// argument.
			long timestamp = extractTimestampFromKey(rawEntries.getFirst(i));
			ContributorCounts counts = StorageUtils.deserialize(rawEntries.getSecond(i));
			entries.add(new ProjectActivityEntry(project, timestamp, counts.committerCount(),
					counts.activeUserCount()));
		}
		return entries;
	}

	/**
	 * Returns all stored activity entries across all projects, including global entries, sorted by timestamp.
	 */
	public List<ProjectActivityEntry> getAllEntries() throws StorageException {
		PairList<byte[], byte[]> rawEntries = new PairList<>();
		// An empty prefix visits every key in the store, global entries included.
		store.scan(new byte[0], (key, value) -> {
			synchronized (rawEntries) {
				rawEntries.add(key, value);
			}
		});

		List<ProjectActivityEntry> entries = new ArrayList<>();
		for (int i = 0; i < rawEntries.size(); i++) {
			byte[] key = rawEntries.getFirst(i);
			byte[] value = rawEntries.getSecond(i);

			// The first zero byte ends the project ID, so an ID that itself holds a zero byte
			// would be split in the wrong place.
			int separatorIndex = ByteArrayUtils.indexOf(SEPARATOR, key, 0);
			String projectId = StringUtils.bytesToString(key, 0, separatorIndex);
			long timestamp = ByteArrayUtils.byteArrayToLong(
					Arrays.copyOfRange(key, separatorIndex + 1, key.length));

			ContributorCounts counts = StorageUtils.deserialize(value);
			entries.add(new ProjectActivityEntry(new PublicProjectId(projectId),
					timestamp, counts.committerCount(), counts.activeUserCount()));
		}

		// Ties on timestamp put project entries before the global entry, then order by project ID,
		// so each global aggregate follows the projects it sums.
		entries.sort(Comparator.comparingLong(ProjectActivityEntry::timestamp)
				.thenComparing(entry -> entry.project().equals(GLOBAL_PROJECT_ID) ? 1 : 0)
				.thenComparing(entry -> entry.project().toString()));

		return entries;
	}

	/**
	 * Builds the storage key: {@code project-id-bytes || separator || timestamp-bytes}.
	 */
	private static byte[] makeKey(PublicProjectId project, long timestamp) {
		// The separator keeps one project's keys from running into another whose ID starts with
		// the same characters.
		return ByteArrayUtils.concat(
				StringUtils.stringToBytes(project.toString()),
				SEPARATOR,
				ByteArrayUtils.longToByteArray(timestamp));
	}

	/**
	 * Extracts the timestamp from a raw key.
	 */
	private static long extractTimestampFromKey(byte[] key) {
		// Everything after the first zero byte is taken as the timestamp.
		int separatorIndex = ByteArrayUtils.indexOf(SEPARATOR, key, 0);
		return ByteArrayUtils.byteArrayToLong(Arrays.copyOfRange(key, separatorIndex + 1, key.length));
	}
}
