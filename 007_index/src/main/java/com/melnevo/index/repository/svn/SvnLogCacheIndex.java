package com.melnevo.index.repository.svn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.ByteArrayComparator;
import org.solmerio.engine.persistence.store.util.ResultListCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Caches the SVN log to minimize traffic to the SVN server. Only facts that will remain stable independent of
 * pre-processing should be cached here. This prevents costly invalidations when the CSA changes.
 */
@Index(name = "(dynamic)", valueClasses = {SvnChangeEntry.class}, options = {EStorageOption.COMMIT_ISOLATED,
		EStorageOption.NO_ROLLBACK})
public class SvnLogCacheIndex extends ProjectIndexWithDynamicNameBase {

	/** Index name constant. */
	public static final String NAME = "svn-log-cache";

	/** Separator to distinguish parts in the key: BYTE 1 REVISION */
	private static final byte[] REVISION_SEPARATOR = {1};

	/** Separator to distinguish parts in the key: BYTE 2 TIMESTAMP */
	private static final byte[] TIMESTAMP_SEPARATOR = {2};

	/** key to store revision when inserting externals info */
	private static final byte[] EXTERNAL_INFOS_PREFIX = {3};

	/** prefix for persisted entries key in WAL-based log caches */
	private static final byte[] PERSISTED_CHANGE_ENTRY_PREFIX = {4};

	/** Key to store the latest timestamp for which external infos have been persisted. */
	private static final byte @NonNull [] LATEST_EXTERNAL_INFOS_TIMESTAMP_KEY = StringUtils
			.stringToBytes("##latest##");

	// The store is handed to the base class, which owns it; this class only builds keys and values
	// for it.
	public SvnLogCacheIndex(IStore store) {
		super(store);
	}

	/** Inserts SVN log entries. */
	public void insertLogEntries(List<SvnChangeEntry> entries) throws StorageException {
		PairList<byte[], byte[]> keysValues = new PairList<>();

		for (SvnChangeEntry entry : entries) {
			// Each entry is stored twice: by revision for direct lookup, and by timestamp pointing
			// back to the revision.
			keysValues.add(makeRevisionKey(entry.getRepositoryRoot(), entry.getRevision()),
					StorageUtils.serialize(entry));
			keysValues.add(makeTimestampKey(entry.getRepositoryRoot(), entry.getTimestamp()),
					makeRevisionValue(entry.getRevision(), false));
		}

		store.put(keysValues);
	}

	/** Adds a timestamp to revision mapping. */
	public void insertTimestampToRevisionMapping(long timestamp, long revision, String repositoryRoot)
			throws StorageException {
		store.put(makeTimestampKey(repositoryRoot, timestamp), makeRevisionValue(revision, true));
	}

	/** Builds an timestamped revision value. */
	private static byte[] makeRevisionValue(long revision, boolean isArtificial) {
		if (isArtificial) {
			// The sign marks an artificial revision; readers take the absolute value, so revision
			// 42 is stored as -42 and read back as 42.
			revision = -revision;
		}
		return ByteArrayUtils.longToByteArray(revision);
	}

	/** Extracts the revision from a timestamped revision value. */
	private static long extractRevisionValue(byte[] value) {
		return Math.abs(ByteArrayUtils.byteArrayToLong(value));
	}

	/**
	 * Returns true if the associated revision is artificial, i.e. not an official revision but an depointed timestamp.
	 */
	private static boolean isArtificialRevision(byte[] value) {
		// Revision 0 cannot be marked this way, because -0 equals 0 and is never negative.
		return ByteArrayUtils.byteArrayToLong(value) < 0;
	}

	/** Builds the KV key for a given repository and timestamp. */
	private static byte[] makeTimestampKey(String repositoryRoot, long timestamp) {
		return makeTimestampKey(StringUtils.stringToBytes(repositoryRoot), timestamp);
	}

	/** Builds the KV key for a given repository and timestamp. */
	private static byte[] makeTimestampKey(byte[] repositoryRoot, long timestamp) {
		// The separator byte keeps timestamp keys apart from revision keys of the same repository
		// root, so scans over one kind never return the other.
		return ByteArrayUtils.concat(repositoryRoot, TIMESTAMP_SEPARATOR, ByteArrayUtils.longToByteArray(timestamp));
	}

