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
import org.solmerio.engine.persistence.rollback.IBranchTimestampRollbackableIndex;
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
 * Abstract base class for worker log digest indexes.
 */
public abstract class WorkerLogDigestIndexBase extends IndexBase implements IBranchTimestampRollbackableIndex {

	private static final byte[] DIGEST_PREFIX = { 'd' };

	private static final byte[] TIMESTAMP_PREFIX = { 't' };

	private static final String LOCK_NAME = "lock";

	/** Commit descriptors in log messages are replaced by this */
	private static final String GENERIFIED_COMMIT_DESCRIPTOR = "<COMMIT_DESCRIPTOR>";

	/** Constructor */
	protected WorkerLogDigestIndexBase(IStore store) {
		super(store);
	}

	/** Adds the given log to the index */
	public void insertDigestForLogEntry(WorkerLogData workerLogData) throws StorageException {
		ShortWorkerLog shortWorkerLog = workerLogData.shortWorkerLog;
		// The digest is computed before taking the lock, so hashing does not hold up other
		// writers.
		byte[] digest = createDigest(shortWorkerLog, workerLogData.detailedWorkerLog);

		// Both the digest-to-timestamps list and the timestamp-to-digest entry are written under
		// one store lock, so this read-modify-write cannot interleave with another insert or with
		// a purge.
		Lock lock = store.obtainLock(LOCK_NAME);
		lock.lock();
		try {
			@SuppressWarnings("unchecked")
			ArrayList<Long> timestamps = (ArrayList<Long>) StorageUtils.deserialize(store.get(makeDigestKey(digest)));
			if (timestamps == null) {
				timestamps = new ArrayList<>();
			}
			timestamps.add(shortWorkerLog.getTimestamp());
			// Keep the stored timestamps sorted
			Collections.sort(timestamps);
			store.put(makeDigestKey(digest), StorageUtils.serialize(timestamps));
			store.put(makeTimestampKey(shortWorkerLog.getTimestamp()), digest);
		} finally {
			lock.unlock();
		}
	}

	private static byte[] createDigest(ShortWorkerLog shortWorkerLog, DetailedWorkerLog detailedLog) {
		Hasher hasher = Hashing.murmur3_128().newHasher();

		hasher.putUnencodedChars(shortWorkerLog.getTriggerId().getName());
		hasher.putInt(shortWorkerLog.getLogCount().error());
		hasher.putInt(shortWorkerLog.getLogCount().fatal());

		// Without a detailed log, the digest depends only on trigger name and error and fatal
		// counts.
		if (detailedLog == null) {
			return hasher.hash().asBytes();
		}

		// The scheduling reason is hashed after generifying, so runs that differ only by commit
		// descriptor share a digest.
		hasher.putUnencodedChars(generifyCommitDescriptor(detailedLog.getSchedulingReason()));

		List<LoggingEventTransport> sortedUniqueEvents = clusterLogEvents(detailedLog.getLoggingEvents());

		for (LoggingEventTransport loggingEvent : sortedUniqueEvents) {
			hasher.putInt(loggingEvent.getLevel().ordinal());
			hasher.putUnencodedChars(loggingEvent.getMessage());
		}

		return hasher.hash().asBytes();
	}

	/**
	 * Cluster the warnings and errors, so that identical generified messages only
	 * occur once. The result is sorted by message.
	 */
	private static List<LoggingEventTransport> clusterLogEvents(UnmodifiableList<LoggingEventTransport> loggingEvents) {
		HashSet<LoggingEventTransport> loggingEventTransports = new HashSet<>();
		for (LoggingEventTransport event : loggingEvents) {
			// Only WARN and more severe events take part in the digest, so INFO and DEBUG noise
			// never changes it.
			if (event.getLevel().getLog4JLevel().isMoreSpecificThan(Level.WARN)) {
				loggingEventTransports.add(event.withMessageBy(WorkerLogDigestIndexBase::generifyMessage));
			}
		}

		// Sorting by message makes the hash independent of event order; events that are equal
		// after generifying collapse into one through the set.
		return loggingEventTransports.stream().sorted(Comparator.comparing(LoggingEventTransport::getMessage)).toList();
	}

	@VisibleForTesting
	static String generifyMessage(String message) {
		// Messages without a tab-indented "at" line are only stripped of commit descriptors; for
		// stack traces only the "at" frame lines are kept, so differing exception texts with the
		// same trace hash alike.
		if (!message.contains("\tat")) {
			return generifyCommitDescriptor(message);
		}

		return message.lines().filter(line -> line.stripIndent().startsWith("at ")).collect(Collectors.joining("\n"));
	}

