package com.melnevo.index.external.status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.KeyValueCollectingCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * This index stores the current status of upload or store external analysis requests.
 *  <br>
 * To avoid unnecessary deserialization, short status information is stored separately for each
 * partition.
 * <br>
 * Data Layout:
 * <br>
 *  <ul>
 *      <li>{@code 0x2 | externalAnalysisPartition | 0x0 | commit.toTimestampBranchKey} -> {@link ExternalAnalysisShortStatusInfo}</li>
 *      <li>{@code 0x3 | commit.toBranchTimestampKey | 0x0} -> {@link ExternalAnalysisStatusInfo}</li>
 *  </ul>
 * <br/>
 * Branch timestamp/timestamp branch keys are used here to allow prefix filtering in commit ranges.
 */
@Index(name = ExternalAnalysisStatusIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED,
		EStorageOption.COMMIT_ISOLATED}, valueClasses = {ExternalAnalysisStatusInfo.class})
public class ExternalAnalysisStatusIndex extends IndexBase implements IProjectIndex, IRollbackableIndex {

	/** {@link Logger} */
	private static final Logger LOGGER = LogManager.getLogger();

	// Upper bound for the message kept in the short info; longer messages are cut and end in three
	// dots, so the short entry stays small however long the detailed message is.
	private static final int MAX_MESSAGE_LENGTH = 100;

	/** The index name. */
	public static final String INDEX_NAME = "external-analysis-status";

	// Key prefix for the per-partition short status entries; it must differ from the detailed
	// prefix so that a scan over one record kind never returns the other.
	private static final byte[] SHORT_INFO_KEY_PREFIX = new byte[] { (byte) 0x02 };

	// Key prefix for the detailed status entry that exists once per commit.
	private static final byte[] DETAILED_STATUS_KEY_PREFIX = new byte[] { (byte) 0x03 };

	/** Name of the store lock that guards read-modify-write sequences on the statuses. */
	private static final String STATUS_LOCK = "external-analysis-status-lock";

	/** Constructor. */
	public ExternalAnalysisStatusIndex(IStore store) {
		super(store);
	}

	/** Runs the given operation on a {@link LockedIndexAccess} while holding the index lock. */
	public void runWithLock(ConsumerWithException<LockedIndexAccess, StorageException> operation)
			throws StorageException {
		runLocked(STATUS_LOCK, () -> operation.accept(new LockedIndexAccess()));
	}

	/** Computes a result on a {@link LockedIndexAccess} while holding the index lock. */
	public <T> T computeWithLock(FunctionWithException<LockedIndexAccess, T, StorageException> computation)
			throws StorageException {
		return computeLocked(STATUS_LOCK, () -> computation.apply(new LockedIndexAccess()));
	}

	/**
	 * View on the index that is only handed out while the index lock is held, so that reading and
	 * writing a status cannot interleave with another update.
	 */
	public final class LockedIndexAccess {

		private LockedIndexAccess() {
			// only created under the lock
		}

		/** See {@link ExternalAnalysisStatusIndex#getPartitionInfos()}. */
		public List<ExternalAnalysisPartitionInfo> getPartitionInfos() throws StorageException {
			return ExternalAnalysisStatusIndex.this.getPartitionInfos();
		}

		/** See {@link ExternalAnalysisStatusIndex#getCommitsForPartition(String)}. */
		public PairList<CommitDescriptor, ExternalAnalysisShortStatusInfo> getCommitsForPartition(String partition)
				throws StorageException {
			return ExternalAnalysisStatusIndex.this.getCommitsForPartition(partition);
		}

		/** See {@link ExternalAnalysisStatusIndex#getStatus(CommitDescriptor)}. */
		public @Nullable ExternalAnalysisStatusInfo getStatus(CommitDescriptor commit) throws StorageException {
			return ExternalAnalysisStatusIndex.this.getStatus(commit);
		}

		/** Returns the statuses for the given commits, with {@code null} for commits that have no status. */
		public List<@Nullable ExternalAnalysisStatusInfo> getStatus(Collection<? extends CommitDescriptor> commits)
				throws StorageException {
			return ExternalAnalysisStatusIndex.this.getStatus(new ArrayList<>(commits));
		}