	/** Builds the KV key for a given repository and revision. */
	private static byte[] makeRevisionKey(String repositoryRoot, long revision) {
		return ByteArrayUtils.concat(StringUtils.stringToBytes(repositoryRoot), REVISION_SEPARATOR,
				ByteArrayUtils.longToByteArray(revision));
	}

	/** Returns the cached repository log for a given revision key. Throws exception if it was not found. */
	public SvnChangeEntry getRepositoryLog(String repositoryRoot, long revision) throws StorageException {
		return StorageUtils.deserialize(store.get(makeRevisionKey(repositoryRoot, revision)));
	}

	/** Returns all repository logs after the given revision, sorted. */
	public List<SvnChangeEntry> getLogEntriesAfter(String repositoryRoot, long revision) throws StorageException {
		ResultListCallback<SvnChangeEntry> callback = new ResultListCallback<>();
		// The scan starts at revision + 1, so the given revision itself is not included.
		store.scan(makeRevisionKey(repositoryRoot, revision + 1), makeRevisionKey(repositoryRoot, Long.MAX_VALUE),
				callback);

		List<SvnChangeEntry> result = callback.getResultOrThrowException();
		// Entries are sorted afterwards because scan results are not guaranteed to arrive in key
		// order.
		Collections.sort(result);
		return result;
	}

	/**
	 * Retrieves the associated revision for the given timestamp. Checks for an exact match and returns an Optional. An
	 * Optional.empty() is returned if there is no exact match. The value might also be an artificial revision.
	 */
	public Optional<Long> getRevisionForExactTimestamp(String repositoryRoot, long timestamp) throws StorageException {
		byte[] value = store.get(makeTimestampKey(repositoryRoot, timestamp));
		if (value == null) {
			return Optional.empty();
		}
		return Optional.of(extractRevisionValue(value));
	}

	/** Retrieves the origin SVN revision for the given timestamp. */
	public long getOriginRevisionForTimestamp(String repositoryRoot, long timestamp) throws StorageException {
		byte[] repositoryRootBytes = StringUtils.stringToBytes(repositoryRoot);

		// Exact timestamp
		byte[] exactMatch = store.get(makeTimestampKey(repositoryRootBytes, timestamp));
		// An exact hit may be an artificial revision; only its absolute value is returned.
		if (exactMatch != null) {
			return extractRevisionValue(exactMatch);
		}

		// Start with at most one day and increase search window if nothing found
		long delta = 1000L * 60 * 60 * 24;
		long upperKey = timestamp;
		long lowerKey = Math.max(0, upperKey - delta);
		// The window goes backwards from the timestamp: 1 day, then 2 more, then 4 more, and so
		// on, until it reaches time 0.
		while (upperKey > 0) {
			final AtomicLong maxRevision = new AtomicLong();

			// The scan callback may run on several threads, so the maximum is collected in an
			// atomic value.
			store.scan(makeTimestampKey(repositoryRootBytes, lowerKey),
					makeTimestampKey(repositoryRootBytes, upperKey),
					(key, value) -> maxRevision.accumulateAndGet(extractRevisionValue(value), Math::max));

			final long computedMaxRevision = maxRevision.get();
			// A maximum of 0 means nothing was found in this window, since the value starts at 0.
			if (computedMaxRevision > 0) {
				// Found a revision in the time interval
				return computedMaxRevision;
			}

			delta *= 2;
			upperKey = lowerKey;
			lowerKey = Math.max(0, upperKey - delta);
		}

		// 0 is returned when no revision exists at or before the timestamp.
		return 0;
	}

