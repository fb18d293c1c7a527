package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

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
import org.solmerio.lib.commons.compare.ComparableUtils;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** An index that associates methods with the commit for which they were last tested. */
@Index(name = MethodLastTestedIndex.INDEX_NAME, options = {EStorageOption.BRANCHED,
		EStorageOption.ABBREVIATE_STRINGS}, valueClasses = {String.class})
public class MethodLastTestedIndex extends IndexBase implements IProjectIndex {

	/** Key prefix for the commit the partition was last uploaded. */
	private static final byte[] PARTITION_UPLOAD_KEY_PREFIX = new byte[]{-1};

	/** Key prefix for the commit the partition was last updated. */
	private static final byte[] PARTITION_UPDATE_KEY_PREFIX = new byte[]{-2};

	public static final String INDEX_NAME = "tga-last-tested";

	/**
	 * Stores all known partitions.
	 */
	private final CachedPartitionsStoreFeature cachedPartitionsStoreFeature;
	/**
	 * Stores the commit each partition was last uploaded.
	 */
	private final PartitionLastUpdatedStoreFeature partitionLastUploadStoreFeature;
	/**
	 * Stores the commit each partition was last updated, either by an upload or by a merge.
	 */
	private final PartitionLastUpdatedStoreFeature partitionLastUpdatedStoreFeature;
	/**
	 * The main index storing and providing access to the last test commit associated with each method
	 */
	private final RawMethodLastTestedStoreFeature rawMethodLastTestedStoreFeature;

	public MethodLastTestedIndex(IStore store) {
		super(store);

		cachedPartitionsStoreFeature = new CachedPartitionsStoreFeature(store);
		partitionLastUploadStoreFeature = new PartitionLastUpdatedStoreFeature(store, PARTITION_UPLOAD_KEY_PREFIX);
		partitionLastUpdatedStoreFeature = new PartitionLastUpdatedStoreFeature(store, PARTITION_UPDATE_KEY_PREFIX);
		rawMethodLastTestedStoreFeature = new RawMethodLastTestedStoreFeature(store);
	}

	/**
	 * Returns all known partitions in this index.
	 */
	public List<String> getPartitions() throws StorageException {
		return cachedPartitionsStoreFeature.getPartitions();
	}

	/**
	 * Checks which partitions have a last updated {@link CommitDescriptor#getTimestamp()} that is not older than the
	 * provided {@code lastTimestamp}.
	 */
	public Set<String> getPartitionsUpdatedAfter(long lastTimestamp) throws StorageException {
		// Partitions without a stored last-updated commit simply produce no entry here.
		Set<String> partitionsFromLastUpdateIndex = new HashSet<>();

		List<String> allPartitions = getPartitions();
		for (Map.Entry<String, CommitDescriptor> partitionWithLastUpdate : partitionLastUpdatedStoreFeature
				.getPartitionToLastUploadMap(allPartitions).entrySet()) {
			// The comparison is inclusive, so a partition updated exactly at lastTimestamp counts
			// as updated.
			if (partitionWithLastUpdate.getValue().getTimestamp() >= lastTimestamp) {
				partitionsFromLastUpdateIndex.add(partitionWithLastUpdate.getKey());
			}
		}

		// only return updated partitions that are also known partitions
		return CollectionUtils.intersectionSet(allPartitions, partitionsFromLastUpdateIndex);
	}

	/** Adds the given partitions to the known partitions. */
	public void addPartitions(Collection<String> partitions) throws StorageException {
		cachedPartitionsStoreFeature.addPartitions(partitions);
	}

	public void setPartitionsLastUpload(String partition, CommitDescriptor commit) throws StorageException {
		setPartitionsLastUpload(PairList.from(partition, commit));
	}

	public void setPartitionsLastUpload(PairList<String, CommitDescriptor> partitionsAndCommits) throws StorageException {
		// an upload is stored both as last upload and as last update
		partitionLastUploadStoreFeature.setPartitionsLastUpdated(partitionsAndCommits);
		partitionLastUpdatedStoreFeature.setPartitionsLastUpdated(partitionsAndCommits);
	}

