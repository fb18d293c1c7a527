package com.melnevo.core.log.worker;

import com.google.common.base.Preconditions;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.melnevo.core.log.LogIndexBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Back-end for mapping digested log entries to the timestamps of the worker logs
 * they occurred in.
 */
public abstract class WorkerLogDigestIndexBase extends IndexBase implements IRollbackableIndex {

	/** Ubyte 100 prefix for digest entries */
	private static final byte[] DIGEST_PREFIX = { 100 };

	/** Ubyte 116 prefix for timestamp entries */
	private static final byte[] TIMESTAMP_PREFIX = { 116 };

	/** The name of the lock for the operations. */
	private static final String LOCK_NAME = "lock";

	private static final String GENERIFIED_COMMIT_DESCRIPTOR = "<COMMIT_DESCRIPTOR>";

	/**
	 * Constructor. Initializes this index on top of the specified store.
	 */
	protected WorkerLogDigestIndexBase(IStore store) {
		super(store);
	}

	/** Inserts a digest and the corresponding timestamp from a short worker log. */
	@SuppressWarnings("unchecked")
	public void insertDigestForLogEntry(WorkerLogData workerLogData) throws StorageException {
		ShortWorkerLog shortWorkerLog = workerLogData.shortWorkerLog;
		byte[] digest = createDigest(shortWorkerLog, workerLogData.detailedWorkerLog);
		Lock lock = store.obtainLock(LOCK_NAME);
		lock.lock();
		try {
			// The lock makes this read-modify-write of the timestamp list atomic with respect to
			// purging and other inserts.
			ArrayList<Long> timestamps = (ArrayList<Long>) StorageUtils.deserialize(store.get(makeDigestKey(digest)));
			if (timestamps == null) {
				timestamps = new ArrayList<>();
			}

			timestamps.add(shortWorkerLog.getTimestamp());
			// Sorting keeps each stored list ordered by timestamp.
			Collections.sort(timestamps);
			store.put(makeDigestKey(digest), StorageUtils.serialize(timestamps));
			// The reverse mapping from timestamp to digest lets getOccurrences find a log's digest
			// from its timestamp.
			store.put(makeTimestampKey(shortWorkerLog.getTimestamp()), digest);
		} finally {
			lock.unlock();
		}
	}

	private static byte[] createDigest(ShortWorkerLog shortWorkerLog, DetailedWorkerLog detailedLog) {
		Hasher hasher = Hashing.murmur3_128().newHasher();
		// The digest covers the trigger name, the error count, and, when a detailed log exists,
		// the scheduling reason and the generified events. Logs that differ only in commit,
		// timestamps or event order therefore hash alike.
		hasher.putUnencodedChars(shortWorkerLog.getTriggerName());
		hasher.putInt(shortWorkerLog.getErrorCount());

		if (detailedLog == null) {
			return hasher.hash().asBytes();
		}

		// Scheduling reason contains commit counter so we need to generify it
		hasher.putUnencodedChars(generifyCommitDescriptor(detailedLog.getSchedulingReason()));

		List<LoggingEventTransport> sortedUniqueEvents = clusterLogEvents(detailedLog.getLoggingEvents());

		for (LoggingEventTransport loggingEvent : sortedUniqueEvents) {
			hasher.putInt(loggingEvent.getLevel().ordinal());
			hasher.putUnencodedChars(loggingEvent.getMessage());
		}
		return hasher.hash().asBytes();
	}

	private static List<LoggingEventTransport> clusterLogEvents(UnmodifiableList<LoggingEventTransport> loggingEvents) {
		HashSet<LoggingEventTransport> loggingEventTransports = new HashSet<>();
		for (LoggingEventTransport event : loggingEvents) {
			// Only WARN and more severe events are part of the digest. Duplicates collapse in the
			// set only if LoggingEventTransport equality ignores or matches the time passed in.
			if (event.getLevel().getLog4JLevel().isMoreSpecificThan(Level.WARN)) {
				loggingEventTransports
						.add(new LoggingEventTransport(generifyMessage(event.getMessage()), event.getLevel(),
								event.getTime()));
			}
		}
		// Sorting by message makes the hash independent of event order. Events with equal messages
		// keep no defined relative order.
		return loggingEventTransports.stream().sorted(Comparator.comparing(LoggingEventTransport::getMessage)).toList();
	}

