package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.index.repository.artifact_store.ArchiveIndexBase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.index.IUtilityIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CounterSet;

/** Index for storing the contents of an archive downloaded from an S3 bucket. */
@Index(name = "(dynamic)", valueClasses = {String.class},
		options = {EStorageOption.COMPRESSED})
public class S3ArchiveIndex extends ArchiveIndexBase {

	public static final String BASE_NAME = "s3-archive-content";
	/**
	 * The maximum number of retries for downloading an S3 object.
	 */
	private static final int MAX_RETRY_COUNT =
			Integer.parseInt(System.getProperty("com.melnevo.s3.max-download-retry-count", "3"));

	/**
	 * @param store the underlying store
	 */
	public S3ArchiveIndex(IStore store) {
		super(store);
	}

	/** Creates a unique index name based on the given connection's identifier */
	public static @NonNull String createIndexName(String connectionIdentifier) {
		// For example, the identifier "conn1" gives the index name "conn1-s3-archive-content", so
		// each connection has its own index and its own lock.
		return connectionIdentifier + "-" + S3ArchiveIndex.BASE_NAME;
	}

	@Override
	protected int getMaximumRetryCount() {
		return MAX_RETRY_COUNT;
	}

	/** Opens the index for the given connection */
	public static S3ArchiveIndex open(ProjectStorageSystem projectStorageSystem, String connectorIdentifier)
			throws StorageException {
		return projectStorageSystem.openProjectIndex(S3ArchiveIndex.class,
				createIndexName(connectorIdentifier), null);
	}

	/**
	 * Executes the given operation while holding the index's {@link LockedIncrementalScanIndex index lock} to avoid
	 * multiple S3 connector instances performing an incremental scan at the same time.
	 */
	public void runWithIncrementalScanLock(IncrementalScanOperation operation) throws StorageException {
		// Construction blocks until the incremental-scan lock is acquired; if it throws, no lock
		// is held and the finally block is never reached.
		LockedIncrementalScanIndex lockedIndex = new LockedIncrementalScanIndex(store);
		try {
			operation.run(lockedIndex);
		} finally {
			lockedIndex.unlock();
		}
	}

	/**
	 * Executes the given computation while holding the index's {@link LockedIncrementalScanIndex index lock} to avoid
	 * multiple S3 connector instances performing an incremental scan at the same time.
	 */
	public <T> T computeWithIncrementalScanLock(IncrementalScanComputation<T> computation) throws StorageException {
		LockedIncrementalScanIndex lockedIndex = new LockedIncrementalScanIndex(store);
		try {
			return computation.compute(lockedIndex);
		} finally {
			lockedIndex.unlock();
		}
	}

	// Rollback leaves the full-scan timestamp untouched; FORCE_FULL_SCAN in this index decides
	// when a full scan runs.
	@Override
	protected boolean shouldResetFullScanTimestampOnRollback() {
		// Full scans are requested via the "force full scan" flag stored in this index instead.
		return false;
	}

	/** Operation with the exclusive lock on the index being held. */
	@FunctionalInterface
	public interface IncrementalScanOperation {
		void run(LockedIncrementalScanIndex lockedIndex) throws StorageException;
	}

	/** Computation under the exclusive lock on the index that computes a result which is returned. */
	@FunctionalInterface
	public interface IncrementalScanComputation<T> {
		T compute(LockedIncrementalScanIndex lockedIndex) throws StorageException;
	}

	/**
	 * A view on the index that can only be obtained by acquiring the index's lock, thereby ensuring no concurrent
	 * modifications.
	 */
	public static class LockedIncrementalScanIndex implements IUtilityIndex {

		private static final String INCREMENTAL_SCAN_LOCK = "incremental-scan-lock";

		/** This key is used inside the S3ArchiveIndex to store the names of keys to scan incrementally. */
		private static final String INCREMENTAL_SCAN_KEYS = "###incremental-scan-keys###";
		/**
		 * This key is used inside the S3ArchiveIndex to store the counts of how often hash retrieval failed for paths.
		 */
		private static final String MISSED_ENTRIES_COUNT = "###missed-entries-count###";
		/**
		 * Denotes whether a full scan is required instead of an incremental scan during the next run.
		 */
		private static final String FORCE_FULL_SCAN = "###force-full-scan###";
		/**
		 * If the value of {@link #FORCE_FULL_SCAN} is this value, it signals that the next run requires a full scan.
		 */
		public static final byte[] FORCE_FULL_SCAN_VALUE = new byte[] {1};
		/**
		 * If the value of {@link #FORCE_FULL_SCAN} is this value, it signals that the next S3 connector run will not
		 * require a
		 * full scan of the S3 bucket to get an up-to-date state of the archive.
		 */
		public static final byte[] NO_FULL_SCAN_REQUIRED_VALUE = new byte[] {0};

		/** Store of the index */
		private final ConvenientStore store;

		/** The exclusive lock on the index obtained from its store. */
		private final Lock lock;