		/** Returns all existing processing statuses for all commits. */
		public List<ExternalAnalysisStatusInfo> getAllDetailedStatuses() throws StorageException {
			PairList<byte[], byte[]> result = new PairList<>();
			store.scan(DETAILED_STATUS_KEY_PREFIX, new KeyValueCollectingCallback(result));
			return StorageUtils.deserializeValues(result.getSecondList());
		}

		/**
		 * Updates or adds the status of the given {@code commit}: the stored status (or else the initial one
		 * of {@code createInitialStatus}) is copied, changed by {@code changeStatus} and written back.
		 */
		public void updateStatus(CommitDescriptor commit, Supplier<ExternalAnalysisStatusInfo> createInitialStatus,
				Consumer<ExternalAnalysisStatusInfo> changeStatus) throws StorageException {
			ExternalAnalysisStatusInfo oldStatus = getStatus(commit);
			ExternalAnalysisStatusInfo newStatus = ExternalAnalysisStatusInfo.copy(oldStatus, createInitialStatus);
			changeStatus.accept(newStatus);
			updateStatusWithKnownOldStatus(oldStatus, newStatus);
		}

		/** See {@link ExternalAnalysisStatusIndex#updateStatusWithKnownOldStatus}. */
		public void updateStatusWithKnownOldStatus(@Nullable ExternalAnalysisStatusInfo oldStatus,
				ExternalAnalysisStatusInfo status) throws StorageException {
			ExternalAnalysisStatusIndex.this.updateStatusWithKnownOldStatus(oldStatus, status);
		}

		/** See {@link ExternalAnalysisStatusIndex#updateStatuses(PairList)}. */
		public void updateStatuses(
				PairList<@Nullable ExternalAnalysisStatusInfo, ExternalAnalysisStatusInfo> oldAndNewStatuses)
				throws StorageException {
			ExternalAnalysisStatusIndex.this.updateStatuses(oldAndNewStatuses);
		}

		/** See {@link ExternalAnalysisStatusIndex#removeStatus(ExternalAnalysisStatusInfo)}. */
		public void removeStatus(ExternalAnalysisStatusInfo status) throws StorageException {
			ExternalAnalysisStatusIndex.this.removeStatus(status);
		}

		/** See {@link ExternalAnalysisStatusIndex#removeStatuses(List)}. */
		public void removeStatuses(List<@Nullable ExternalAnalysisStatusInfo> statuses) throws StorageException {
			ExternalAnalysisStatusIndex.this.removeStatuses(statuses);
		}
	}

	/** Returns the list of partitions that have status information, with counts */
	public List<ExternalAnalysisPartitionInfo> getPartitionInfos() throws StorageException {

		CounterSet<String> partitionCounts = new CounterSet<>();
		CounterSet<String> partitionPendingCounts = new CounterSet<>();
		CounterSet<String> partitionErrorCounts = new CounterSet<>();

		// The scan may call back on several threads, which is why each counter set is guarded
		// separately below.
		store.scan(SHORT_INFO_KEY_PREFIX, (key, value) -> {
			// Splitting at the first separator only leaves the partition bytes in the first part,
			// since the commit key after it may itself contain separators. This assumes the
			// partition name never contains the separator byte.
			List<byte[]> parts = ByteArrayUtils.split(key, CommitDescriptor.SEPARATOR, 2);
			byte[] prefix = parts.get(0);
			String partition = StringUtils.bytesToString(
					Arrays.copyOfRange(prefix, SHORT_INFO_KEY_PREFIX.length, prefix.length)
			);
			// Every short entry counts toward the total, even when its value cannot be
			// deserialized.
			synchronized (partitionCounts) {
				partitionCounts.inc(partition);
			}
			try {
				ExternalAnalysisShortStatusInfo shortInfo = StorageUtils.deserialize(value);
				// A pending entry is counted only as pending even if it also has errors, so the
				// error count covers finished entries only.
				if (EExternalAnalysisProcessingStatus.isPendingStatus(shortInfo.getLatestStatus())) {
					synchronized (partitionPendingCounts) {
						partitionPendingCounts.inc(partition);
					}
				} else if (shortInfo.hasErrors()) {
					synchronized (partitionErrorCounts) {
						partitionErrorCounts.inc(partition);
					}
				}

			} catch (StorageException ex) {
				// An unreadable value is logged and skipped rather than failing the whole listing,
				// so the pending and error counts may fall short of the total.
				LOGGER.warn("Could not determine counts for external analysis partition", ex);
			}
		});

		// Only partitions seen in the scan appear, and a partition with no pending or error
		// entries gets zero from the counter sets.
		return CollectionUtils.map(
				partitionCounts.toMap().entrySet(),
				entry -> new ExternalAnalysisPartitionInfo(
						entry.getKey(), entry.getValue(),
						partitionErrorCounts.getValue(entry.getKey()),
						partitionPendingCounts.getValue(entry.getKey())
				)
		);
	}