	/**
	 * Generify log messages by replacing commit descriptors with a placeholder. We
	 * assume that a message containing the Java marker "\tat" is a stacktrace. If
	 * that is the case, we only keep the lines that start with "at ".
	 */
	@VisibleForTesting
	static String generifyMessage(String message) {
		if (!message.contains("\tat")) {
			return generifyCommitDescriptor(message);
		} else {
			// For stack traces only the frame lines are kept, so the exception message and any
			// commit descriptor in it do not affect the digest.
			return message.lines().filter(line -> line.stripIndent().startsWith("at ")).collect(Collectors.joining("\n"));
		}
	}

	/**
	 * Generify commit descriptors contained in the completeMessage. A commit
	 * descriptor has the following form:
	 * <code>REPOSITORY_IDENTIFIER@TIMESTAMP:COUNTER</code>
	 */
	@VisibleForTesting
	static String generifyCommitDescriptor(String completeMessage) {
		// The '@' pass runs first. Its placeholder contains no digits, so the ':' pass cannot
		// match inside it. Example: "repo@1612345678000:42 done" becomes "<COMMIT_DESCRIPTOR>
		// done".
		completeMessage = generifyCommitDescriptor(completeMessage, '@');
		return generifyCommitDescriptor(completeMessage, ':');
	}

	private static String generifyCommitDescriptor(String message, char indicator) {
		int indicatorIndex = message.indexOf(indicator);
		if (indicatorIndex == -1) {
			return message;
		}

		StringBuilder generifiedMessage = new StringBuilder(message.length());
		int latestSplit = 0;

		while (indicatorIndex != -1) {
			int endIndex = getCommitDescriptorEndIndex(message, indicatorIndex);
			if (endIndex == -1) {
				indicatorIndex = message.indexOf(indicator, indicatorIndex + 1);
				continue;
			}

			int startIndex = getCommitDescriptorStartIndex(message, latestSplit, indicatorIndex);
			if (startIndex == -1) {
				// The search resumes after the digits so the same run is not examined twice.
				indicatorIndex = message.indexOf(indicator, endIndex);
				continue;
			}

			// The placeholder covers the whole word before the indicator through the end of the
			// digit run.
			generifiedMessage.append(message, latestSplit, startIndex).append(GENERIFIED_COMMIT_DESCRIPTOR);
			latestSplit = endIndex;
			indicatorIndex = message.indexOf(indicator, endIndex);
		}

		// No replacement happened, so the original string is returned unchanged.
		if (latestSplit == 0) {
			return message;
		}

		generifiedMessage.append(message, latestSplit, message.length());

		return generifiedMessage.toString();
	}

	private static int getCommitDescriptorStartIndex(String message, int latestSplit, int indicatorIndex) {
		if (indicatorIndex <= 0 || Character.isWhitespace(message.charAt(indicatorIndex - 1))) {
			// Indicator must be contained within a word
			return -1;
		}

		int currentIndex;
		// Scans back to the start of the word, but never past text already copied.
		for (currentIndex = indicatorIndex - 1; currentIndex > latestSplit
				&& !Character.isWhitespace(message.charAt(currentIndex - 1)); currentIndex--) {
		}
		return currentIndex;
	}

	private static int getCommitDescriptorEndIndex(String message, int indicatorIndex) {
		if (indicatorIndex >= message.length() - 1 || !Character.isDigit(message.charAt(indicatorIndex + 1))) {
			// Next character after indicator must be a digit
			return -1;
		}

		int currentIndex;
		int numberOfDigits = 0;
		for (currentIndex = indicatorIndex + 1; currentIndex < message.length()
				&& Character.isDigit(message.charAt(currentIndex)); currentIndex++, numberOfDigits++) {
		}

		// Short digit runs such as "a:12" or "x@3" are left as they are.
		if (numberOfDigits < 6) {
			// 6 digits is the minimum number for a Timestamp
			return -1;
		}

		return currentIndex;
	}