	/**
	 * Inserts externals infos. The timestamp of the externals must be greater (more recent) than any previously
	 * inserted externals infos timestamp.
	 */
	public void insertExternalInfos(long timestamp, SvnExternalsInfo externalInfos) throws StorageException {
		byte[] latestTimestampBytes = store.get(LATEST_EXTERNAL_INFOS_TIMESTAMP_KEY);
		if (latestTimestampBytes != null) {
			long latestTimestamp = ByteArrayUtils.byteArrayToLong(latestTimestampBytes);
			// Timestamps must strictly increase; an equal timestamp is also rejected, so an
			// existing snapshot is never overwritten.
			if (timestamp <= latestTimestamp) {
				throw new StorageException("May not insert external infos for timestamp " + timestamp
						+ " as already stored for larger timestamp " + latestTimestamp
						+ " (violation of chronological insertion)");
			}
		}

		// Because the latest-timestamp key is written before the data, a failure between the two
		// puts leaves a pointer to a missing entry.
		store.put(LATEST_EXTERNAL_INFOS_TIMESTAMP_KEY, ByteArrayUtils.longToByteArray(timestamp));
		store.put(makeExternalInfosKey(timestamp), StorageUtils.serialize(externalInfos));
	}

	/** key where externals info is stored. */
	private static byte[] makeExternalInfosKey(long timestamp) {
		return ByteArrayUtils.concat(EXTERNAL_INFOS_PREFIX, ByteArrayUtils.longToByteArray(timestamp));
	}

	/**
	 * Returns the latest svn:external / linked WC info or an empty info if none have been inserted before.
	 */
	public SvnExternalsInfo getLatestExternalInfos() throws StorageException {
		byte[] latestTimestampBytes = store.get(LATEST_EXTERNAL_INFOS_TIMESTAMP_KEY);
		if (latestTimestampBytes == null) {
			return new SvnExternalsInfo();
		}

		long latestTimestamp = ByteArrayUtils.byteArrayToLong(latestTimestampBytes);
		return StorageUtils.deserialize(store.get(makeExternalInfosKey(latestTimestamp)));
	}

	/**
	 * Returns the external infos for the given {@code timestamp}. If external infos for that exact timestamp were not
	 * stored yet, the closest possible approximation will be returned. For timestamps smaller than the smallest
	 * insertion, this will return {@code null}. If no external infos have been inserted at all, this will also return
	 * {@code null}.
	 */
	public SvnExternalsInfo getExternalInfos(long timestamp) throws StorageException {
		byte[] latestTimestampBytes = store.get(LATEST_EXTERNAL_INFOS_TIMESTAMP_KEY);
		if (latestTimestampBytes == null) {
			return null;
		}
		long latestTimestamp = ByteArrayUtils.byteArrayToLong(latestTimestampBytes);
		// Any timestamp at or after the latest insertion resolves to the latest snapshot without
		// scanning.
		if (timestamp >= latestTimestamp) {
			return StorageUtils.deserialize(store.get(makeExternalInfosKey(latestTimestamp)));
		}

		return scanForClosestExternalInfos(timestamp);
	}

	/** Scans the DB for the closest available timestamp for the given one or {@code null} if not found. */
	private SvnExternalsInfo scanForClosestExternalInfos(long timestamp) throws StorageException {
		// Start with at most five minutes and increase search window if nothing found
		long delta = Duration.ofMinutes(5).toMillis();
		// The upper bound is one past the timestamp so that a snapshot at exactly that timestamp
		// is included in the first window.
		long upperKey = timestamp + 1;
		long lowerKey = Math.max(0, upperKey - delta);
		// The window starts at five minutes and doubles on every step backwards; null results only
		// when nothing exists down to time 0.
		while (upperKey > 0) {
			Pair<byte[], byte[]> bestKeyAndValue = getBestKeyAndValue(lowerKey, upperKey);
			if (bestKeyAndValue.getSecond() != null) {
				return StorageUtils.deserialize(bestKeyAndValue.getSecond());
			}

			delta *= 2;
			upperKey = lowerKey;
			lowerKey = Math.max(0, upperKey - delta);
		}

		return null;
	}