	/**
	 * Replace commit descriptors (a name followed by '@' or ':' and at least six
	 * digits) by a generic keyword
	 */
	@VisibleForTesting
	static String generifyCommitDescriptor(String completeMessage) {
		completeMessage = generifyCommitDescriptor(completeMessage, '@');
		return generifyCommitDescriptor(completeMessage, ':');
	}

	/**
	 * Rewrites every run of a name, the indicator and at least six digits; "main@1234567 ok"
	 * becomes "<COMMIT_DESCRIPTOR> ok", while "x@12345" stays unchanged. Returns the input itself
	 * when nothing matched.
	 */
	private static String generifyCommitDescriptor(String message, char indicator) {

		int indicatorIndex = message.indexOf(indicator);
		if (indicatorIndex == -1) {
			return message;
		}

		StringBuilder generifiedMessage = new StringBuilder(message.length());
		int latestSplit = 0;

		// This is a sloppy though fast way to check whether some text is a commit
		// descriptor.
		searchChars: while (indicatorIndex != -1) {
			// The digits after the indicator are checked first; when they fail, the search moves
			// to the next indicator one character on.
			int endIndex = getCommitDescriptorEndIndex(message, indicatorIndex);
			if (endIndex == -1) {
				indicatorIndex = message.indexOf(indicator, indicatorIndex + 1);
				continue searchChars;
			}

			int startIndex = getCommitDescriptorStartIndex(message, latestSplit, indicatorIndex);
			if (startIndex == -1) {
				// A valid digit run with no usable name in front is skipped entirely by resuming
				// after its end.
				indicatorIndex = message.indexOf(indicator, endIndex);
				continue searchChars;
			}

			generifiedMessage.append(message, latestSplit, startIndex).append(GENERIFIED_COMMIT_DESCRIPTOR);

			latestSplit = endIndex;
			indicatorIndex = message.indexOf(indicator, endIndex);
		}

		if (latestSplit == 0) {
			return message;
		}

		generifiedMessage.append(message, latestSplit, message.length());

		return generifiedMessage.toString();
	}

	private static int getCommitDescriptorStartIndex(String message, int latestSplit, int indicatorIndex) {
		// Check whether what's in front makes sense for a commit descriptor
		if (indicatorIndex <= 0 || Character.isWhitespace(message.charAt(indicatorIndex - 1))) {
			return -1;
		}

		// Go left till we reach a whitespace
		int currentIndex = indicatorIndex - 1;
		// Decomposite loop to have a safety check not to go past the previous commit
		// descriptor end
		while (currentIndex > latestSplit && !Character.isWhitespace(message.charAt(currentIndex - 1))) {
			currentIndex--;
		}

		// The result never reaches back before latestSplit, so an earlier replacement is never
		// overlapped.
		return Math.max(currentIndex, latestSplit);
	}

	private static int getCommitDescriptorEndIndex(String message, int indicatorIndex) {

		// Check whether what's behind makes sense for a commit descriptor
		if (indicatorIndex >= message.length() - 1 || !Character.isDigit(message.charAt(indicatorIndex + 1))) {
			return -1;
		}

		// Read digits till we hit a non-digit character
		int numberOfDigits = 0;
		int currentIndex = indicatorIndex + 1;
		while (currentIndex < message.length() && Character.isDigit(message.charAt(currentIndex))) {
			currentIndex++;
			numberOfDigits++;
		}

		if (numberOfDigits < 6) {
			// Fewer than 6 digits, the risk of a false positive is too high
			return -1;
		}

		// return the index after the last digit of the commit descriptor
		return currentIndex;
	}