	public Map<String, CommitDescriptor> getPartitionToLastUploadMap() throws StorageException {
		return partitionLastUploadStoreFeature.getPartitionToLastUploadMap(getPartitions());
	}

	public Map<String, CommitDescriptor> getPartitionToLastUploadMap(Collection<String> partitions)
			throws StorageException {
		return partitionLastUploadStoreFeature.getPartitionToLastUploadMap(partitions);
	}

	/**
	 * Removes data associated with the uniform paths provided by {@code uniformPathsToDelete} from all known
	 * partitions.
	 */
	public void removeByUniformPath(List<String> uniformPathsToDelete) throws StorageException {
		// Returning early skips reading the partition list when there is nothing to delete.
		if (uniformPathsToDelete.isEmpty()) {
			return;
		}

		rawMethodLastTestedStoreFeature.removeByUniformPath(getPartitions(), uniformPathsToDelete);
	}

	@TestOnly
	public List<AssociatedMethodTestInfo> getTimestampsForMethodKey(MethodLocation methodLocationFile)
			throws StorageException {
		// A null location yields an empty list rather than an exception.
		if (methodLocationFile == null) {
			return CollectionUtils.emptyList();
		}

		return getTimestampsForMethodKeys(Collections.singleton(methodLocationFile));
	}

	/**
	 * Returns the last test commit information for all methods that have test information.
	 *
	 * @param pathsAndCommits For every element a target partition and uniform path and the test commit information saved
	 *                        for that partition and method.
	 */
	private List<AssociatedMethodTestInfo> getAssociatedMethodTestInfos(PairList<AccessKey, RawMethodLastTestedValue> pathsAndCommits,
																		Collection<String> partitions) throws StorageException {
		// Every partition of every entry must appear in partitions, otherwise resolving a "latest"
		// entry throws.
		Map<String, CommitDescriptor> latestTimestampByPartition = getPartitionToLastUploadMap(partitions);

		List<AssociatedMethodTestInfo> associatedTestInfos = new ArrayList<>();

		for (int i = 0; i < pathsAndCommits.size(); i++) {
			AccessKey key = pathsAndCommits.getFirst(i);

			@Nullable CommitDescriptor lastTestUploadCommit = resolveTestCommitInfo(
					pathsAndCommits.getSecond(i), latestTimestampByPartition, key);

			// Entries whose commit resolves to null produce no result, so the returned list can be
			// shorter than the input.
			if (lastTestUploadCommit != null) {
				AssociatedMethodTestInfo associatedTestInfo = new AssociatedMethodTestInfo(key.partition,
						key.uniformPath, key.region.getStart(), key.region.getEnd(), lastTestUploadCommit
				);

				associatedTestInfos.add(associatedTestInfo);
			}
		}

		return associatedTestInfos;
	}

	/**
	 * Combines the raw method last tested info and the latest upload for the given partition to resolve the final
	 * commit the method was last tested.
	 */
	private static @Nullable CommitDescriptor resolveTestCommitInfo(@Nullable RawMethodLastTestedValue rawMethodLastTestedValue,
																	Map<String, CommitDescriptor> latestTimestampByPartition, AccessKey key) throws StorageException {
		if (rawMethodLastTestedValue == null) {
			return null;
		}

		if (rawMethodLastTestedValue.latest()) {
			// The partition's last upload is what "latest" points to, so a missing entry means the
			// caller passed partitions that do not cover every key's partition; this is treated as
			// a storage inconsistency rather than skipped.
			CommitDescriptor lastTestUploadCommit = latestTimestampByPartition.get(key.partition);
			if (lastTestUploadCommit == null) {
				throw new StorageException(
						"No latest timestamp provided for partition " + key.partition + ", which was requested!");
			}
			if (rawMethodLastTestedValue.uploadOrMergeCommit() == null) {
				return lastTestUploadCommit;
			}

			// A merge may have carried a newer commit into a "latest" entry, so the newer of the
			// two wins. Example: last upload at 500 and merge commit at 700 resolve to 700.
			return ComparableUtils.max(lastTestUploadCommit, rawMethodLastTestedValue.uploadOrMergeCommit());
		} else {
			// Non-latest entries keep their own stored commit, which is null if nothing was
			// recorded, and such methods are then dropped by the caller.
			return rawMethodLastTestedValue.uploadOrMergeCommit();
		}
	}

