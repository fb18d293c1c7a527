package com.melnevo.core.log;

import com.melnevo.core.log.worker.ShortWorkerLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ResultListCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Base class for all indexes used for storing logs.
 */
public abstract class LogIndexBase<SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase>
		extends IndexBase
		implements IRollbackableIndex {

	/**
	 * Single-byte keys that share no prefix with the level partitions (1 to 5) or with the detail
	 * partition, so prefix scans over log entries never pick them up.
	 */
	private static final byte[] FREQUENCIES_KEY = {-1};
	private static final byte[] CUT_OFF_FLAG_KEY = {-2};

	private static final String LOCK_NAME = "lock";

	/**
	 * Prefix to use for storing detail logs.
	 */
	private static final byte[] DETAIL_PARTITION_PREFIX = ByteArrayUtils.longToByteArray(4);

	protected LogIndexBase(IStore store) {
		super(store);
	}

	/**
	 * Returns an array of the frequency of the different log levels. The array contains exactly one entry for
	 * each {@link EIndexLogLevel}.
	 */
	public int[] getLogLevelFrequencies() throws StorageException {
		byte[] value = store.get(FREQUENCIES_KEY);
		if (value == null) {
			// With no counters stored yet, every level reports zero.
			return new int[EIndexLogLevel.values().length];
		}
		return StorageUtils.deserialize(value);
	}

	/**
	 * Inserts a new short log entry and given detail log entry into the store. The detail log contains more details
	 * about the short log and can be {@code null} if no detail log entry is found.
	 */
	public void insertLog(SHORT_LOG_ENTRY shortLog, @Nullable DETAILED_LOG_ENTRY detailedLog)
			throws StorageException {
		insertEntryWithTimeAdjustment(shortLog);
		// The detailed log takes over the short log's ID only after insertEntryWithTimeAdjustment
		// has assigned the fresh suffix, so both records share one key suffix.
		if (detailedLog != null) {
			detailedLog.setId(shortLog.getId());
			byte[] key = makeKey(DETAIL_PARTITION_PREFIX, shortLog.getId());
			store.put(key, StorageUtils.serialize(detailedLog));
		}
	}

	/**
	 * Makes a key for the timestamp index.
	 */
	public static byte[] makeTimestampKey(EIndexLogLevel logLevel,
			LogEntryIdentifier entryIdentifier) {
		return makeTimestampKey(logLevel.storagePrefix, entryIdentifier.timestamp(), entryIdentifier.suffix());
	}

	private static byte[] makeTimestampKey(byte[] keyPrefix, long timestamp, long uniqueSequenceNumber) {
		byte[] part1 = makeTimestampKey(keyPrefix, timestamp);
		return ByteArrayUtils.concat(part1, ByteArrayUtils.longToByteArray(uniqueSequenceNumber));
	}

	private static byte[] makeKey(byte[] keyPrefix, LogEntryIdentifier entryIdentifier) {
		return ByteArrayUtils.concat(keyPrefix, ByteArrayUtils.longToByteArray(entryIdentifier.timestamp()),
				ByteArrayUtils.longToByteArray(entryIdentifier.suffix()));
	}

	/**
	 * Makes a key for the timestamp index.
	 */
	private static byte[] makeTimestampKey(byte[] keyPrefix, long timestamp) {
		return ByteArrayUtils.concat(keyPrefix, ByteArrayUtils.longToByteArray(timestamp));
	}

	private void insertEntryWithTimeAdjustment(SHORT_LOG_ENTRY shortLog) throws StorageException {
		// The store-wide lock makes the read-modify-write of the frequency counters atomic with
		// respect to other inserts, deletes and purges.
		Lock lock = store.obtainLock(LOCK_NAME);
		lock.lock();
		try {
			// Give the entry a fresh ID suffix so that entries with the same timestamp get distinct keys in the index.
			shortLog.setId(shortLog.getId().withSuffix(LogEntryIdentifier.freshLogEntrySuffix()));
			EIndexLogLevel level = EIndexLogLevel.fromLogEntry(shortLog);
			int[] frequencies = getLogLevelFrequencies();
			frequencies[level.ordinal()]++;

			// The entry and its updated frequency are written in one batch, so that the count
			// matches the stored entries.
			PairList<byte[], byte[]> values = PairList.from(makeKey(level.storagePrefix, shortLog.getId()),
					StorageUtils.serialize(shortLog));
			values.add(FREQUENCIES_KEY, StorageUtils.serialize(frequencies));
			store.put(values);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Retrieves the detail log for a given log entry identifier.
	 */
	public DETAILED_LOG_ENTRY getDetailedLog(LogEntryIdentifier logEntryIdentifier) throws StorageException {
		byte[] bytes = store.get(
				makeTimestampKey(DETAIL_PARTITION_PREFIX, logEntryIdentifier.timestamp(), logEntryIdentifier.suffix()));
		return StorageUtils.deserialize(bytes);
	}

	/**
	 * Retrieves the detail log for a given timestamp.
	 */
	@VisibleForTesting
	@Deprecated
	public DETAILED_LOG_ENTRY getDetailedLog(long timestamp) throws StorageException {
		// A timestamp-only prefix can match several entries that differ only in suffix. An empty
		// result returns null.
		PairList<byte[], byte[]> result = store.getEntriesStartingWith(
				makeTimestampKey(DETAIL_PARTITION_PREFIX, timestamp));
		if (result.size() == 1) {
			return StorageUtils.deserialize(result.getSecond(0));
		} else if (result.size() > 1) {
			throw new StorageException(
					"More than one entry found for the given timestamp. Please query by providing the ID, too.");
		}
		return null;
	}
	/**
	 * Retrieves one short logs for the given timestamps.
	 * <p>
	 * If a timestamp is given for which multiple short logs exist, and arbitrary one of them will be selected.
	 * If no short log exists for a timestamp, {@code null} is returned at its position.
	 */
	public List<SHORT_LOG_ENTRY> getShortLogs(List<Long> timestamps) throws StorageException {
		return CollectionUtils
				.mapWithException(timestamps, timestamp -> getFirstMatchingShortLogEntry(timestamp));
	}

	private SHORT_LOG_ENTRY getFirstMatchingShortLogEntry(Long timestamp) throws StorageException {
		// Levels are checked in enum order, so an INFO entry wins over a later level at the same
		// timestamp.
		var keysToCheck = CollectionUtils
				.map(EIndexLogLevel.values(), level -> makeTimestampKey(level.storagePrefix, timestamp));
		for (var key : keysToCheck) {
			var entriesForKey = store.getEntriesStartingWith(List.of(key), storedKey -> storedKey,
					value -> StorageUtils.<SHORT_LOG_ENTRY>deserialize(value));
			if (!entriesForKey.isEmpty()) {
				return entriesForKey.getSecond(0);
			}
		}
		return null;
	}

	/**
	 * Removes all data in the index.
	 */
	public void clearAll() throws StorageException {
		Lock lock = store.obtainLock(LOCK_NAME);
		lock.lock();
		try {
			StorageUtils.clearStore(store);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns a list of  entries between two timestamps.
	 * These entries will only include short log entries.
	 */
	public List<SHORT_LOG_ENTRY> getEntries(EIndexLogLevel level, long startTimestamp, long endTimestamp)
			throws StorageException {
		ResultListCallback<SHORT_LOG_ENTRY> callback = new ResultListCallback<>();
		byte[] startKey = makeTimestampKey(level.storagePrefix, startTimestamp);
		// The scan starts at the first key with startTimestamp and ends at the key for
		// endTimestamp without a suffix, so the upper bound covers only keys strictly before
		// endTimestamp, assuming an exclusive end key.
		byte[] endKey = makeTimestampKey(level.storagePrefix, endTimestamp);
		store.scan(startKey, endKey, callback);
		List<SHORT_LOG_ENTRY> result = callback.getResultOrThrowException();
		// Entries are sorted by their natural order after the scan, not by the order of the keys.
		Collections.sort(result);
		return result;
	}

	/** Removes the given keys and corresponding log short entries and detail logs. */
	public void delete(List<byte[]> keys) throws StorageException {
		Lock lock = store.obtainLock(LOCK_NAME);
		lock.lock();
		try {
			// A threshold of zero removes every given key along with its detail entry.
			purge(keys, 0);
			// Frequencies are recounted from the stored keys rather than decremented, so keys that
			// do not exist cannot push the counts out of step.
			int[] newFrequencies = new int[ELogLevel.values().length];
			for (EIndexLogLevel level : EIndexLogLevel.values()) {
				newFrequencies[level.ordinal()] = StorageUtils.listKeysStartingWith(level.storagePrefix, store).size();
			}
			store.put(FREQUENCIES_KEY, StorageUtils.serialize(newFrequencies));
		} finally {
			lock.unlock();
		}
	}
	/** Truncate old log entries while keeping the latest {@code retainCount} for every log level. */
	public void purge(int retainCount) throws StorageException {
		Lock lock = store.obtainLock(LOCK_NAME);
		lock.lock();
		try {
			int[] newFrequencies = new int[ELogLevel.values().length];
			for (EIndexLogLevel level : EIndexLogLevel.values()) {
				newFrequencies[level.ordinal()] =
						purge(StorageUtils.listKeysStartingWith(level.storagePrefix, store), retainCount);
			}
			store.put(FREQUENCIES_KEY, StorageUtils.serialize(newFrequencies));
		} finally {
			lock.unlock();
		}
	}

	private int purge(List<byte[]> keys, int threshold) throws StorageException {
		if (keys.size() <= threshold) {
			return keys.size();
		}
		// Keys come in store order, which is ascending by timestamp within one level prefix, so
		// the oldest entries sit at the front and the newest {@code threshold} keys are kept.
		List<byte[]> shortEntryKeysToRemove = keys.subList(0, keys.size() - threshold);
		List<byte[]> keysToRemove = new ArrayList<>(shortEntryKeysToRemove);
		for (byte[] key : shortEntryKeysToRemove) {
			// The detail key is rebuilt from the short key, because both share the same timestamp
			// and suffix layout under different prefixes.
			byte[] detailEntryKey = makeTimestampKey(DETAIL_PARTITION_PREFIX, getTimestampFromKey(key), getIdSuffixFromKey(key));
			keysToRemove.add(detailEntryKey);
		}
		store.remove(keysToRemove);
		// keysToRemove is never empty here, since this point is only reached when at least one key
		// is beyond the threshold.
		if (!keysToRemove.isEmpty()) {
			store.put(CUT_OFF_FLAG_KEY, ByteArrayUtils.intToByteArray(1));
		}
		// Returns the number of entries kept, which becomes the new frequency for that level when
		// purging by retain count.
		return threshold;
	}

	private static long getTimestampFromKey(byte[] key) {
		// The key ends with two 8-byte longs, the timestamp and then the ID suffix, so the
		// timestamp starts 16 bytes from the end whatever the length of the prefix.
		int startIndex = key.length - 16;
		int endIndexExclusive = startIndex + Long.BYTES;
		byte[] timestampPart = Arrays.copyOfRange(key, startIndex, endIndexExclusive);
		return ByteArrayUtils.byteArrayToLong(timestampPart);
	}

	private static long getIdSuffixFromKey(byte[] key) {
		// The ID suffix is the last 8 bytes of both short-entry keys and detail keys.
		byte[] idSuffixPart = Arrays.copyOfRange(key, key.length - 8, key.length);
		return ByteArrayUtils.byteArrayToLong(idSuffixPart);
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) {
		// Log entries are not rolled back.
	}

	public boolean hasBeenTruncated() throws StorageException {
		return store.get(CUT_OFF_FLAG_KEY) != null;
	}

	/**
	 * The supported log levels of the index.
	 */
	public enum EIndexLogLevel {

		// Prefixes start at 1 to avoid confusion with the detail log prefix
		INFO(1), WARN(2), ERROR(3), FATAL(4), DEBUG(5);

		private final byte[] storagePrefix;

		EIndexLogLevel(int prefixValue) {
			this.storagePrefix = new byte[]{(byte) prefixValue};
		}

		/** Determines the log level based on the contents of the short log entry. That is, whether it contains warnings or errors. */
		public static EIndexLogLevel fromLogEntry(ShortLogEntryBase entry) {
			// A failed worker log counts as FATAL even when all of its message counts are zero.
			if (entry instanceof ShortWorkerLog shortWorkerLog && shortWorkerLog.hasFailed()) {
				return FATAL;
			}
			// The highest severity with a nonzero count decides the level. Debug counts never
			// change the level.
			if (entry.getFatalCount() > 0) {
				return FATAL;
			}
			if (entry.getErrorCount() > 0) {
				return ERROR;
			}
			if (entry.getWarningCount() > 0) {
				return WARN;
			}
			return INFO;
		}
	}
}
