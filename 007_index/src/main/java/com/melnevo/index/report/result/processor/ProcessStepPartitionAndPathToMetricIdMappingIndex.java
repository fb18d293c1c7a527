package com.melnevo.index.report.result.processor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * An index that stores a mapping of partition and path to all the metric IDs.
 */
@Index(name = ProcessStepPartitionAndPathToMetricIdMappingIndex.NAME, options = EStorageOption.BRANCHED, valueClasses = {
		TreeSet.class })
public class ProcessStepPartitionAndPathToMetricIdMappingIndex extends IndexBase implements IProjectIndex {

	public static final String NAME = "process-step-partition-path-to-metric-id-mapping";

	/**
	 * Constructor
	 */
	public ProcessStepPartitionAndPathToMetricIdMappingIndex(IStore store) {
		super(store);
	}

	/**
	 * @param partitionAndPath the path for which you want the key
	 * @return the partition and path as a single string.
	 */
	private static byte[] makeKey(@NonNull PartitionAndPath partitionAndPath) {
		// Path first, then partition, each followed by '#'. For path "a/b.c" and partition "p" the
		// key is "a/b.c#p#", so a prefix scan on "a/b.c#" finds every partition of that path.
		return StringUtils.stringToBytes(UniformPathCompatibilityUtil.convert(partitionAndPath.getUniformPath())
				.toString() + "#" + partitionAndPath.getPartition() + "#");
	}

	/**
	 * @param partitionAndPaths the paths for which you want the metric IDs
	 * @return The {@link org.solmerio.engine.persistence.index.PartitionAndPath} to metric Ids mapping belonging to the
	 * 	given partition and paths.
	 */
	public @NonNull SetMap<PartitionAndPath, String> getMetricIdsByPath(List<@NonNull PartitionAndPath> partitionAndPaths)
			throws StorageException {
		List<byte[]> keys = CollectionUtils.map(partitionAndPaths, ProcessStepPartitionAndPathToMetricIdMappingIndex::makeKey);

		// Results keep the order of keys, and a missing key gives null.
		List<TreeSet<String>> results = StorageUtils.deserializeValues(store.get(keys));

		SetMap<PartitionAndPath, String> partitionAndPathToMetricIdsMap = new SetMap<>();
		for (int i = 0; i < partitionAndPaths.size(); i++) {
			// Paths without stored metric IDs are left out of the result map instead of mapping to
			// an empty set.
			if (results.get(i) != null) {
				partitionAndPathToMetricIdsMap
						.addAll(partitionAndPaths.get(i), results.get(i));
			}
		}

		return partitionAndPathToMetricIdsMap;
	}

	/**
	 * Adds mappings from partitions and paths to the IDs of the metrics that they produced.
	 *  For each partitions and paths, it will also retrieve the previously used metric IDs and add them.
	 *
	 * @param metricForPartitionAndPath an unsorted pair list of metrics per path
	 */
	public void addPartitionPathToMetricIdMappings(
			PairList<@NonNull PartitionAndPath, @NonNull String> metricForPartitionAndPath) throws StorageException {
		SetMap<PartitionAndPath, String> partitionAndPathToMetrics = new SetMap<>();
		for (Pair<PartitionAndPath, String> entry : metricForPartitionAndPath) {
			partitionAndPathToMetrics.add(entry.getFirst(), entry.getSecond());
		}
		// Grouping first makes each key appear once, so previous values are read and rewritten
		// once per path.
		List<PartitionAndPath> keysToQuery = new ArrayList<>(partitionAndPathToMetrics.getKeys());
		List<TreeSet<String>> previousValues = StorageUtils.deserializeValues(store.
				get(CollectionUtils.map(keysToQuery, ProcessStepPartitionAndPathToMetricIdMappingIndex::makeKey)));

		// Make the list of items to store.
		PairList<byte[], byte[]> dataToStore = new PairList<>(keysToQuery.size());
		for (int i = 0; i < keysToQuery.size(); i++) {
			TreeSet<String> previousMetricIds = previousValues.get(i);
			// A path stored for the first time starts from an empty set; existing IDs are merged,
			// never replaced.
			if (previousMetricIds == null) {
				previousMetricIds = new TreeSet<>();
			}
			previousMetricIds.addAll(partitionAndPathToMetrics.getCollection(keysToQuery.get(i)));

			dataToStore.add(makeKey(keysToQuery.get(i)), StorageUtils.serialize(previousMetricIds));
		}
		// Push the items to the store.
		store.put(dataToStore);
	}

	public Set<String> hasEntriesForUniformPath(Collection<String> uniformPaths) throws StorageException {
		List<String> uniformPathList = new ArrayList<>(uniformPaths);
		// The trailing '#' keeps "a/b" from matching keys of "a/bc" during the prefix scan.
		List<String> keys = CollectionUtils.map(uniformPathList, path -> path + '#');

		// Synchronized because the scan callback may add from other threads.
		Set<String> foundKeys = Collections.synchronizedSet(new HashSet<>());

		for (int i = 0; i < keys.size(); i++) {
			String uniformPath = uniformPathList.get(i);
			store.scanKeys(keys.get(i), (a, b) -> foundKeys.add(uniformPath));
		}

		return foundKeys;
	}

	/**
	 * @param deletedPartitionAndPaths the paths that were deleted
	 */
	public void removeAllMetricsFor(Collection<PartitionAndPath> deletedPartitionAndPaths) throws StorageException {
		List<byte[]> keysToUpdate = CollectionUtils.map(
				deletedPartitionAndPaths,
				ProcessStepPartitionAndPathToMetricIdMappingIndex::makeKey
		);
		store.remove(keysToUpdate);
	}

	/**
	 * Removes the mapping between deleted metric IDs and the paths that they were created for.
	 */
	public void removeDeletedMetrics(SetMap<PartitionAndPath, String> pathToMetricIdsThatShouldBeDeleted) throws StorageException {
		List<PartitionAndPath> mappingsToUpdate = new ArrayList<>(pathToMetricIdsThatShouldBeDeleted.getKeys());
		List<byte[]> keysToUpdate = CollectionUtils.map(mappingsToUpdate,
				ProcessStepPartitionAndPathToMetricIdMappingIndex::makeKey);
		List<TreeSet<String>> previousValues = StorageUtils.
				deserializeValues(store.get(keysToUpdate));

		List<byte[]> keysToRemove = new ArrayList<>();
		PairList<byte[], byte[]> entriesToUpdate = new PairList<>();

		for (int i = 0; i < mappingsToUpdate.size(); i++) {
			// Assumes each given path already has a stored entry; a missing one yields null here.
			previousValues.get(i).removeAll(
					pathToMetricIdsThatShouldBeDeleted.getCollection(mappingsToUpdate.get(i)));
			// An emptied set removes the key instead of storing an empty set, keeping
			// getMetricIdsByPath free of empty entries.
			if (previousValues.get(i).isEmpty()) {
				keysToRemove.add(keysToUpdate.get(i));
			} else {
				entriesToUpdate.add(keysToUpdate.get(i), StorageUtils.serialize(previousValues.get(i)));
			}
		}

		// Delete and update the items.
		store.remove(keysToRemove);
		store.put(entriesToUpdate);
	}
}