	/**
	 * Sets the commits for which the given keys were last tested. Commits with the timestamp {@code currentTimestamp}
	 * are stored as latest.
	 */
	public void setLastTestedTimestamps(PairList<AccessKey, CommitDescriptor> keysAndTimestamps, long currentTimestamp)
			throws StorageException {
		// Partitions are registered before any data is written so that later reads over all known
		// partitions include them.
		addPartitions(CollectionUtils.mapDistinct(keysAndTimestamps.getFirstList(), key -> key.partition));

		rawMethodLastTestedStoreFeature.setLastTestedTimestamps(keysAndTimestamps.mapSecond(value -> {
			// Values stamped with the current upload are stored as the LATEST marker, not as a
			// fixed commit, so they resolve to whatever the partition's last upload is at read
			// time. Example: currentTimestamp 1000 stores a commit at 1000 as LATEST, but a commit
			// at 900 as an explicit non-latest value.
			if (value.getTimestamp() == currentTimestamp) {
				return RawMethodLastTestedValue.LATEST;
			} else {
				return new RawMethodLastTestedValue(false, value);
			}
		}));
	}

	/**
	 * Sets the merged commits for the given keys and updates the last updated commit of their partitions.
	 */
	public void setLastMergedTimestamps(PairList<AccessKey, CommitDescriptor> keysAndTimestamps) throws StorageException {
		// Partitions are registered before any data is written so that getPartitions, and
		// therefore getPartitionsUpdatedAfter, sees them.
		addPartitions(CollectionUtils.mapDistinct(keysAndTimestamps.getFirstList(), key -> key.partition));

		// Make sure merged timestamps do not store them as latest upload commit
		partitionLastUpdatedStoreFeature.setPartitionsLastUpdated(extractPartitionToLastUpdated(keysAndTimestamps));
		rawMethodLastTestedStoreFeature.setLastMergedTimestamps(keysAndTimestamps);
	}

	private @NonNull PairList<String, CommitDescriptor> extractPartitionToLastUpdated(PairList<AccessKey, CommitDescriptor> keysAndTimestamps) throws StorageException {
		Map<String, CommitDescriptor> partitionLastMerged = new HashMap<>();

		for (Pair<AccessKey, CommitDescriptor> keysAndTimestamp : keysAndTimestamps) {
			String partition = keysAndTimestamp.getFirst().partition;
			CommitDescriptor commit = keysAndTimestamp.getSecond();

			// Several keys of one partition collapse to their newest commit. Example: commits at
			// 300 and 400 for partition "a" give 400.
			partitionLastMerged.merge(partition, commit, ComparableUtils::max);
		}

		// Keep the newer of the merged commit and the already stored last updated commit per partition
		Map<String, CommitDescriptor> partitionToLastUploadMap = partitionLastUpdatedStoreFeature
				.getPartitionToLastUploadMap(partitionLastMerged.keySet());

		partitionToLastUploadMap.forEach((partition, existingCommit) -> {
			// The stored value only wins if it is newer, so a merge can never move a partition's
			// last-updated commit backwards. Example: stored 450 against merged 400 keeps 450.
			partitionLastMerged.merge(partition, existingCommit, ComparableUtils::max);
		});

		return PairList.fromMap(partitionLastMerged);
	}

