package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Index of the timestamp when a certain method was last executed by a test. Supports upgrading timestamps to
 * {@value MethodLastTestedIndex#LATEST}, which is used to mark whole partitions as being last tested at the time of the
 * respective last partition update.
 */
@Index(name = MethodLastTestedIndex.INDEX_NAME, options = {EStorageOption.BRANCHED,
		EStorageOption.ABBREVIATE_STRINGS}, valueClasses = {String.class})
public class MethodLastTestedIndex extends IndexBase implements IProjectIndex {

	/**
	 * Byte prefix in index to store timestamp when partition was last updated.
	 */
	private static final byte[] PARTITION_UPDATED_KEY_PREFIX = new byte[]{(byte) 0xff};

	/**
	 * Special timestamp marking that a method was last tested at the last update of its partition.
	 */
	public static final long LATEST = Long.MAX_VALUE;
	public static final String INDEX_NAME = "tga-last-tested";
	private final CachedPartitionsStoreFeature cachedPartitionsStoreFeature;
	private final PartitionLastUpdatedStoreFeature partitionLastUpdatedStoreFeature;
	private final RawMethodLastTestedStoreFeature rawMethodLastTestedStoreFeature;

	public MethodLastTestedIndex(IStore store) {
		super(store);
		cachedPartitionsStoreFeature = new CachedPartitionsStoreFeature(store);
		partitionLastUpdatedStoreFeature = new PartitionLastUpdatedStoreFeature(store, PARTITION_UPDATED_KEY_PREFIX);
		rawMethodLastTestedStoreFeature = new RawMethodLastTestedStoreFeature(store);
	}

	/** Returns the partitions in this index. */
	public List<String> getPartitions() throws StorageException {
		return cachedPartitionsStoreFeature.getPartitions();
	}

	/** Adds the given partitions to this index if they are not already contained. */
	public void addPartitions(Collection<String> partitions) throws StorageException {
		cachedPartitionsStoreFeature.addPartitions(partitions);
	}

	/**
	 * Marks the partition with the last updated time AND the last uploaded commit. The latter is used to replace
	 * 'latest'
	 */
	public void setPartitionsLastUpdated(String partition, CommitDescriptor lastUpdatedCommit) throws StorageException {
		partitionLastUpdatedStoreFeature.setPartitionsLastUpdated(PairList.from(partition, lastUpdatedCommit));
	}

	/**
	 * Marks all given partitions with the last updated time AND the last uploaded commit. The latter is used to
	 * replace 'latest'
	 */
	public void setPartitionsLastUpdated(PairList<String, CommitDescriptor> partitionsAndLastUpdatedCommit)
			throws StorageException {
		partitionLastUpdatedStoreFeature.setPartitionsLastUpdated(partitionsAndLastUpdatedCommit);
	}

	/**
	 * Returns a map of partition to last upload timestamp for all partitions.
	 */
	public Map<String, CommitDescriptor> getPartitionToLastUpdateMap() throws StorageException {
		// Covers every registered partition; a partition never marked updated may be absent from
		// the map.
		return partitionLastUpdatedStoreFeature.getPartitionToLastUploadMap(getPartitions());
	}

	/**
	 * Returns a map of partition to last upload timestamp for the given partitions.
	 */
	public Map<String, CommitDescriptor> getPartitionToLastUploadMap(Collection<String> partitions)
			throws StorageException {
		return partitionLastUpdatedStoreFeature.getPartitionToLastUploadMap(partitions);
	}

	/**
	 * Removes information for the given paths from the index.
	 */
	public void removeByUniformPath(List<String> uniformPaths) throws StorageException {
		// An empty list returns early, which also avoids loading the partition list for nothing.
		if (uniformPaths.isEmpty()) {
			return;
		}

		rawMethodLastTestedStoreFeature.removeByUniformPath(getPartitions(), uniformPaths);
	}

	public List<AssociatedMethodTestInfo> getTimestampsForMethodKey(MethodLocation key) throws StorageException {
		// A null key yields an empty list instead of an exception.
		if (key == null) {
			return CollectionUtils.emptyList();
		}
		// Searches all registered partitions; see getTimestampsForMethodKeys.
		return getTimestampsForMethodKeys(Collections.singleton(key));
	}

	private List<AssociatedMethodTestInfo> getAssociatedMethodTestInfos(
			PairList<AccessKey, CommitDescriptor> pathsAndCommits, Collection<String> partitions)
			throws StorageException {
		// Loaded once up front for all requested partitions so each LATEST entry costs a map
		// lookup, not a store read.
		Map<String, CommitDescriptor> latestTimestampByPartition = getPartitionToLastUploadMap(partitions);
		List<AssociatedMethodTestInfo> associatedTestInfos = new ArrayList<>();

		for (int i = 0; i < pathsAndCommits.size(); i++) {
			AccessKey key = pathsAndCommits.getFirst(i);
			CommitDescriptor lastTestCommit = pathsAndCommits.getSecond(i);

			// Keys without a stored commit are skipped, so the result may hold fewer entries than
			// were requested, and never a null commit.
			if (lastTestCommit == null) {
				// there is no stored timestamp for this key
				continue;
			}

			long lastTestTimestamp = lastTestCommit.getTimestamp();

			// replace 'latest' timestamp with timestamp of partition
			if (lastTestTimestamp == LATEST) {
				lastTestCommit = latestTimestampByPartition.get(key.partition);
			}

			// Either the stored commit was LATEST and the partition has no last-update entry, or
			// the partition was not requested. Missing data is reported rather than silently
			// dropped, unlike the missing-commit case above.
			if (lastTestCommit == null) {
				throw new StorageException(
						"No latest timestamp provided for partition " + key.partition + ", which was requested!");
			}

			AssociatedMethodTestInfo associatedTestInfo = new AssociatedMethodTestInfo(key.partition, key.uniformPath,
					key.region.getStart(), key.region.getEnd(), lastTestCommit);
			associatedTestInfos.add(associatedTestInfo);
		}

		return associatedTestInfos;

	}

	/**
	 * Inserts the last tested commits for the given methods and registers their partitions.
	 *
	 * Timestamps equal to the current timestamp are replaced by the special {@code LATEST} value.
	 *
	 * @param keysAndTimestamps A map from (partition,method) to the commit of when the corresponding method was last
	 *                          tested.
	 * @param currentTimestamp  the timestamp that is currently assigned to the partitions we're mutating
	 */
	public void setLastTestedTimestamps(PairList<AccessKey, CommitDescriptor> keysAndTimestamps,
										long currentTimestamp) throws StorageException {
		// Partitions are registered before the timestamps are written. Reads over all partitions
		// go through getPartitions(), so an entry in an unregistered partition would not be found
		// by those reads.
		addPartitions(CollectionUtils.mapDistinct(keysAndTimestamps.extractFirstList(), key -> key.partition));
		// The mapping runs on the raw timestamp before storing, so only values equal to
		// currentTimestamp become LATEST. Callers must pass the timestamp the partition will be
		// marked with via setPartitionsLastUpdated, or the stored LATEST will later resolve to a
		// different time.
		rawMethodLastTestedStoreFeature.setLastTestedTimestamps(keysAndTimestamps,
				timestamp -> replaceCurrentTimestamp(timestamp, currentTimestamp));
	}

	/**
	 * Inserts the last tested commits that were merged in from other branches and registers their partitions. Unlike
	 * {@link #setLastTestedTimestamps(PairList, long)}, no timestamp is stored as {@code LATEST}; instead the last
	 * update of each partition moves forward to its newest merged commit (it never moves backwards).
	 */
	public void setLastMergedTimestamps(PairList<AccessKey, CommitDescriptor> keysAndTimestamps)
			throws StorageException {
		addPartitions(CollectionUtils.mapDistinct(keysAndTimestamps.extractFirstList(), key -> key.partition));

		Map<String, CommitDescriptor> partitionLastMerged = new HashMap<>();
		for (Pair<AccessKey, CommitDescriptor> keyAndTimestamp : keysAndTimestamps) {
			partitionLastMerged.merge(keyAndTimestamp.getFirst().partition, keyAndTimestamp.getSecond(),
					CommitDescriptor::max);
		}
		getPartitionToLastUploadMap(partitionLastMerged.keySet()).forEach(
				(partition, existingCommit) -> partitionLastMerged.merge(partition, existingCommit, CommitDescriptor::max));
		setPartitionsLastUpdated(new PairList<>(partitionLastMerged));

		rawMethodLastTestedStoreFeature.setLastTestedTimestamps(keysAndTimestamps, Function.identity());
	}

	/**
	 * Upgrades the timestamp to 'latest' if the provided timestamp is equal to the current timestamp
	 */
	private static long replaceCurrentTimestamp(long timestamp, long currentTimestamp) {
		// Example: with currentTimestamp 1000, a method tested at 1000 is stored as LATEST, while
		// one tested at 990 keeps 990. When the partition is later marked updated at 1200, the
		// LATEST entry reads back as 1200 without being rewritten.
		if (timestamp == currentTimestamp) {
			return LATEST;
		} else {
			return timestamp;
		}
	}

	@TestOnly
	CommitDescriptor getRawLastTestCommitForTesting(String partition, String uniformPath, OffsetBasedRegion region)
			throws StorageException {
		return rawMethodLastTestedStoreFeature.getRawLastTestCommitForTesting(partition, uniformPath, region);
	}


	/**
	 * Fetches the test infos for the given exact path in the given partitions.
	 *
	 * @see #getTimestampsForMethodKey
	 */
	@VisibleForTesting
	public List<AssociatedMethodTestInfo> getTestInfosForPartitionsAndExactPath(List<String> partitions,
																				String uniformPath)
			throws StorageException {
		PairList<AccessKey, CommitDescriptor> entries =
				rawMethodLastTestedStoreFeature.getTestInfosForPartitionsAndExactPath(partitions, uniformPath);
		// Entries come back with raw timestamps, so LATEST still needs resolving against the same
		// partitions that were queried.
		return getAssociatedMethodTestInfos(entries, partitions);
	}

	/**
	 * Fetches all the test infos for each of the given paths in the given partitions, ignoring any prefix matches.
	 *
	 * @see #getTimestampsForMethodKey
	 */
	@VisibleForTesting
	public List<AssociatedMethodTestInfo> getTestInfosForPartitionsAndExactPaths(List<String> partitions,
																				 List<String> uniformPaths)
			throws StorageException {
		PairList<AccessKey, CommitDescriptor> entries =
				rawMethodLastTestedStoreFeature.getTestInfosForPartitionsAndExactPaths(partitions, uniformPaths);
		return getAssociatedMethodTestInfos(entries, partitions);
	}

	/**
	 * Returns the test infos for each of the given {@link MethodLocation}s in all partitions.
	 */
	public List<AssociatedMethodTestInfo> getTimestampsForMethodKeys(Collection<MethodLocation> methodKeys)
			throws StorageException {
		return getTestInfosForMethodLocationsInPartitions(getPartitions(), methodKeys);
	}

	public List<AssociatedMethodTestInfo> getTestInfosForMethodLocationsInPartitions(Collection<String> partitions,
																					 Collection<MethodLocation> methodLocations)
			throws StorageException {
		return getAssociatedMethodTestInfos(
				rawMethodLastTestedStoreFeature.getTestInfosForMethodLocationsInPartitions(partitions, methodLocations),
				partitions);
	}

	public List<AssociatedMethodTestInfo> getTestInfosForMethodLocationsInPartitions(
			SetMap<String, MethodLocation> methodLocationsByPartition) throws StorageException {
		PairList<AccessKey, CommitDescriptor> testInfosForMethodLocationsInPartitions =
				rawMethodLastTestedStoreFeature.getTestInfosForMethodLocationsInPartitions(methodLocationsByPartition);
		// Only the partitions that are keys of the map have their last-upload commits loaded. That
		// is enough, because every returned key belongs to one of them.
		return getAssociatedMethodTestInfos(testInfosForMethodLocationsInPartitions,
				methodLocationsByPartition.getKeys());
	}

	/**
	 * The key for this index
	 */
	public static class AccessKey {

		final String partition;
		final String uniformPath;
		final OffsetBasedRegion region;

		public AccessKey(String partition, String uniformPath, OffsetBasedRegion region) {
			this.partition = partition;
			this.uniformPath = uniformPath;
			this.region = region;
		}

		@Override
		public String toString() {
			return "AccessKey{" +
					"partition='" + partition + '\'' +
					", uniformPath='" + uniformPath + '\'' +
					", region=" + region +
					'}';
		}

		@Override
		public int hashCode() {
			return Objects.hash(partition, uniformPath, region);
		}

		@Override
		public boolean equals(Object obj) {
			// Fields are compared with Objects.equals, so null fields count as equal to null. This
			// keeps equals consistent with hashCode, which hashes the same three fields.
			if (obj instanceof AccessKey) {
				AccessKey other = (AccessKey) obj;
				return Objects.equals(partition, other.partition) &&
						Objects.equals(uniformPath, other.uniformPath) &&
						Objects.equals(region, other.region);
			}

			return false;
		}
	}

}