		private LockedIncrementalScanIndex(ConvenientStore store) {
			this.store = store;
			this.lock = store.obtainLock(INCREMENTAL_SCAN_LOCK);
			// The lock is taken in the constructor, so every instance is a held lock; callers must
			// always pair construction with unlock() in a finally block, as both scan methods do.
			this.lock.lock();
		}

		private void unlock() {
			lock.unlock();
		}

		public void addKeysForIncrementalScan(Set<String> keysToScan) throws StorageException {
			// Read-modify-write of the whole key set; correct only because the lock held by this
			// instance keeps other connector runs from writing in between.
			Set<String> existingKeys = getKeysToScanIncrementallyWithoutLock();
			existingKeys.addAll(keysToScan);
			storeKeysToScanIncrementallyWithoutLock(existingKeys);
		}

		/**
		 * Processed keys are dropped from both the pending set and the miss counters, so a key
		 * that later fails again starts counting from zero.
		 */
		public void removeKeysToScanIncrementally(Set<String> processedKeys) throws StorageException {
			Set<String> storedKeys = getKeysToScanIncrementallyWithoutLock();
			storedKeys.removeAll(processedKeys);
			storeKeysToScanIncrementallyWithoutLock(storedKeys);

			CounterSet<String> missedEntryCounts = getMissedEntryCounts();
			missedEntryCounts.removeAll(processedKeys);
			storeMissedEntryCountsWithoutLock(missedEntryCounts);
		}

		/**
		 * Retrieves all keys that have been marked for incremental scan.
		 */
		public Set<String> getKeysToScanIncrementally() throws StorageException {
			return getKeysToScanIncrementallyWithoutLock();
		}

		public void incrementAndStoreMissedCounts(Set<String> missedEntries) throws StorageException {
			CounterSet<String> countedMisses = getMissedEntryCounts();
			// Each call adds one to the count of every given path; a path absent from the counter
			// set starts at one.
			countedMisses.incAll(missedEntries);
			storeMissedEntryCountsWithoutLock(countedMisses);
		}

		/**
		 * Retrieves the counts of how often hash retrieval failed for a specific path. If an entry does not exist,
		 * returns an empty counter set.
		 */
		public CounterSet<String> getMissedEntryCounts() throws StorageException {
			byte[] rawValue = store.getWithString(MISSED_ENTRIES_COUNT);
			if (rawValue == null) {
				return new CounterSet<>();
			}

			// The cast is unchecked: whatever was serialized under MISSED_ENTRIES_COUNT must be a
			// CounterSet of strings, as storeMissedEntryCountsWithoutLock writes.
			@SuppressWarnings("unchecked")
			CounterSet<String> missedEntryCounts = (CounterSet<String>) StorageUtils.deserialize(rawValue);
			return missedEntryCounts;
		}

		private void storeKeysToScanIncrementallyWithoutLock(Set<String> keys) throws StorageException {
			// Stored as a list copy of the set; reading converts it back into a HashSet, so
			// ordering is never relied upon.
			store.putWithString(INCREMENTAL_SCAN_KEYS, StorageUtils.serialize(new ArrayList<>(keys)));
		}

		private Set<String> getKeysToScanIncrementallyWithoutLock() throws StorageException {
			@SuppressWarnings("unchecked")
			List<String> keysToScan =
					(List<String>) StorageUtils.deserialize(store.getWithString(INCREMENTAL_SCAN_KEYS));
			// A null list means nothing has been marked yet; a fresh mutable set is returned so
			// callers can add to it and store it again.
			if (keysToScan == null) {
				return new HashSet<>();
			} else {
				// A new HashSet is returned so that callers' modifications touch only the copy
				// until it is stored back.
				return new HashSet<>(keysToScan);
			}
		}

		private void storeMissedEntryCountsWithoutLock(CounterSet<String> missedEntryCounts) throws StorageException {
			// Removing the key rather than storing an empty set keeps getMissedEntryCounts on its
			// null path, which also yields an empty set.
			if (missedEntryCounts.isEmpty()) {
				// The MISSED_ENTRIES_COUNT key is removed from the store once no counts are left.
				store.removeWithString(MISSED_ENTRIES_COUNT);
			} else {
				store.putWithString(MISSED_ENTRIES_COUNT, StorageUtils.serialize(missedEntryCounts));
			}
		}

		/** True if a full scan needs to be performed instead of an incremental scan. */
		public boolean isForceFullScan() throws StorageException {
			byte[] result = store.getWithString(FORCE_FULL_SCAN);
			// A stored value counts as "force" only if its first byte equals
			// FORCE_FULL_SCAN_VALUE's; a missing key or NO_FULL_SCAN_REQUIRED_VALUE both mean an
			// incremental scan is allowed.
			return result != null && result[0] == FORCE_FULL_SCAN_VALUE[0];
		}

		/**
		 * Stores whether the next run has to perform a full scan.
		 */
		public void setForceFullScan(boolean forceFullScan) throws StorageException {
			if (forceFullScan) {
				store.putWithString(FORCE_FULL_SCAN, FORCE_FULL_SCAN_VALUE);
			} else {
				store.putWithString(FORCE_FULL_SCAN, NO_FULL_SCAN_REQUIRED_VALUE);
			}
		}
	}

}