	@TestOnly
	@Nullable RawMethodLastTestedValue getRawLastTestCommitForTesting(String partition, UniformPath uniformPath,
																	  OffsetBasedRegion region) throws StorageException {
		return rawMethodLastTestedStoreFeature.getRawLastTestCommitForTesting(partition, uniformPath, region);
	}

	public List<AssociatedMethodTestInfo> getTestInfosForPartitionsAndExactPath(List<String> partitions,
																				String uniformPathOfFile) throws StorageException {
		PairList<AccessKey, RawMethodLastTestedValue> entries = rawMethodLastTestedStoreFeature.getTestInfosForPartitionsAndExactPath(partitions, uniformPathOfFile);
		return getAssociatedMethodTestInfos(entries, partitions);
	}

	/**
	 * Returns the last test infos for the methods stored for the given {@code uniformPathsOfFiles} in
	 * {@code partitions}. Methods without test information get no entry.
	 */
	@VisibleForTesting
	public List<AssociatedMethodTestInfo> getTestInfosForPartitionsAndExactPaths(List<String> partitions,
																				 List<String> uniformPathsOfFiles) throws StorageException {
		PairList<AccessKey, RawMethodLastTestedValue> entries = rawMethodLastTestedStoreFeature.getTestInfosForPartitionsAndExactPaths(partitions, uniformPathsOfFiles);

		return getAssociatedMethodTestInfos(entries, partitions);
	}

	/**
	 * Returns all test infos for the {@code methodKeys} in all known partitions.
	 */
	public List<AssociatedMethodTestInfo> getTimestampsForMethodKeys(Collection<MethodLocation> methodKeys)
			throws StorageException {
		// Queries every known partition, so the cost grows with the partition count.
		return getTestInfosForMethodLocationsInPartitions(getPartitions(), methodKeys);
	}

	/**
	 * Returns last test infos for all methods described by {@code methodLocations} in {@code partitions}
	 */
	public List<AssociatedMethodTestInfo> getTestInfosForMethodLocationsInPartitions(
			Collection<String> partitions, Collection<MethodLocation> methodLocations) throws StorageException {
		return getAssociatedMethodTestInfos(
				rawMethodLastTestedStoreFeature.getTestInfosForMethodLocationsInPartitions(partitions, methodLocations), partitions
		);
	}

	/**
	 * Returns last test infos for all methods described by {@code methodLocationsByPartition}.
	 */
	public List<AssociatedMethodTestInfo> getTestInfosForMethodLocationsInPartitions(SetMap<String, MethodLocation> methodLocationsByPartition) throws StorageException {
		PairList<AccessKey, RawMethodLastTestedValue> testInfosForMethodLocationsInPartitions = rawMethodLastTestedStoreFeature.getTestInfosForMethodLocationsInPartitions(methodLocationsByPartition);
		// The partitions passed for resolution are exactly the keys of the map, which covers every
		// partition the lookup can return.
		return getAssociatedMethodTestInfos(testInfosForMethodLocationsInPartitions, methodLocationsByPartition.getKeys());
	}

	// Identifies one method's entry by partition, file and offset region. equals and hashCode use
	// the same three fields, so instances can serve as map keys.
	public static class AccessKey {
		final String partition;
		final UniformPath uniformPath;
		final OffsetBasedRegion region;

		public AccessKey(String partition, UniformPath uniformPath, OffsetBasedRegion region) {
			this.partition = partition;
			this.uniformPath = uniformPath;
			this.region = region;
		}

		@Override
		public String toString() {
			return "AccessKey{" + "partition='" + partition + '\'' + ", uniformPath='" + uniformPath + '\'' +
					", region=" + region + '}';
		}

		@Override
		public int hashCode() {
			return Objects.hash(partition, uniformPath, region);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof AccessKey other) {
				return Objects.equals(partition, other.partition) && Objects.equals(uniformPath, other.uniformPath) && Objects.equals(region, other.region);
			}
			return false;
		}
	}
}
