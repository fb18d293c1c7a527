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
 * We index the users who are actively doing anything on a project. To calculate
 * the number of active users for a single day, we keep track of individual
 * days. The key contains the date of the current day and the project ID. The
 * value consists of the hashed IDs of all users, that were actively doing
 * something on the project on this day.
 *
 */
@Index(name = ProjectUserActivityIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BACKUP }, valueClasses = String.class)
public class ProjectUserActivityIndex extends IndexBase implements IGlobalIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "project-user-activity";

	// Zero byte between the project ID and the timestamp. Every key ends in exactly Long.BYTES
	// timestamp bytes, which the purge logic reads back from the end of the key.
	private static final byte[] SEPARATOR = { 0 };

	/** Constructor. */
	public ProjectUserActivityIndex(IStore store) {
		super(store);
	}

	/** Record activity of {@code usernames} on {@code project}. */
	public void recordActivity(PublicProjectId project, Collection<String> usernames, long timestamp)
			throws StorageException {
		// Several calls on the same UTC day all map to one key and so merge into one set. For
		// example, 10:00 and 23:59 UTC both map to midnight UTC.
		long timestampAtStartOfDay = truncateToStartOfDay(Instant.ofEpochMilli(timestamp));
		byte[] key = makeKey(timestampAtStartOfDay, project);
		// The lock is per project, so two writers on the same project cannot both read the old set
		// and then overwrite each other's additions.
		Lock lock = store.obtainLock(project.toString());
		try {
			lock.lock();
			// A missing key yields an empty set, so the first activity of a day creates the entry.
			HashSet<String> value = deserialize(store.get(key));
			// Only MD5 hex digests are stored, never raw usernames. Duplicates across calls
			// collapse because the value is a set.
			value.addAll(ProjectUserActivityIndex.anonymizeUserNames(usernames));
			store.put(key, StorageUtils.serialize(value));
		} finally {
			lock.unlock();
		}
	}

	/** Anonymize usernames by calculating a hex encoded MD5 hash from them. */
	public static Set<String> anonymizeUserNames(Collection<String> usernames) {
		// Hashing is deterministic, so the same username always produces the same digest. That is
		// what lets exclusion and union work on hashed values.
		return new HashSet<>(CollectionUtils.map(usernames, Digester::createMD5Digest));
	}

	/**
	 * Create a store-key for {@code project}, using {@code timestamp} as the
	 * time of day. The pattern for the key is
	 * [projectName][0-byte][timestampmillis].
	 * 
	 * @param timestamp
	 *            A timestamp that must have been normalized to the start of a
	 *            day by using {@link #truncateToStartOfDay(Instant)}.
	 */
	private static byte[] makeKey(long timestamp, PublicProjectId project) {
		// Keys of one project share the same prefix, so a scan from one project's start key to its
		// end key stays within that project when the timestamp bytes sort in time order.
		return ByteArrayUtils.concat(StringUtils.stringToBytes(project.toString()), SEPARATOR,
				ByteArrayUtils.longToByteArray(timestamp));
	}

	/**
	 * Truncate timestamp to start of the day and return its milliseconds
	 * representation.
	 */
	private static long truncateToStartOfDay(Instant timestamp) {
		// Truncation to DAYS works on the UTC timeline, independent of the JVM time zone.
		return timestamp.truncatedTo(ChronoUnit.DAYS).toEpochMilli();
	}

	/**
	 * Count users that were actively doing something on the given projects in
	 * the given time frame. {@code startTimestamp} is inclusive,
	 * {@code endTimestamp} is exclusive. Excludes users that are in
	 * {@code excludedUsers}.
	 * <p>
	 * NOTE: Since users are not updated actively, there might be close to 24h
	 * of users in the results that should not be there.
	 */
	public Integer getNumberOfUniqueUsers(List<PublicProjectId> projects, Instant startTimestamp, Instant endTimestamp,
			Set<String> excludedUsers) throws StorageException {
		Set<String> uniqueUsers = new HashSet<>();
		for (PublicProjectId project : projects) {
			// Union across projects, so a user active on several projects counts once.
			uniqueUsers.addAll(getUniqueUsers(project, startTimestamp, endTimestamp));
		}

		// Excluded names are hashed the same way as recorded names before removal. Raw names would
		// never match.
		uniqueUsers.removeAll(ProjectUserActivityIndex.anonymizeUserNames(excludedUsers));
		return uniqueUsers.size();
	}

	/**
	 * Return the anonymized usernames that were active on the given project in
	 * the given time frame. {@code startTimestamp} is inclusive,
	 * {@code endTimestamp} is exclusive.
	 * <p>
	 * NOTE: Since users are not updated actively, there might be close to 24h
	 * of users in the results that should not be there.
	 */
	public Set<String> getUniqueUsers(PublicProjectId project, Instant startTimestamp, Instant endTimestamp)
			throws StorageException {
		// The start is rounded down to midnight, so the whole first day is included even if
		// startTimestamp falls mid-day. This is the source of the extra users mentioned above.
		byte[] startKey = makeKey(truncateToStartOfDay(startTimestamp), project);
		// Subtracting one millisecond ends the range just before the day that contains
		// endTimestamp, so that day is left out. For example, an end of day 5 at 12:00 gives an
		// end key of day 4 at 23:59:59.999, which leaves out day 5 even though its morning lies
		// before endTimestamp.
		byte[] endKey = makeKey(truncateToStartOfDay(endTimestamp) - 1L, project);
		ResultListCallback<HashSet<String>> callback = new ResultListCallback<>();
		store.scan(startKey, endKey, callback);
		return CollectionUtils.unionSetAll(callback.getResultOrThrowException());
	}

	/** Deserialize {@code valueBytes}, or return an empty HashSet if it is null. */
	private static HashSet<String> deserialize(byte[] valueBytes) throws StorageException {
		if (valueBytes == null) {
			return new HashSet<>();
		}
		@SuppressWarnings("unchecked")
		HashSet<String> value = (HashSet<String>) StorageUtils.deserialize(valueBytes);
		return value;
	}

	/**
	 * Purge all keys that have a timestamp older than
	 * {@code thresholdTimestamp}. We assume that our {@link Instant}s are always
	 * converted to UTC when creating keys. See
	 * {@link ProjectUserActivityIndex#makeKey}.
	 */
	public void purgeEntriesOlderThan(Instant thresholdTimestamp) throws StorageException {
		// Lists every key across all projects. The age check below relies only on the trailing 8
		// bytes.
		List<byte[]> keys = StorageUtils.listKeys(store);
		List<byte[]> keysToDelete = CollectionUtils.filter(keys,
				key -> hasTimestampOlderThan(key, thresholdTimestamp));
		store.remove(keysToDelete);
	}

	/**
	 * Assume key is constructed to have a timestamp as last 8 bytes. Return
	 * true if that timestamp is older than {@code thresholdTimestamp}.
	 */
	private static boolean hasTimestampOlderThan(byte[] key, Instant thresholdTimestamp) {
		// Assumes every key is at least Long.BYTES long. makeKey guarantees this for the keys it
		// produces.
		byte[] timestampBytes = Arrays.copyOfRange(key, key.length - Long.BYTES, key.length);
		Instant timestamp = Instant.ofEpochMilli(ByteArrayUtils.byteArrayToLong(timestampBytes));
		return timestamp.isBefore(thresholdTimestamp);
	}
}
