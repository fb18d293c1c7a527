package org.solmerio.engine.persistence.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Base class of indexes whose keys consist of a partition and a uniform path, joined by {@link #KEY_SEPARATOR}.
 * Offers the helpers to build such keys and to take them (e.g. from key deltas of the store) apart. The partitions
 * having values are listed under the key {@link PartitionIndexUtils#PARTITION_LIST_KEY}.
 */
public abstract class PartitionIndexBase extends IndexBase {

	/** Separates the partition from the uniform path in the keys. */
	public static final String KEY_SEPARATOR = "#!#";

	/** Pattern matching {@link #KEY_SEPARATOR}. */
	public static final Pattern KEY_SEPARATOR_PATTERN = Pattern.compile(Pattern.quote(KEY_SEPARATOR));

	/** Constructor. */
	protected PartitionIndexBase(IStore store) {
		super(store);
	}

	/**
	 * Constructor setting whether range, prefix and prefix removal queries are allowed on a store that abbreviates
	 * strings.
	 */
	protected PartitionIndexBase(IStore store, boolean allowRangeQueries) {
		super(store, allowRangeQueries);
	}

	/** Splits the keys into partition and uniform path, in the order of the keys. */
	public static List<PartitionAndPath> getPartitionAndPaths(Collection<String> keys) {
		List<PartitionAndPath> result = new ArrayList<>(keys.size());
		for (String key : keys) {
			result.add(splitKey(key));
		}
		return result;
	}

	/** Returns the distinct uniform paths of the keys, in the order of the keys. */
	public static Set<String> getUniformPaths(Collection<String> keys) {
		Set<String> result = new LinkedHashSet<>();
		for (String key : keys) {
			result.add(splitKey(key).getUniformPath());
		}
		return result;
	}

	/** Returns the uniform paths of the keys by partition. */
	public static ListMap<String, String> splitKeys(Collection<String> keys) {
		ListMap<String, String> result = new ListMap<>();
		for (String key : keys) {
			PartitionAndPath partitionAndPath = splitKey(key);
			result.add(partitionAndPath.getPartition(), partitionAndPath.getUniformPath());
		}
		return result;
	}

	/** Splits a key into partition and uniform path. */
	protected static PartitionAndPath splitKey(String key) {
		String[] parts = KEY_SEPARATOR_PATTERN.split(key, 2);
		return new PartitionAndPath(parts[0], parts[1]);
	}

	/** Returns the key of the uniform path in the partition. */
	protected static String makeKey(String partition, String uniformPath) {
		return makePartitionKeyPrefix(partition) + uniformPath;
	}

	/** Returns the keys of the uniform paths in the partition, in the order of the paths. */
	protected static List<String> makeKeys(String partition, List<String> uniformPaths) {
		List<String> keys = new ArrayList<>(uniformPaths.size());
		for (String uniformPath : uniformPaths) {
			keys.add(makeKey(partition, uniformPath));
		}
		return keys;
	}

	/** Returns the prefix all keys of the partition start with. */
	protected static String makePartitionKeyPrefix(String partition) {
		return partition + KEY_SEPARATOR;
	}

	/** Returns the keys of the partitions and paths, in their order. */
	protected static List<String> getRawKeys(Collection<PartitionAndPath> partitionAndPaths) {
		List<String> keys = new ArrayList<>(partitionAndPaths.size());
		for (PartitionAndPath partitionAndPath : partitionAndPaths) {
			keys.add(makeKey(partitionAndPath.getPartition(), partitionAndPath.getUniformPath()));
		}
		return keys;
	}

	/** Returns all partitions that were registered with {@link #addPartitions(Collection)}. */
	public List<String> getPartitions() throws StorageException {
		return PartitionIndexUtils.getStoredPartitions(store, PartitionIndexUtils.PARTITION_LIST_KEY);
	}

	/** Registers the partitions as having values. */
	public void addPartitions(Collection<String> partitions) throws StorageException {
		PartitionIndexUtils.addStoredPartitions(store, partitions, PartitionIndexUtils.PARTITION_LIST_KEY);
	}

	/**
	 * Returns the values of the uniform paths in the partition in their order, <code>null</code> if missing. Values
	 * are read with Java serialization; subclasses storing another format override this.
	 */
	protected List<?> getValues(String partition, List<String> uniformPaths) throws StorageException {
		return StorageUtils.deserializeValues(store.getWithStrings(makeKeys(partition, uniformPaths)));
	}

	/** Removes the values of the partitions and paths. */
	protected void removeValues(Collection<PartitionAndPath> partitionAndPaths) throws StorageException {
		store.removeWithStrings(getRawKeys(partitionAndPaths));
	}

	/**
	 * Records the partitions and paths whose values the merge commit merged in from other branches, so that
	 * {@link #purgeFromOtherBranches(Set)} can remove them when the partition gets its own data on this branch. Only
	 * merge commits bring values from other branches; for other commits nothing is recorded.
	 */
	public void addMergedFromOtherBranchesFor(List<PartitionAndPath> partitionAndPaths, ParentedCommitDescriptor commit)
			throws StorageException {
		if (commit.isMergeCommit() && !partitionAndPaths.isEmpty()) {
			PartitionIndexUtils.addMergedFromOtherBranches(store, partitionAndPaths);
		}
	}

	/**
	 * Removes the values of the partitions that were merged in from other branches (see
	 * {@link #addMergedFromOtherBranchesFor(List, ParentedCommitDescriptor)}) together with their records.
	 */
	public void purgeFromOtherBranches(Set<String> partitions) throws StorageException {
		List<PartitionAndPath> mergedPartitionAndPaths = PartitionIndexUtils.removeMergedFromOtherBranches(store,
				partitions);
		if (!mergedPartitionAndPaths.isEmpty()) {
			removeValues(mergedPartitionAndPaths);
		}
	}
}