	/** Returns all commits that have status information for the given partition, with statuses */
	public PairList<CommitDescriptor, ExternalAnalysisShortStatusInfo> getCommitsForPartition(String partition) throws StorageException {
		PairList<CommitDescriptor, ExternalAnalysisShortStatusInfo> result = new PairList<>();
		// The trailing separator keeps a partition from also matching other partitions whose names
		// start with the same text.
		byte[] prefix = ByteArrayUtils.concat(SHORT_INFO_KEY_PREFIX, StringUtils.stringToBytes(partition), CommitDescriptor.SEPARATOR);
		// Storage errors cannot be thrown out of the scan callback; they are collected here and
		// rethrown after the scan.
		ExceptionHandlingKeyValueCallbackBase callback = new @ThreadSafe ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				List<byte[]> parts = ByteArrayUtils.split(key, CommitDescriptor.SEPARATOR, 2);
				byte[] commitPart = parts.get(1);
				// The result list is filled from the scan callback, so its order follows the scan
				// and not the order of the commits.
				result.add(CommitDescriptor.fromTimestampBranchKey(commitPart), StorageUtils.deserialize(value));
			}
		};

		store.scan(prefix, callback);

		// Without this, a failed deserialization would leave a partial result with no error
		// reported.
		callback.throwCaughtException();
		return result;
	}

	/**
	 * Returns all information about the status of the given {@code commit} or {@code null} if there is none.
	 */
	public @Nullable ExternalAnalysisStatusInfo getStatus(CommitDescriptor commit) throws StorageException {
		return StorageUtils.deserialize(store.get(makeDetailedStatusKey(commit)));
	}

	/** Returns the statuses for the given commits, with {@code null} for commits that have no status. */
	public List<@Nullable ExternalAnalysisStatusInfo> getStatus(List<? extends CommitDescriptor> commits) throws StorageException {
		// Keys are built in commit order, so the result lines up with the given list position by
		// position.
		List<byte[]> keys = CollectionUtils.map(commits, ExternalAnalysisStatusIndex::makeDetailedStatusKey);
		return StorageUtils.deserializeValues(store.get(keys));
	}

	/**
	 * Returns all commit statuses (without detailed info) for the given partitions and the given list of commits.
	 * Commits without status in a partition are left out.
	 */
	public <T extends CommitDescriptor> ListMap<String, ExternalAnalysisCommitStatus> getExternalAnalysisUploadsPerPartition(
			List<String> partitions, List<T> commits)
			throws StorageException {

		// The pairs and the keys are filled in the same loop, so index i of the values belongs to
		// pair i. For 2 partitions and 3 commits that gives 6 lookups.
		List<Pair<String, CommitDescriptor>> partitionAndCommits = new ArrayList<>();
		List<byte[]> keys = new ArrayList<>();
		for (String partition : partitions) {
			for (CommitDescriptor commitDescriptor : commits) {
				partitionAndCommits.add(new Pair<>(partition, commitDescriptor));
				keys.add(ExternalAnalysisStatusIndex.makeShortInfoKey(commitDescriptor, partition));
			}
		}

		List<byte[]> values = store.get(keys);

		List<ExternalAnalysisShortStatusInfo> externalAnalysisShortStatusInfos = StorageUtils
				.deserializeValues(values);
		ListMap<String, ExternalAnalysisCommitStatus> externalUploadsPerPartition = new ListMap<>();
		CollectionUtils.forEach(partitionAndCommits, externalAnalysisShortStatusInfos,
				(partitionAndCommit, externalAnalysisShortStatusInfo) -> {
					// A missing value means the commit has no upload in this partition, and it is
					// left out of the result.
					if(externalAnalysisShortStatusInfo == null){
						return;
					}
					externalUploadsPerPartition.add(partitionAndCommit.getFirst(),
							new ExternalAnalysisCommitStatus(partitionAndCommit.getSecond(), externalAnalysisShortStatusInfo));
				});
		return externalUploadsPerPartition;
	}

	/**
	 * Returns  the complete byte key for the given {@code commit} that maps to the detailed status.
	 */
	private static byte[] makeDetailedStatusKey(CommitDescriptor commit) {
		// Branch comes first, so the rollback range scan can cover one branch from a timestamp
		// upward.
		return ByteArrayUtils.concat(DETAILED_STATUS_KEY_PREFIX, commit.toBranchTimestampKeyWithSeparator());
	}

	/**
	 * Creates the full key for the short status information for this commit in the given partition.
	 */
	private static byte[] makeShortInfoKey(CommitDescriptor commit, String externalAnalysisPartition) {
		// Timestamp comes first after the partition, so the entries of one partition are ordered
		// by time.
		return ByteArrayUtils.concat(SHORT_INFO_KEY_PREFIX, StringUtils.stringToBytes(externalAnalysisPartition),
				CommitDescriptor.SEPARATOR, commit.toTimestampBranchKey());
	}

	/**
	 * Inserts or updates the given {@code status} in the store.
	 * This method also deletes old short-info keys for {@link #updateStatus(ExternalAnalysisStatusInfo)} calls where the partitions of the upload have changed.
	 * {@link #updateStatusWithKnownOldStatus(ExternalAnalysisStatusInfo, ExternalAnalysisStatusInfo)} behaves the same way but it does not fetch old status info from the store, if it is already known by the
	 * caller.
	 */
	public void updateStatus(ExternalAnalysisStatusInfo status) throws StorageException {
		// Reads the stored status first so that partitions dropped by the new status lose their
		// short entries.
		updateStatusWithKnownOldStatus(getStatus(status.getCommit()), status);
	}

	/** See {@link #updateStatus(ExternalAnalysisStatusInfo)} */
	public void updateStatusWithKnownOldStatus(@Nullable ExternalAnalysisStatusInfo oldStatus, ExternalAnalysisStatusInfo status) throws StorageException {
		updateStatuses(PairList.from(oldStatus, status));
	}

	/**
	 * This method executes {@link #updateStatus(ExternalAnalysisStatusInfo)} on the given list of {@link Pair Pairs} that contain the old and new status.
	 * All updates will be executed in one put and one remove, instead of performing multiple ones.
	 */
	public void updateStatuses(PairList<@Nullable ExternalAnalysisStatusInfo, ExternalAnalysisStatusInfo> oldAndNewStatuses) throws StorageException {
		List<byte[]> partitionKeysToRemove = new ArrayList<>();
		PairList<byte[], byte[]> putValues = new PairList<>();
		for (var oldAndNewStatus : oldAndNewStatuses) {
			// With no old status there are no stale partition keys, so the entries are only
			// written.
			if(oldAndNewStatus.getFirst() != null) {
				HashSet<String> partitionsToRemove = CollectionUtils
						.differenceSet(oldAndNewStatus.getFirst().getPartitions(),
								oldAndNewStatus.getSecond().getPartitions());
				// Stale keys are built from the new commit. If the commit changed between old and
				// new, the old short entries are not matched.
				partitionKeysToRemove.addAll(CollectionUtils.map(partitionsToRemove,
						partition -> makeShortInfoKey(oldAndNewStatus.getSecond().getCommit(), partition)));
			}
			putValues.addAll(getEntriesForUpdatedStatus(oldAndNewStatus.getSecond()));
		}
		// The removal runs before the put, so a partition present in both old and new is never
		// removed after being written. The difference set already excludes such partitions.
		store.remove(partitionKeysToRemove);
		store.put(putValues);
	}

	/** Removes all status information for the given {@code status} from the index */
	public void removeStatus(ExternalAnalysisStatusInfo status) throws StorageException {
		store.remove(determineKeysToDeleteForStatus(status));
	}

	/** Removes all status information for the given {@code statuses} from the index */
	public void removeStatuses(List<@Nullable ExternalAnalysisStatusInfo> statuses) throws StorageException {
		// Null entries stand for commits without a status, as returned by the list lookup, and are
		// skipped.
		List<byte[]> keysToRemove = statuses.stream()
				.filter(Objects::nonNull)
				.map(ExternalAnalysisStatusIndex::determineKeysToDeleteForStatus)
				.flatMap(Collection::stream)
				.toList();
		store.remove(keysToRemove);
	}

	// Collects one short key per partition plus the single detailed key of the status's commit.
	private static List<byte[]> determineKeysToDeleteForStatus(ExternalAnalysisStatusInfo status) {
		List<byte[]> keys = CollectionUtils.map(status.getPartitions(),
				partition -> makeShortInfoKey(status.getCommit(), partition));
		keys.add(makeDetailedStatusKey(status.getCommit()));
		return keys;
	}

	// Builds one detailed entry plus a copy of the same short entry for every partition of the
	// status. With no partitions, only the detailed entry is written.
	private static PairList<byte[], byte[]> getEntriesForUpdatedStatus(ExternalAnalysisStatusInfo statusInfo) throws StorageException {
		PairList<byte[], byte[]> keysValues = new PairList<>();
		keysValues.add(makeDetailedStatusKey(statusInfo.getCommit()),
				StorageUtils.serialize(statusInfo));

		byte[] shortInfo = StorageUtils.serialize(deriveShortInfo(statusInfo));
		for (String partition : statusInfo.getPartitions()) {
			keysValues.add(makeShortInfoKey(statusInfo.getCommit(), partition), shortInfo);
		}
		return keysValues;
	}

	// The steps come back sorted by status, so latestStatus is the status of the last step in that
	// order. With no steps it stays null and hasErrors stays false.
	private static ExternalAnalysisShortStatusInfo deriveShortInfo(ExternalAnalysisStatusInfo status) {
		boolean hasErrors = false;
		EExternalAnalysisProcessingStatus latestStatus = null;
		for (ExternalAnalysisProcessingStepInfo step : status.getProcessingSteps()) {
			// One failed step is enough to mark the whole status as having errors.
			hasErrors = hasErrors || !step.isSuccessful();
			latestStatus = step.getStatus();
		}
		String message = StringUtils.truncateWithThreeDots(status.getMessage(), MAX_MESSAGE_LENGTH);

		return new ExternalAnalysisShortStatusInfo(hasErrors, message, latestStatus, status.isUpload(),
				status.getUploadTimestamp(), status.isStoredExternally());
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {

		// Synchronized because the scan callback may add keys from several threads.
		List<byte[]> statusKeysToRollBack = Collections.synchronizedList(new ArrayList<>());
		for (Map.Entry<String, Long> entry : timestampByBranch.entrySet()) {

			// The range starts one past the rollback timestamp, so a status at exactly that
			// timestamp is kept.
			byte[] beginKey = makeDetailedStatusKey(new CommitDescriptor(entry.getKey(), entry.getValue() + 1));
			byte[] endKey = makeDetailedStatusKey(new CommitDescriptor(entry.getKey(), Long.MAX_VALUE));

			// Only keys are needed here; the values are fetched together in one lookup below.
			store.scanKeys(beginKey, endKey, (key, value) -> {
				statusKeysToRollBack.add(key);
			});
		}

		List<byte[]> keysToDelete = new ArrayList<>();
		PairList<byte[], byte[]> keysToUpdate = new PairList<>();
		// Each key came from a scan, so its value is present at read time.
		for (byte[] rawStatus : store.get(statusKeysToRollBack)) {
			ExternalAnalysisStatusInfo statusInfo = StorageUtils.deserialize(rawStatus);
			// Uploads are kept with their stored steps so they can be analyzed again. Any other
			// status is deleted together with its short entries.
			if (statusInfo.isUpload()) {
				ExternalAnalysisStatusIndexUtils.removeReanalyzableProcessingStepsFromUpload(statusInfo);
				keysToUpdate.addAll(getEntriesForUpdatedStatus(statusInfo));
			} else {
				keysToDelete.addAll(determineKeysToDeleteForStatus(statusInfo));
			}
		}
		store.remove(keysToDelete);
		store.put(keysToUpdate);
	}
}
