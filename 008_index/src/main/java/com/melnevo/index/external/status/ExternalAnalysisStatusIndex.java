package com.melnevo.index.external.status;

import com.google.common.base.Preconditions;
import com.melnevo.core.index.ICommitDescriptorSerializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LockableIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IBranchTimestampRollbackableIndex;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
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
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;
import org.jspecify.annotations.Nullable;

/** Index that stores the processing status for external analysis. */
@Index(name = ExternalAnalysisStatusIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED,
		EStorageOption.COMMIT_ISOLATED}, valueClasses = {ExternalAnalysisStatusInfo.class})
public class ExternalAnalysisStatusIndex extends LockableIndex<ExternalAnalysisStatusIndex.LockedIndexAccess>
		implements IProjectIndex, IBranchTimestampRollbackableIndex {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Unique id of the index. */
	public static final String INDEX_NAME = "external-analysis-status";

	/** Used to encode the commit timestamp. */
	private static final ICommitDescriptorSerializer COMMIT_DESCRIPTOR_SERIALIZER = ICommitDescriptorSerializer.BranchTimestamp.DEFAULT;

	/** Constructor */
	public ExternalAnalysisStatusIndex(IStore store) {
		super(store);
	}

	// Holds the index lock for the whole rollback so that no update interleaves between the scan
	// and the writes.
	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		runWithLock(lockedIndex -> lockedIndex.performRollback(timestampByBranch));
	}

	@Override
	protected LockedIndexAccess getIndexAccess(IStore store) {
		return new LockedIndexAccess(store);
	}

	/** Representation of the index with a lock on it. */
	public static final class LockedIndexAccess {

		private static final int MAX_MESSAGE_LENGTH = 100;

		/** Prefix for keys of the {@link ExternalAnalysisShortStatusInfo} values. */
		private static final byte[] SHORT_INFO_KEY_PREFIX = new byte[] { 2 };

		/** Prefix for keys of the {@link ExternalAnalysisStatusInfo} values. */
		private static final byte[] DETAILED_STATUS_KEY_PREFIX = new byte[] { 3 };

		/** Separator between parts of a store key. */
		private static final byte[] SEPARATOR = new byte[] { 1, 2, 1 };

		private final IStore store;

		private LockedIndexAccess(IStore store) {
			this.store = store;
		}

		/** Returns infos about all partitions and their uploads */
		public List<ExternalAnalysisPartitionInfo> getPartitionInfos() throws StorageException {
			return PartitionInfoCollector.collect(store);
		}

		/**
		 * Counts uploads per partition from the short-info entries. The counters are incremented
		 * under their own monitors because the store may invoke the callback concurrently.
		 */
		@ThreadSafe
		private static final class PartitionInfoCollector implements IKeyValueCallback {

			/** Maps from partition name to upload count. */
			private final CounterSet<String> partitionCounts = new CounterSet<>();
			/** Maps from partition name to number of pending analysis step count. */
			private final CounterSet<String> partitionPendingCounts = new CounterSet<>();
			/** Maps from partition name to number of failed analysis step count. */
			private final CounterSet<String> partitionErrorCounts = new CounterSet<>();
			/** Maps from partition name to last upload. */
			private final Map<String, Long> lastUploadTimestampByPartition = new HashMap<>();

			private final Map<String, String> lastUploadMessageByPartition = new HashMap<>();

			private final Map<String, CommitDescriptor> lastUploadCommitByPartition = new HashMap<>();

			/** Collects partition infos */
			public static List<ExternalAnalysisPartitionInfo> collect(IStore store) throws StorageException {
				PartitionInfoCollector collector = new PartitionInfoCollector();
				store.scan(SHORT_INFO_KEY_PREFIX, collector);
				return collector.getCollectedInfos();
			}

			/**
			 * Only partitions with at least one upload appear, since the result is driven by the
			 * upload counter.
			 */
			private List<ExternalAnalysisPartitionInfo> getCollectedInfos() {
				return CollectionUtils.map(partitionCounts.toMap().entrySet(), entry -> {
					String partition = entry.getKey();
					return new ExternalAnalysisPartitionInfo(partition, entry.getValue(),
							partitionErrorCounts.getValue(partition), partitionPendingCounts.getValue(partition),
							lastUploadTimestampByPartition.get(partition), lastUploadMessageByPartition.get(partition),
							lastUploadCommitByPartition.get(partition));
				});
			}

			/**
			 * A failing entry is logged and skipped so that one unreadable key does not abort the
			 * whole scan.
			 */
			@Override
			public void callback(byte[] key, byte @Nullable [] value) {
				try {
					determineCounts(key, value);
				} catch (StorageException e) {
					LOGGER.atWarn().withThrowable(e)
							.log("Could not determine partition counts for key '{}'.", StringUtils.bytesToString(key));
				}
			}

			private void determineCounts(byte[] key, byte @Nullable [] value) throws StorageException {
				// The split yields at most two parts, so any separator bytes inside the serialized
				// commit stay in the last part; a separator sequence inside the partition name
				// would misplace the split.
				List<byte[]> keyParts = ByteArrayUtils.split(key, SEPARATOR, 2);
				byte[] commitPart = keyParts.getLast();
				CommitDescriptor commitDescriptor = COMMIT_DESCRIPTOR_SERIALIZER.deserialize(commitPart);

				byte[] prefix = keyParts.getFirst();
				// The partition name is the first key part with the one-byte short-info prefix
				// removed.
				String partition = StringUtils.bytesToString(
						Arrays.copyOfRange(prefix, SHORT_INFO_KEY_PREFIX.length, prefix.length));
				incrementCount(partition);

				ExternalAnalysisShortStatusInfo shortInfo = StorageUtils.deserialize(value);
				EExternalAnalysisProcessingStatus latestStatus = shortInfo.getLatestStatus();
				// A status without any processing step counts as pending; errors are only counted
				// once the latest step is no longer pending, so each upload lands in at most one
				// of the two counters.
				if (latestStatus == null || latestStatus.isPending()) {
					incrementPendingCount(partition);
				} else if (shortInfo.hasErrors()) {
					incrementErrorCount(partition);
				}

				// Keeps only the newest upload per partition; on equal timestamps the first one
				// scanned wins. These maps are not guarded by the locks used for the counters.
				if (!lastUploadTimestampByPartition.containsKey(partition) || shortInfo
						.getUploadTimestamp() > lastUploadTimestampByPartition.get(partition)) {
					lastUploadTimestampByPartition.put(partition, shortInfo.getUploadTimestamp());
					lastUploadMessageByPartition.put(partition, shortInfo.getMessage());
					lastUploadCommitByPartition.put(partition, commitDescriptor);
				}
			}

			private void incrementCount(String partition) {
				synchronized (partitionCounts) {
					partitionCounts.inc(partition);
				}
			}

			private void incrementPendingCount(String partition) {
				synchronized (partitionPendingCounts) {
					partitionPendingCounts.inc(partition);
				}
			}

			private void incrementErrorCount(String partition) {
				synchronized (partitionErrorCounts) {
					partitionErrorCounts.inc(partition);
				}
			}
		}

		/** Returns all commits with statuses for which an upload to the given partition exists. */
		public PairList<CommitDescriptor, ExternalAnalysisShortStatusInfo> getCommitsForPartition(String partition)
				throws StorageException {
			PairList<CommitDescriptor, ExternalAnalysisShortStatusInfo> result = new PairList<>();

			// The trailing separator keeps a scan for "a" from matching keys of a partition named
			// "ab".
			byte[] prefix = ByteArrayUtils.concat(SHORT_INFO_KEY_PREFIX, StringUtils.stringToBytes(partition),
					SEPARATOR);

			ExceptionHandlingKeyValueCallbackBase callback = new @ThreadSafe ExceptionHandlingKeyValueCallbackBase() {

				@Override
				protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
					byte[] commitPart = ByteArrayUtils.split(key, SEPARATOR, 2).getLast();
					result.add(COMMIT_DESCRIPTOR_SERIALIZER.deserialize(commitPart), StorageUtils.deserialize(value));
				}
			};
			// Exceptions raised inside the callback are collected and rethrown after the scan, so
			// a partial result is never returned silently.
			store.scan(prefix, callback);
			callback.throwCaughtException();
			return result;
		}

		/** Returns the processing status for the given commit, or null if none exists. */
		public @Nullable ExternalAnalysisStatusInfo getStatus(CommitDescriptor commit) throws StorageException {
			return StorageUtils.deserialize(store.get(makeDetailedStatusKey(commit)));
		}

		/** Returns the processing statuses for the given commits, with null elements for commits without status. */
		public List<@Nullable ExternalAnalysisStatusInfo> getStatus(Collection<? extends CommitDescriptor> commits)
				throws StorageException {
			List<byte[]> keys = CollectionUtils.map(commits, LockedIndexAccess::makeDetailedStatusKey);
			return StorageUtils.deserializeValues(store.get(keys));
		}

		/** Returns all existing processing statuses for all commits. */
		public List<ExternalAnalysisStatusInfo> getAllDetailedStatuses() throws StorageException {
			PairList<byte[], byte[]> result = new PairList<>();
			store.scan(DETAILED_STATUS_KEY_PREFIX, new KeyValueCollectingCallback(result));
			return StorageUtils.deserializeValues(result.getSecondList());
		}

		/**
		 * Returns statuses for all external analysis of the given {@code partitions} for the given
		 * {@code commits}.
		 */
		public ListMap<String, ExternalAnalysisCommitStatus> getExternalAnalysisUploadsPerPartition(
				List<String> partitions, List<CommitDescriptor> commits) throws StorageException {

			// The pairs are kept in the same order as the keys, so each looked-up value can be
			// matched back to its partition and commit by position.
			List<Pair<String, CommitDescriptor>> partitionAndCommits = new ArrayList<>();
			List<byte[]> keys = new ArrayList<>();
			for (String partition : partitions) {
				for (CommitDescriptor commitDescriptor : commits) {
					partitionAndCommits.add(new Pair<>(partition, commitDescriptor));
					keys.add(makeShortInfoKey(commitDescriptor, partition));
				}
			}

			List<byte[]> values = store.get(keys);
			List<ExternalAnalysisShortStatusInfo> externalAnalysisShortStatusInfos = StorageUtils
					.deserializeValues(values);

			ListMap<String, ExternalAnalysisCommitStatus> externalUploadsPerPartition = new ListMap<>();
			// Missing entries are skipped, so a partition only lists the commits that actually
			// have an upload, and a partition with none is absent from the map.
			CollectionUtils.forEach(partitionAndCommits, externalAnalysisShortStatusInfos,
					((partitionAndCommit, externalAnalysisShortStatusInfo) -> {
						// status was not found for this element
						if (externalAnalysisShortStatusInfo == null) {
							return;
						}
						externalUploadsPerPartition.add(partitionAndCommit.getFirst(),
								new ExternalAnalysisCommitStatus(partitionAndCommit.getSecond(),
										externalAnalysisShortStatusInfo));
					}));
			return externalUploadsPerPartition;
		}

		private static byte[] makeDetailedStatusKey(CommitDescriptor commit) {
			return ByteArrayUtils.concat(DETAILED_STATUS_KEY_PREFIX, COMMIT_DESCRIPTOR_SERIALIZER.serialize(commit));
		}

		private static byte[] makeShortInfoKey(CommitDescriptor commit, String partition) {
			return ByteArrayUtils.concat(SHORT_INFO_KEY_PREFIX, StringUtils.stringToBytes(partition), SEPARATOR,
					COMMIT_DESCRIPTOR_SERIALIZER.serialize(commit));
		}

		/**
		 * Updates or adds the status of the given {@code commit}. If the old status is already known, use
		 * {@link #updateStatusWithKnownOldStatus(ExternalAnalysisStatusInfo, ExternalAnalysisStatusInfo)}.
		 * 
		 * @param commit              for which we store the status
		 * @param createInitialStatus the initial value of a new status
		 * @param changeStatus        function that changes the status to the correct values
		 */
		public void updateStatus(CommitDescriptor commit, Supplier<ExternalAnalysisStatusInfo> createInitialStatus,
				Consumer<ExternalAnalysisStatusInfo> changeStatus) throws StorageException {
			// This read-modify-write is atomic only while the caller holds the index lock that
			// this access object stands for.
			ExternalAnalysisStatusInfo oldStatus = getStatus(commit);
			ExternalAnalysisStatusInfo newStatus = ExternalAnalysisStatusInfo.copy(oldStatus, createInitialStatus);
			changeStatus.accept(newStatus);
			updateStatusWithKnownOldStatus(oldStatus, newStatus);
		}

		/**
		 * Updates the given status while making sure that unused {@link
		 * ExternalAnalysisShortStatusInfo}s are properly removed.
		 */
		public void updateStatusWithKnownOldStatus(@Nullable ExternalAnalysisStatusInfo oldStatus,
				ExternalAnalysisStatusInfo status) throws StorageException {
			updateStatuses(PairList.from(oldStatus, status));
		}

		/** Updates given statuses. */
		public void updateStatuses(
				PairList<@Nullable ExternalAnalysisStatusInfo, ExternalAnalysisStatusInfo> oldAndNewStatuses)
				throws StorageException {

			List<byte[]> partitionKeysToRemove = new ArrayList<>();
			PairList<byte[], byte[]> putValues = new PairList<>();
			// Partitions that were dropped between the old and new status lose their short-info
			// entry; partitions that remain are overwritten by the put.
			for (Pair<ExternalAnalysisStatusInfo, ExternalAnalysisStatusInfo> oldAndNewStatus : oldAndNewStatuses) {
				if (oldAndNewStatus.getFirst() != null) {
					HashSet<String> partitionsToRemove = CollectionUtils.differenceSet(
							oldAndNewStatus.getFirst().getPartitions(),
							oldAndNewStatus.getSecond().getPartitions());
					partitionKeysToRemove.addAll(CollectionUtils.map(partitionsToRemove,
							it -> makeShortInfoKey(oldAndNewStatus.getSecond().getCommit(), it)));
				}
				putValues.addAll(getEntriesForUpdatedStatus(oldAndNewStatus.getSecond()));
			}

			// Removal happens before the put; a key scheduled for removal is never also written,
			// because removed partitions are not in the new status.
			store.remove(partitionKeysToRemove);
			store.put(putValues);
		}

		/** Removes the given status from the index. */
		public void removeStatus(ExternalAnalysisStatusInfo status) throws StorageException {
			store.remove(determineKeysToDeleteForStatus(status));
		}

		/** Removes all non-null statuses from the index. */
		public void removeStatuses(List<@Nullable ExternalAnalysisStatusInfo> statuses) throws StorageException {
			List<byte[]> keysToRemove = statuses.stream().filter(Objects::nonNull)
					.map(LockedIndexAccess::determineKeysToDeleteForStatus)
					.flatMap(Collection::stream).toList();
			store.remove(keysToRemove);
		}

		/**
		 * Covers every short-info entry of the status plus its detailed entry, so no orphaned
		 * short info remains.
		 */
		private static List<byte[]> determineKeysToDeleteForStatus(ExternalAnalysisStatusInfo status) {
			List<byte[]> keys = CollectionUtils
					.map(status.getPartitions(), it -> makeShortInfoKey(status.getCommit(), it));
			keys.add(makeDetailedStatusKey(status.getCommit()));
			return keys;
		}

		/**
		 * Returns elements that need to be updated in the store so that this information is persisted
		 */
		private static PairList<byte[], byte[]> getEntriesForUpdatedStatus(ExternalAnalysisStatusInfo statusInfo)
				throws StorageException {
			PairList<byte[], byte[]> keysValues = new PairList<>();

			keysValues.add(makeDetailedStatusKey(statusInfo.getCommit()), StorageUtils.serialize(statusInfo));

			// An upload counts as erroneous if any step failed; the latest status is that of the
			// last step in list order, and stays null when there are no steps.
			boolean hasErrors = false;

			EExternalAnalysisProcessingStatus latestStatus = null;
			for (ExternalAnalysisProcessingStepInfo step : statusInfo.getProcessingSteps()) {
				hasErrors = hasErrors || !step.isSuccessful();
				latestStatus = step.getStatus();
			}

			// Create a short info with a status for each partition of this upload
			for (String partition : statusInfo.getPartitions()) {

				ExternalAnalysisShortStatusInfo shortInfo = deriveShortInfo(statusInfo, partition, hasErrors,
						latestStatus);
				keysValues.add(makeShortInfoKey(statusInfo.getCommit(), partition), StorageUtils.serialize(shortInfo));
			}
			return keysValues;
		}

		private static ExternalAnalysisShortStatusInfo deriveShortInfo(ExternalAnalysisStatusInfo status,
				String partition,
				boolean hasErrors, @Nullable EExternalAnalysisProcessingStatus latestStatus) {
			PartitionUploadMetadata metadata = status.getPartitionMetadata(partition);
			// Messages are cut to at most 100 characters in the short info; the detailed status
			// keeps the full message.
			String message = StringUtils.truncateWithThreeDots(metadata.message(), MAX_MESSAGE_LENGTH);
			return new ExternalAnalysisShortStatusInfo(hasErrors, message, latestStatus,
					status.isUpload(), metadata.uploadTimestamp(), status.isStoredExternally());
		}

		/**
		 * Removes all {@link ExternalAnalysisStatusInfo} more recent than the given {@code timestampByBranch}. If the
		 * status represents an upload, its reanalyzable processing steps are removed from the status instead.
		 */
		private void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
			// Synchronized because the scan callback may be invoked from several threads.
			List<byte[]> statusKeysToRollBack = Collections.synchronizedList(new ArrayList<>());
			for (Map.Entry<String, Long> entry : timestampByBranch.entrySet()) {
				// Adding one to the rollback timestamp keeps commits at exactly that timestamp;
				// only strictly newer commits on the branch fall into the range up to the branch's
				// latest commit.
				byte[] beginKey = makeDetailedStatusKey(new CommitDescriptor(entry.getKey(), entry.getValue() + 1));
				byte[] endKey = makeDetailedStatusKey(CommitDescriptor.latestOnBranch(entry.getKey()));
				store.scanKeys(beginKey, endKey, (key, value) -> statusKeysToRollBack.add(key));
			}

			List<byte[]> keysToDelete = new ArrayList<>();
			PairList<byte[], byte[]> keysToUpdate = new PairList<>();
			// Every key came from a scan, so each value is expected to exist.
			for (byte[] rawStatus : store.get(statusKeysToRollBack)) {
				ExternalAnalysisStatusInfo statusInfo = StorageUtils.deserialize(rawStatus);

				// Uploads are data from outside and cannot be recomputed, so they are kept with
				// only their reanalyzable steps dropped; other statuses are deleted together with
				// their short infos.
				if (statusInfo.isUpload()) {
					removeReanalyzableProcessingStepsFromUpload(statusInfo);
					keysToUpdate.addAll(getEntriesForUpdatedStatus(statusInfo));
				} else {
					keysToDelete.addAll(determineKeysToDeleteForStatus(statusInfo));
				}
			}

			store.remove(keysToDelete);
			store.put(keysToUpdate);
		}

		/**
		 * Filters the processing steps of the given upload status info by whether their status is reanalyzable.
		 */
		public static void removeReanalyzableProcessingStepsFromUpload(ExternalAnalysisStatusInfo statusInfo) {
			// Only uploads may be filtered this way; non-upload statuses are deleted on rollback
			// instead.
			Preconditions.checkArgument(statusInfo.isUpload());
			// Steps whose status is reanalyzable are the ones dropped, so they will be produced
			// again by the next analysis.
			statusInfo.filterProcessingSteps(step -> step.getStatus().isReanalyzable());
		}

	}

}