	/**
	 * Retrieves occurrences for logs from the index.
	 */
	public ListMap<Long, Long> getOccurrences(List<ShortWorkerLog> logs) throws StorageException {
		List<byte[]> keysByTimestamps = CollectionUtils.map(logs,
				logEntry -> makeTimestampKey(logEntry.getTimestamp()));
		List<byte[]> digests = store.get(keysByTimestamps);

		// NOTE: not every key in keysByTimestamps will have a value, we have to align
		// the timestamps accordingly
		List<byte[]> nonNullDigests = new ArrayList<>();
		List<Long> nonNullTimestamps = new ArrayList<>();
		for (int i = 0; i < digests.size(); i++) {
			byte[] digest = digests.get(i);
			if (digest != null) {
				nonNullDigests.add(digest);
				nonNullTimestamps.add(logs.get(i).getTimestamp());
			}
		}

		List<byte[]> digestKeys = CollectionUtils.map(nonNullDigests, WorkerLogDigestIndexBase::makeDigestKey);
		List<byte[]> occurrencesList = store.get(digestKeys);

		ListMap<Long, Long> occurrencesMap = new ListMap<>();
		for (int i = 0; i < occurrencesList.size(); i++) {

			@SuppressWarnings("unchecked")
			List<Long> occurrences = (List<Long>) StorageUtils.deserialize(occurrencesList.get(i));

			if (occurrences != null) {
				// NOTE: occurrences includes the timestamp of the log itself!
				occurrencesMap.addAll(nonNullTimestamps.get(i), occurrences);
			}
		}
		return occurrencesMap;
	}

	private static byte[] makeDigestKey(byte[] digest) {
		Preconditions.checkNotNull(digest);
		// The one-byte prefixes keep digest keys and timestamp keys apart in the same store.
		return ByteArrayUtils.concat(DIGEST_PREFIX, digest);
	}

	private static byte[] makeTimestampKey(long timestamp) {
		return ByteArrayUtils.concat(TIMESTAMP_PREFIX, ByteArrayUtils.longToByteArray(timestamp));
	}

	/** {@inheritDoc} */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		// Nothing to do
	}

	/**
	 * Purges log digest information on logs for which no valid log entry exists
	 * anymore, i.e. which don't appear in the reference log index
	 */
	public void purgeRemovedEntries(LogIndexBase<ShortWorkerLog, DetailedWorkerLog> referenceLogIndex)
			throws StorageException {

		Lock lock = store.obtainLock(LOCK_NAME);

		lock.lock();
		try {
			// Obtain digest to timestamps map
			List<byte[]> digestKeys = StorageUtils.listKeysStartingWith(DIGEST_PREFIX, store);
			// Values come back in the same order as digestKeys, which the loop below relies on.
			List<ArrayList<Long>> timestampLists = StorageUtils.deserializeValues(store.get(digestKeys));

			// Obtain timestamps to purge
			Set<Long> timestampsToPurge = computeTimestampsToPurge(referenceLogIndex, timestampLists);

			// Purge timestamps
			store.remove(CollectionUtils.map(timestampsToPurge, WorkerLogDigestIndexBase::makeTimestampKey));

			// purge timestamps and digests
			PairList<byte[], byte[]> updatedTimestamps = new PairList<>();
			Set<StorageKey> digestKeysToPurge = new HashSet<>();
			for (int i = 0; i < digestKeys.size(); i++) {
				ArrayList<Long> timestamps = timestampLists.get(i);

				// The lists are edited in place; a digest whose list empties is deleted, and any
				// other is rewritten.
				timestamps.removeIf(timestampsToPurge::contains);
				byte[] digestKey = digestKeys.get(i);
				if (timestamps.isEmpty()) {
					digestKeysToPurge.add(new StorageKey(digestKey));
				} else {
					updatedTimestamps.add(digestKey, StorageUtils.serialize(timestamps));
				}
			}

			store.put(updatedTimestamps);
			store.remove(CollectionUtils.map(digestKeysToPurge, StorageKey::getKey));
		} finally {
			lock.unlock();
		}
	}

	private static Set<Long> computeTimestampsToPurge(LogIndexBase<ShortWorkerLog, DetailedWorkerLog> referenceLogIndex,
			List<ArrayList<Long>> timestampLists) throws StorageException {

		// Obtain referenced timestamps
		List<Long> uniqueTimestamps = timestampLists.stream().flatMap(Collection::stream).distinct()
				.collect(Collectors.toList());

		// getShortLogs is read positionally, with a null entry for each timestamp that no longer
		// has a log; those timestamps are purged.
		List<ShortWorkerLog> shortLogs = referenceLogIndex.getShortLogs(uniqueTimestamps);
		Set<Long> timestampsToPurge = new HashSet<>();
		for (int i = 0; i < uniqueTimestamps.size(); i++) {
			if (shortLogs.get(i) == null) {
				timestampsToPurge.add(uniqueTimestamps.get(i));
			}
		}
		return timestampsToPurge;
	}

}
