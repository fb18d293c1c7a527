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
 * An index that models a digest of log entries to perform approximate deduplication of log entries.
 * <p>
 * The digest is calculated coarse-grained to omit differences in variable parameters and has workarounds to at least
 * ignore commit ids that are in the message.
 * </p>
 */
public abstract class WorkerLogDigestIndexBase extends IndexBase implements IBranchTimestampRollbackableIndex {

	/**
	 * Single-byte prefixes split the store into digest-to-timestamps entries and
	 * timestamp-to-digest entries, so one prefix scan finds all digests.
	 */
	private static final byte[] DIGEST_PREFIX = {'d'};
	private static final byte[] TIMESTAMP_PREFIX = {'t'};
	private static final String LOCK_NAME = "lock";

	/** Word that replaces the actual commit id, as the logged commit id sometimes varies between log entries */
	private static final String GENERIFIED_COMMIT_DESCRIPTOR = "<COMMIT_DESCRIPTOR>";

	/** Constructor for derived indexes */
	protected WorkerLogDigestIndexBase(IStore store) {
		super(store);
	}

	/** Calculates and stores digest for given log data and its timestamp. */
	public void insertDigestForLogEntry(WorkerLogData workerLogData) throws StorageException {
		ShortWorkerLog shortWorkerLog = workerLogData.shortWorkerLog;
		byte[] digest = createDigest(shortWorkerLog, workerLogData.detailedWorkerLog);

		// The read-modify-write of the timestamp list must not interleave with another insert or a
		// purge, or an occurrence would be lost.
		Lock lock = store.obtainLock(LOCK_NAME);
		lock.lock();
		try {
			@SuppressWarnings("unchecked")
			ArrayList<Long> timestamps = (ArrayList<Long>) StorageUtils
					.deserialize(store.get(makeDigestKey(digest)));
			// First occurrence of this digest starts a new list.
			if (timestamps == null) {
				timestamps = new ArrayList<>();
			}
			timestamps.add(shortWorkerLog.getTimestamp());
			// The list is kept sorted so occurrences read back in time order.
			Collections.sort(timestamps);

			store.put(makeDigestKey(digest), StorageUtils.serialize(timestamps));
			// The reverse mapping lets getOccurrences find the digest from a log's timestamp; a
			// second entry with the same timestamp overwrites it.
			store.put(makeTimestampKey(shortWorkerLog.getTimestamp()), digest);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Creates a digest of the two given log entries that should represent a coarse-grained digest of the most
	 * important parts of the log, namely the unique warnings/errors of severity WARN or higher.
	 *
	 * @param shortWorkerLog contains first hashcode parameters
	 * @param detailedLog    contains second hashcode parameters
	 */
	private static byte[] createDigest(ShortWorkerLog shortWorkerLog, DetailedWorkerLog detailedLog) {
		// Trigger name plus error and fatal counts form the coarse part; warning counts are left
		// out, so logs differing only in warnings can share a digest.
		Hasher hasher = Hashing.murmur3_128().newHasher();
		hasher.putUnencodedChars(shortWorkerLog.getTriggerName());
		hasher.putInt(shortWorkerLog.getLogCount().error());
		hasher.putInt(shortWorkerLog.getLogCount().fatal());

		// Without a detailed log the digest depends only on trigger name and counts.
		if (detailedLog == null) {
			return hasher.hash().asBytes();
		}

		// Commit ids in the scheduling reason are replaced so the same reason on different commits
		// hashes the same.
		hasher.putUnencodedChars(generifyCommitDescriptor(detailedLog.getSchedulingReason()));
		// Events are deduplicated and sorted by message, so repeated or reordered warnings do not
		// change the digest.
		List<LoggingEventTransport> sortedUniqueEvents = clusterLogEvents(detailedLog.getLoggingEvents());
		for (LoggingEventTransport loggingEvent : sortedUniqueEvents) {
			hasher.putInt(loggingEvent.getLevel().ordinal());
			hasher.putUnencodedChars(loggingEvent.getMessage());
		}
		return hasher.hash().asBytes();
	}

	/** Returns a list of all unique and generified logging events of severity WARN or higher. */
	private static List<LoggingEventTransport> clusterLogEvents(UnmodifiableList<LoggingEventTransport> loggingEvents) {
		HashSet<LoggingEventTransport> loggingEventTransports = new HashSet<>();
		for (LoggingEventTransport event : loggingEvents) {
			// Keeps WARN and above; isMoreSpecificThan is true for WARN itself as well as ERROR
			// and FATAL.
			if (event.getLevel().getLog4JLevel().isMoreSpecificThan(Level.WARN)) {
				// Generifying before adding to the set lets events that differ only in commit ids
				// or message text collapse into one.
				loggingEventTransports.add(event.withMessageBy(WorkerLogDigestIndexBase::generifyMessage));
			}
		}
		// Sorting removes the HashSet's arbitrary iteration order, which would otherwise make the
		// hash nondeterministic.
		return loggingEventTransports.stream().sorted(Comparator.comparing(LoggingEventTransport::getMessage)).toList();
	}

	/**
	 * Attempts to generify the given message. If the message contains a stack trace, the message content is discarded
	 * and replaced by the relevant stack trace lines. If the message does not have a stack trace, only the commit data
	 * is replaced.
	 */
	@VisibleForTesting
	static String generifyMessage(String message) {
		// A tab followed by "at" is taken as the sign of a stack trace.
		if (!message.contains("\tat")) {
			// We have a simple message
			return generifyCommitDescriptor(message);
		}

		// For stack traces only the frame lines are kept, so the exception text is ignored and
		// only the call path counts.
		return message.lines().filter(line -> line.stripIndent().startsWith("at "))
				.collect(Collectors.joining("\n"));
	}

	/**
	 * Attempts to replace the commit descriptor in a log message, which usually comes in the form
	 * {@code branch@1234567:branch@7654321}.
	 */
	@VisibleForTesting
	static String generifyCommitDescriptor(String completeMessage) {
		// Format of commit descriptor is like 'branch@1234567:branch@7654321' -> it has two parts separated by ':',
		// and has ids separated by '@'
		// We first generify at '@' and then at ':'
		completeMessage = generifyCommitDescriptor(completeMessage, '@');
		// The '@' pass must run first: after it replaces "branch@1234567", a following
		// ":branch@7654321" no longer has digits after its ':'.
		return generifyCommitDescriptor(completeMessage, ':');
	}

	/**
	 * Attempts to generify the potential commit id that is surrounded by the given indicator character.
	 */
	private static String generifyCommitDescriptor(String message, char indicator) {
		StringBuilder generifiedMessage = null;
		int indicatorIndex = message.indexOf(indicator);

		// no id occurrence
		if (indicatorIndex == -1) {
			return message;
		}

		// lower index for next substring
		int latestSplit = 0;

		while (indicatorIndex != -1) {
			// The end is checked first since it is cheaper to reject: at least six digits must
			// follow the indicator.
			int endIndex = getCommitDescriptorEndIndex(message, indicatorIndex);
			if (endIndex == -1) {
				// seems to not be a commit descriptor. Try next indicator char on later index
				indicatorIndex = message.indexOf(indicator, indicatorIndex + 1);
				continue;
			}

			int startIndex = getCommitDescriptorStartIndex(message, latestSplit, indicatorIndex);
			if (startIndex == -1) {
				// seems to not be a commit descriptor. Try next indicator char on later index
				indicatorIndex = message.indexOf(indicator, endIndex);
				continue;
			}

			if (generifiedMessage == null) {
				// initialize on first commit descriptor
				generifiedMessage = new StringBuilder(message.length());
			}

			// Copies text since the previous replacement, then the placeholder; for "on
			// main@1234567 x" this yields "on <COMMIT_DESCRIPTOR> x".
			generifiedMessage
					.append(message, latestSplit, startIndex)
					.append(GENERIFIED_COMMIT_DESCRIPTOR);
			// Later descriptors may not start before this point, so replacements never overlap.
			latestSplit = endIndex;
			indicatorIndex = message.indexOf(indicator, endIndex);
		}

		// Indicators were present but none formed a descriptor, so the original string is returned
		// unchanged.
		if (generifiedMessage == null) {
			return message;
		}
		generifiedMessage.append(message, latestSplit, message.length());
		return generifiedMessage.toString();
	}

	/**
	 * Returns the start index of the commit descriptor. The Melnevo convention usually prints the branch, a '@', and
	 * then the commit, e.g., {@code 'release-1.0@1234567'}. If that is the case, this searches backwards for the next
	 * whitespace before finding the start of the branch name. If the convention is not found, returns {@code -1}.
	 * <p>
	 * Note: It is often the case that no branch name is printed and the first indicator character occurs right at the
	 * beginning of the message. In that case, the branch name start index must be negative, so it cannot be part of a
	 * commit descriptor.
	 */
	private static int getCommitDescriptorStartIndex(String message, int latestSplit, int indicatorIndex) {
		// An indicator at the start or after whitespace has no branch name before it, so it is
		// rejected.
		if (indicatorIndex <= 0 || Character.isWhitespace(message.charAt(indicatorIndex - 1))) {
			// Commit descriptor may not begin with indicator
			return -1;
		}

		// Move to start of commit id and then the branch
		int currentIndex = indicatorIndex - 1;
		// Walks back to the nearest whitespace, never past the previous replacement, so a branch
		// name is taken as one word.
		while (currentIndex > latestSplit && !Character.isWhitespace(message.charAt(currentIndex - 1))) {
			currentIndex--;
		}
		return Math.max(currentIndex, latestSplit);
	}

	/**
	 * Returns the end index of the commit descriptor. The Melnevo convention usually prints the branch, a '@', and
	 * then the commit, e.g., {@code 'release-1.0@1234567'}. We simply expect that at least 6 digits of the commit
	 * are printed and return the end index based on that.
	 */
	private static int getCommitDescriptorEndIndex(String message, int indicatorIndex) {
		// Commit descriptor at least has one number after the indicator
		if (indicatorIndex >= message.length() - 1 || !Character.isDigit(message.charAt(indicatorIndex + 1))) {
			return -1;
		}

		// move to end of commit descriptor
		int numberOfDigits = 0;
		int currentIndex = indicatorIndex + 1;
		// Counts the consecutive digits after the indicator; the descriptor ends at the first
		// non-digit.
		while (currentIndex < message.length() && Character.isDigit(message.charAt(currentIndex))) {
			currentIndex++;
			numberOfDigits++;
		}

		// only a number with at least 6 digits appears to be a commit descriptor
		if (numberOfDigits < 6) {
			return -1;
		}

		return currentIndex;
	}

	/** Returns a mapping from each given log entry's timestamp to the timestamps of its (deduplicated) occurrences */
	public ListMap<Long, Long> getOccurrences(List<ShortWorkerLog> logs) throws StorageException {
		List<byte[]> timestampKeys = CollectionUtils.map(logs, logEntry -> makeTimestampKey(logEntry.getTimestamp()));

		// The result is expected to line up with the requested keys, null where a log has no
		// digest.
		List<byte[]> digests = store.get(timestampKeys);
		List<byte[]> nonNullDigests = new ArrayList<>();
		List<Long> nonNullTimestamps = new ArrayList<>();

		for (int i = 0; i < digests.size(); i++) {
			byte[] digest = digests.get(i);
			if (digest != null) {
				nonNullDigests.add(digest);
				// Timestamps are kept in step with the digests so index i in both lists refers to
				// the same log.
				nonNullTimestamps.add(logs.get(i).getTimestamp());
			}
		}

		List<byte[]> digestKeys = CollectionUtils.map(nonNullDigests, WorkerLogDigestIndexBase::makeDigestKey);
		List<byte[]> occurrencesList = store.get(digestKeys);

		ListMap<Long, Long> occurrencesMap = new ListMap<>();
		for (int i = 0; i < occurrencesList.size(); i++) {
			@SuppressWarnings("unchecked")
			List<Long> occurrences = (List<Long>) StorageUtils.deserialize(occurrencesList.get(i));
			// A missing list for a known digest is skipped instead of failing.
			if (occurrences != null) { // should never be null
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
		// The timestamp alone is the key, so two logs with the same timestamp share one mapping.
		return ByteArrayUtils.concat(TIMESTAMP_PREFIX, ByteArrayUtils.longToByteArray(timestamp));
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		// intentionally empty, see purgeRemovedEntries instead.
	}

	/** Deletes all digest entries associated with timestamps that are no longer in the reference log index. */
	public void purgeRemovedEntries(LogIndexBase<ShortWorkerLog, DetailedWorkerLog> referenceLogIndex) throws StorageException {
		// Same lock as inserts, so an insert cannot add a timestamp to a list that is then written
		// back without it.
		Lock lock = store.obtainLock(LOCK_NAME);
		lock.lock();
		try {
			// get all timestamps
			List<byte[]> digestKeys = StorageUtils.listKeysStartingWith(DIGEST_PREFIX, store);
			// Lists are positionally aligned with digestKeys, which the loop below relies on.
			@SuppressWarnings("unchecked") List<ArrayList<Long>> timestampLists = StorageUtils.deserializeValues(store.get(digestKeys));

			// find all timestamps that are no longer part of the logs. checking duplicates is not mandated
			Set<Long> timestampsToPurge = computeTimestampsToPurge(referenceLogIndex, timestampLists);

			// simply remove all timestamp to digest mappings
			store.remove(CollectionUtils.map(timestampsToPurge, WorkerLogDigestIndexBase::makeTimestampKey));

			PairList<byte[], byte[]> updatedTimestamps = new PairList<>();
			Set<StorageKey> digestKeysToPurge = new HashSet<>();

			for (int i = 0; i < digestKeys.size(); i++) {
				ArrayList<Long> timestamps = timestampLists.get(i);
				// The same timestamp may be purged from several digests, since the mapping is
				// many-to-many.
				timestamps.removeIf(timestampsToPurge::contains);
				byte[] digestKey = digestKeys.get(i);

				// Digests left without any occurrence are removed entirely rather than stored as
				// empty lists.
				if (timestamps.isEmpty()) {
					// no longer any timestamps for that digest. Remove key
					digestKeysToPurge.add(new StorageKey(digestKey));
				} else {
					// update corresponding timestamps
					updatedTimestamps.add(digestKey, StorageUtils.serialize(timestamps));
				}
			}

			store.put(updatedTimestamps);
			store.remove(CollectionUtils.map(digestKeysToPurge, StorageKey::getKey));
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Finds all timestamps that exist in the log index but not in the reference log index. Duplicates are not
	 * regarded.
	 */
	private static Set<Long> computeTimestampsToPurge(LogIndexBase<ShortWorkerLog, DetailedWorkerLog> referenceLogIndex,
													  List<ArrayList<Long>> timestampLists) throws StorageException {
		// Distinct timestamps keep the reference lookup to one query per timestamp.
		List<Long> uniqueTimestamps =
				timestampLists.stream().flatMap(Collection::stream).distinct().collect(Collectors.toList());

		List<ShortWorkerLog> shortLogs = referenceLogIndex.getShortLogs(uniqueTimestamps);
		Set<Long> timestampsToPurge = new HashSet<>();
		for (int i = 0; i < uniqueTimestamps.size(); i++) {
			// A null short log at index i means the reference index no longer has that timestamp.
			if (shortLogs.get(i) == null) {
				timestampsToPurge.add(uniqueTimestamps.get(i));
			}
		}
		return timestampsToPurge;
	}

}
