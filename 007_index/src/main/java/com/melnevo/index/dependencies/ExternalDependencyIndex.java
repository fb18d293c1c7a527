/*
 * Keeps one ExternalDependencyInfo per file path in a partitioned store. Reads and writes go
 * through the inherited setValues and getValues of the partitioned base class. The cross-partition
 * lookup asks every partition for the same paths and merges the answers into a ListMap keyed by
 * path. Removals skip those value helpers: they build raw string keys from partition and path and
 * delete them from the store directly.
 */
package com.melnevo.index.dependencies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * External dependencies index.
 */
@Index(name = ExternalDependencyIndex.INDEX_NAME, options = {
        EStorageOption.BRANCHED,
        EStorageOption.COMPRESSED
})
public class ExternalDependencyIndex extends PartitionedIndexBase<ExternalDependencyInfo> implements IProjectIndex {

	/** Index name */
	public static final String INDEX_NAME = "external-dependencies";

	/** Constructor */
	public ExternalDependencyIndex(IStore store) {
		super(store, true);
	}

	/** Store {@link ExternalDependencyInfo} for paths within a partition */
	public void setDependencyInfos(String partition, PairList<String, ExternalDependencyInfo> newDependencyInfos)
			throws StorageException {
		// Each pair maps a uniform path to its info within the single given partition.
		setValues(partition, newDependencyInfos);
	}

	/** Store {@link ExternalDependencyInfo} for paths within partitions */
	public void setDependencyInfos(Map<String, Map<String, ExternalDependencyInfo>> newDependencyInfos)
			throws StorageException {
		// The outer map key is the partition and the inner map key is the uniform path.
		setValues(newDependencyInfos);
	}

	/** Retrieve {@link ExternalDependencyInfo} for paths within a partition */
	public List<ExternalDependencyInfo> getDependencyInfoForFiles(String partition, List<String> uniformPaths)
			throws StorageException {
		return getValues(partition, uniformPaths);
	}

	/** Retrieve {@link ExternalDependencyInfo} for paths within all partitions */
	public ListMap<String, ExternalDependencyInfo> getAllDependenciesForFiles(List<String> uniformPaths)
			throws StorageException {
		// getPartitions() supplies every known partition, so the nested result maps partition to
		// path to info.
		Map<String, Map<String, ExternalDependencyInfo>> resultsByPartition = getValues(getPartitions(), uniformPaths);

		ListMap<String, ExternalDependencyInfo> result = new ListMap<>();
		for (String partition : resultsByPartition.keySet()) {
			for (Map.Entry<String, ExternalDependencyInfo> pathAndResult : resultsByPartition.get(partition).entrySet()) {
				// ListMap.add appends rather than replaces, so a path found in two partitions ends
				// up with two infos in its list, and the partition names are dropped.
				result.add(pathAndResult.getKey(), pathAndResult.getValue());
			}
		}
		return result;
	}

	/** Removes {@link ExternalDependencyInfo} for paths within a partition */
	public void removeDependencyInfos(String partition, Collection<String> uniformPaths) throws StorageException {
		// The paths are copied into a list before keys are built, and the caller's collection is
		// left unchanged.
		store.removeWithStrings(makeKeys(partition, new ArrayList<>(uniformPaths)));
	}

	/** Removes {@link ExternalDependencyInfo} for paths within partitions */
	public void removeDependencyInfos(Collection<PartitionAndPath> partitionAndPaths) throws StorageException {
		// Each PartitionAndPath already names its own partition, so one call can delete entries
		// across several partitions.
		store.removeWithStrings(getRawKeys(partitionAndPaths));
	}
}