	/** Retrieves the occurrences of the digests for the given short worker logs. */
	public ListMap<Long, Long> getOccurrences(List<ShortWorkerLog> logs) throws StorageException {
		List<byte[]> timestampKeys = CollectionUtils.map(logs, logEntry -> makeTimestampKey(logEntry.getTimestamp()));
		List<byte[]> digests = this.store.get(timestampKeys);

		// remove null values
		List<byte[]> nonNullDigests = new ArrayList<>();
		List<Long> nonNullTimestamps = new ArrayList<>();

		// Relies on store.get returning values in key order, with null for missing keys, so index
		// i still matches logs.get(i).
		for (int i = 0; i < digests.size(); i++) {
			byte[] digest = digests.get(i);

			if (digest != null) {
				nonNullDigests.add(digest);
				nonNullTimestamps.add(logs.get(i).getTimestamp());
			}
		}

		List<byte[]> digestKeys = CollectionUtils.map(nonNullDigests, WorkerLogDigestIndexBase::makeDigestKey);
		List<byte[]> occurrencesList = this.store.get(digestKeys);

		ListMap<Long, Long> occurrencesMap = new ListMap<>();
		for (int i = 0; i < occurrencesList.size(); i++) {
			@SuppressWarnings("unchecked")
			List<Long> occurrences = (List<Long>) StorageUtils.deserialize(occurrencesList.get(i));

			if (occurrences != null) {
				// The result maps each log's timestamp to every timestamp that shares its digest,
				// including its own.
				occurrencesMap.addAll(nonNullTimestamps.get(i), occurrences);
			}
		}

		return occurrencesMap;
	}

	private static byte[] makeDigestKey(byte[] digest) {
		Preconditions.checkNotNull(digest);

		return ByteArrayUtils.concat(DIGEST_PREFIX, digest);
	}

	private static byte[] makeTimestampKey(long timestamp) {
		return ByteArrayUtils.concat(TIMESTAMP_PREFIX, ByteArrayUtils.longToByteArray(timestamp));
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		// Digests are not rolled back
	}

	/**
	 * Purges the following entries from the store of this index: - All timestamp
	 * entries whose worker log no longer exists in the given reference log index. -
	 * All digests whose timestamp list becomes empty after removing these
	 * timestamps.
	 */
	public void purgeRemovedEntries(LogIndexBase<ShortWorkerLog, DetailedWorkerLog> referenceLogIndex)
			throws StorageException {
		Lock lock = store.obtainLock(LOCK_NAME);
		lock.lock();
		try {
			// List all digest keys in the store
			List<byte[]> digestKeys = StorageUtils.listKeysStartingWith(DIGEST_PREFIX, store);

			@SuppressWarnings("unchecked")
			List<ArrayList<Long>> timestampLists = StorageUtils.deserializeValues(this.store.get(digestKeys));

			// Collect all log entries that are contained in the digests list but not
			// contained in the reference log index.
			Set<Long> timestampsToPurge = computeTimestampsToPurge(referenceLogIndex, timestampLists);

			// Deletion of the timestamp entries for timestampsToPurge
			this.store.remove(CollectionUtils.map(timestampsToPurge, WorkerLogDigestIndexBase::makeTimestampKey));

			PairList<byte[], byte[]> updatedTimestamps = new PairList<>();
			// Remove each key in timestampsToPurge from each digest list
			// and if it results in an empty digest list remove the digest
			Set<StorageKey> digestKeysToPurge = new HashSet<>();
			for (int i = 0; i < digestKeys.size(); i++) {
				ArrayList<Long> timestamps = timestampLists.get(i);

				timestamps.removeIf(timestampsToPurge::contains);

				byte[] digestKey = digestKeys.get(i);
				if (timestamps.isEmpty()) {
					digestKeysToPurge.add(new StorageKey(digestKey));
				} else {
					updatedTimestamps.add(digestKey, StorageUtils.serialize(timestamps));
				}
			}

			this.store.put(updatedTimestamps);
			this.store.remove(CollectionUtils.map(digestKeysToPurge, StorageKey::getKey));
		} finally {
			lock.unlock();
		}
	}

	private static Set<Long> computeTimestampsToPurge(LogIndexBase<ShortWorkerLog, DetailedWorkerLog> referenceLogIndex,
			List<ArrayList<Long>> timestampLists) throws StorageException {
		List<Long> uniqueTimestamps = timestampLists.stream().flatMap(Collection::stream).distinct()
				.collect(Collectors.toList());
		List<ShortWorkerLog> shortLogs = referenceLogIndex.getShortLogs(uniqueTimestamps);
		Set<Long> timestampsToPurge = new HashSet<>();

		for (int i = 0; i < uniqueTimestamps.size(); i++) {
			// Relies on getShortLogs returning one entry per requested timestamp, in order, with
			// null for logs that no longer exist.
			if (shortLogs.get(i) == null) {
				timestampsToPurge.add(uniqueTimestamps.get(i));
			}
		}
		return timestampsToPurge;
	}

}
