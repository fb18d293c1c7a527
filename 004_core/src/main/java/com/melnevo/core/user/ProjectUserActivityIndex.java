package com.melnevo.core.user;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ResultListCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Keeps track of which users were active in a project. The data is stored per date and the usernames are stored as
 * digests.
 */
@Index(name = ProjectUserActivityIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP }, valueClasses = String.class)
public class ProjectUserActivityIndex extends IndexBase implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "project-user-activity";

	/** Separator between the project ID and the timestamp of the key. */
	private static final byte[] SEPARATOR = { 0 };

	/** Constructor. */
	public ProjectUserActivityIndex(IStore store) {
		super(store);
	}

	/**
	 * Adds the given usernames with the timestamp when they were seen to the index. The given timestamp will be
	 * truncated to the start of its day. Multiple records for one day will result in a merge, ensuring distinctness.
	 */
	public void recordActivity(PublicProjectId project, Collection<String> usernames, long timestamp)
			throws StorageException {
		// Truncation is done in UTC, so one key covers a UTC day; two calls at 00:30 and 23:30 UTC
		// on one date merge into the same key.
		long timestampAtStartOfDay = truncateToStartOfDay(Instant.ofEpochMilli(timestamp));
		byte[] key = makeKey(timestampAtStartOfDay, project);
		// The lock is per project, so concurrent recordings for one project cannot lose each
		// other's users in the read-modify-write below.
		Lock lock = store.obtainLock(project.toString());
		try {
			lock.lock();
			// A missing key yields an empty set, so the first record of a day simply stores the
			// new digests.
			HashSet<String> value = deserialize(store.get(key));
			value.addAll(anonymize(usernames));
			store.put(key, StorageUtils.serialize(value));
		} finally {
			lock.unlock();
		}
	}

	private static Collection<String> anonymize(Collection<String> usernames) {
		// Usernames are only ever stored as MD5 digests, so lookups and exclusions must digest
		// their input the same way.
		return CollectionUtils.map(usernames, Digester::createMD5Digest);
	}

	/**
	 * The key consist of 'projectId', a zero byte and the timestamp as byte array in epoch millis.
	 *
	 * Since the project id consists of only readable characters, the zero byte separator ensures that scans for one
	 * project do not include keys of projects whose id starts with the same characters.
	 */
	private static byte[] makeKey(long timestamp, PublicProjectId project) {
		// The timestamp is the last eight bytes of the key; hasTimestampOlderThan relies on this
		// fixed suffix length.
		return ByteArrayUtils.concat(StringUtils.stringToBytes(project.toString()), SEPARATOR,
				ByteArrayUtils.longToByteArray(timestamp));
	}

	private static long truncateToStartOfDay(Instant timestamp) {
		return timestamp.truncatedTo(ChronoUnit.DAYS).toEpochMilli();
	}

	/**
	 * Returns the number of known unique users for the given projects between the given timestamps and removes
	 * the provided excluded usernames from the result.
	 */
	public Integer getNumberOfUniqueUsers(List<PublicProjectId> projects, Instant startTimestamp, Instant endTimestamp,
			Set<String> excludedUsers) throws StorageException {
		Set<String> uniqueUsers = new HashSet<>();
		for (PublicProjectId project : projects) {
			uniqueUsers.addAll(getUniqueUsers(project, startTimestamp, endTimestamp));
		}
		// Excluded names are digested first because the stored sets hold digests, not plain
		// usernames.
		uniqueUsers.removeAll(anonymize(excludedUsers));
		return uniqueUsers.size();
	}

	/**
	 * Returns a set of all known unique (anonymized) users between the given timestamps for the given project.
	 */
	public Set<String> getUniqueUsers(PublicProjectId project, Instant startTimestamp, Instant endTimestamp)
			throws StorageException {
		// The start key includes the whole start day, even if startTimestamp lies later in that
		// day.
		byte[] startKey = makeKey(truncateToStartOfDay(startTimestamp), project);
		// Subtracting one millisecond from the end day's start makes the end day exclusive,
		// provided the scan end bound is inclusive; with start and end on the same day the range
		// is empty.
		byte[] endKey = makeKey(truncateToStartOfDay(endTimestamp) - 1, project);
		ResultListCallback<HashSet<String>> callback = new ResultListCallback<>();
		store.scan(startKey, endKey, callback);
		// Sets from different days are merged, so a user active on several days is counted once.
		return CollectionUtils.unionSetAll(callback.getResultOrThrowException());
	}

	private static HashSet<String> deserialize(byte[] valueBytes) throws StorageException {
		if (valueBytes == null) {
			return new HashSet<>();
		}
		return StorageUtils.deserialize(valueBytes);
	}

	/**
	 * Removes all entries which have a timestamp older than the given timestamp.
	 */
	public void purgeEntriesOlderThan(Instant thresholdTimestamp) throws StorageException {
		// Every key of all projects is listed, since the timestamp sits behind the project id and
		// cannot be range-scanned across projects.
		List<byte[]> keys = StorageUtils.listKeys(store);
		List<byte[]> keysToDelete = CollectionUtils.filter(keys,
				key -> hasTimestampOlderThan(key, thresholdTimestamp));
		store.remove(keysToDelete);
	}

	private static boolean hasTimestampOlderThan(byte[] key, Instant thresholdTimestamp) {
		// The last eight bytes are the epoch-millis timestamp written by makeKey.
		byte[] timestampBytes = Arrays.copyOfRange(key, key.length - 8, key.length);
		Instant timestamp = Instant.ofEpochMilli(ByteArrayUtils.byteArrayToLong(timestampBytes));
		return timestamp.isBefore(thresholdTimestamp);
	}

}