	/**
	 * Returns the KV pair with the largest key in the given time interval whose value is not null or null pairs if
	 * nothing was found.
	 */
	private Pair<byte[], byte[]> getBestKeyAndValue(long lowerKey, long upperKey) throws StorageException {
		Pair<byte[], byte[]> bestKeyAndValue = new Pair<>(null, null);
		store.scan(makeExternalInfosKey(lowerKey), makeExternalInfosKey(upperKey), ((key, value) -> {
			// The scan may call back concurrently, so updates to the pair are synchronized to keep
			// key and value in step.
			synchronized (bestKeyAndValue) {
				if (bestKeyAndValue.getFirst() == null
						|| ByteArrayComparator.INSTANCE.compare(bestKeyAndValue.getFirst(), key) < 0) {
					bestKeyAndValue.setFirst(key);
					bestKeyAndValue.setSecond(value);
				}
			}
		}));
		return bestKeyAndValue;
	}

	/** Returns true if the index was not used yet. */
	public boolean isEmpty() throws StorageException {
		return store.get(LATEST_EXTERNAL_INFOS_TIMESTAMP_KEY) == null;
	}

	/**
	 * Invalidates cache information that starts at {@code timestamp} up until the most recent entry. If no information
	 * exists for the given timestamp, items with a higher timestamp are removed. Entries with a lower timestamp are
	 * kept.
	 */
	public void invalidateInformationStartingFrom(long timestamp, Collection<String> affectedRepositoryRoots)
			throws StorageException {
		// Remove external infos
		StorageUtils.deleteRange(store, makeExternalInfosKey(timestamp), makeExternalInfosKey(Long.MAX_VALUE));
		// Remove the latest external infos timestamp
		store.remove(LATEST_EXTERNAL_INFOS_TIMESTAMP_KEY);

		// Remove revision and timestamp metadata
		List<byte[]> deletedKeys = Collections.synchronizedList(new ArrayList<>());
		for (String repositoryRoot : affectedRepositoryRoots) {
			byte[] startKey = makeTimestampKey(repositoryRoot, timestamp);
			byte[] endKey = makeTimestampKey(repositoryRoot, Long.MAX_VALUE);

			store.scan(startKey, endKey, (key, value) -> {
				deletedKeys.add(key);

				long revision = extractRevisionValue(value);
				// Artificial mappings have no revision entry, so only their timestamp key is
				// deleted.
				if (!isArtificialRevision(value)) {
					deletedKeys.add(makeRevisionKey(repositoryRoot, revision));
				}
			});
		}
		// Keys are only collected during the scan and removed afterwards, so the store is not
		// changed while it is being scanned.
		store.remove(deletedKeys);
	}

	/** Saves a list of entries without checking uniqueness of revision or consistency of timestamps. */
	public void persistChangeEntries(List<SvnChangeEntry> entries) throws StorageException {
		PairList<byte[], byte[]> keysValues = new PairList<>();

		for (SvnChangeEntry entry : entries) {
			// Entries with the same timestamp share one key, so the later one replaces the earlier
			// one.
			keysValues.add(makePersistedChangeEntryKey(entry.getTimestamp()),
					StorageUtils.serialize(entry));
		}

		store.put(keysValues);
	}

	/** Returns a new key for a persisted entry in a WAL-based log cache. */
	private static byte[] makePersistedChangeEntryKey(long timestamp) {
		return ByteArrayUtils.concat(PERSISTED_CHANGE_ENTRY_PREFIX, ByteArrayUtils.longToByteArray(timestamp));
	}

	/**
	 * Retrieves a list of persisted entries starting at the given timestamp, sorted by timestamp.
	 */
	public List<SvnChangeEntry> getPersistedEntries(long afterTimestamp) throws StorageException {
		byte[] beginKey = makePersistedChangeEntryKey(afterTimestamp);
		byte[] endKey = makePersistedChangeEntryKey(Long.MAX_VALUE);
		ResultListCallback<SvnChangeEntry> callback = new ResultListCallback<>();
		store.scan(beginKey, endKey, callback);
		List<SvnChangeEntry> result = callback.getResultOrThrowException();
		// Results are sorted by timestamp so that callers get them in order, whatever order the
		// scan delivers them in.
		Collections.sort(result, Comparator.comparing(SvnChangeEntry::getTimestamp));
		return result;
	}
}
