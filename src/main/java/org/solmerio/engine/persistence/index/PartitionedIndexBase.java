package org.solmerio.engine.persistence.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BinaryOperator;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Base class of indexes storing values of type <code>T</code> (with Java serialization) by partition and uniform path.
 * The store key is the partition, {@link PartitionIndexBase#KEY_SEPARATOR} and the uniform path, so key deltas can be
 * taken apart with {@link PartitionIndexBase#getPartitionAndPaths(Collection)}. The partitions having values are
 * listed under the key {@link PartitionIndexUtils#PARTITION_LIST_KEY}.
 */
public abstract class PartitionedIndexBase<T> extends IndexBase {

	/**
	 * Constructor.
	 *
	 * @param allowRangeQueries
	 *            whether range and prefix queries are allowed on a store that abbreviates strings (see
	 *            {@link org.solmerio.engine.persistence.store.util.ConvenientStore#setAllowRangeQueries(boolean)}).
	 */
	protected PartitionedIndexBase(IStore store, boolean allowRangeQueries) {
		super(store);
		this.store.setAllowRangeQueries(allowRangeQueries);
	}

	/** Returns the store key of the uniform path in the partition. */
	public static String makeKey(String partition, String uniformPath) {
		return partition + PartitionIndexBase.KEY_SEPARATOR + uniformPath;
	}

	/**
	 * Splits store keys of the index (e.g. of a key delta) into partition and uniform path, see
	 * {@link PartitionIndexBase#getPartitionAndPaths(Collection)}.
	 */
	public static List<PartitionAndPath> getPartitionAndPaths(Collection<String> keys) {
		return PartitionIndexBase.getPartitionAndPaths(keys);
	}

	/** Returns the store keys of the uniform paths in the partition, in the order of the paths. */
	protected static List<String> makeKeys(String partition, List<String> uniformPaths) {
		List<String> keys = new ArrayList<>(uniformPaths.size());
		for (String uniformPath : uniformPaths) {
			keys.add(makeKey(partition, uniformPath));
		}
		return keys;
	}

	/** Returns the store keys of the partitions and paths, in their order. */
	protected static List<String> getRawKeys(Collection<PartitionAndPath> partitionAndPaths) {
		List<String> keys = new ArrayList<>(partitionAndPaths.size());
		for (PartitionAndPath partitionAndPath : partitionAndPaths) {
			keys.add(makeKey(partitionAndPath.getPartition(), partitionAndPath.getUniformPath()));
		}
		return keys;
	}

	/** Returns all partitions that values were stored in. */
	public List<String> getPartitions() throws StorageException {
		return PartitionIndexUtils.getStoredPartitions(store, PartitionIndexUtils.PARTITION_LIST_KEY);
	}

	/** Returns the value of the uniform path in the partition, or <code>null</code>. */
	protected @Nullable T getValue(String partition, String uniformPath) throws StorageException {
		return StorageUtils.deserialize(store.getWithString(makeKey(partition, uniformPath)));
	}

	/** Returns the value of the uniform path in the partition, or <code>null</code>. */
	protected @Nullable T getValue(String partition, UniformPath uniformPath) throws StorageException {
		return getValue(partition, uniformPath.toString());
	}

	/** Returns the values of the uniform paths in the partition in their order, <code>null</code> if missing. */
	protected List<@Nullable T> getValues(String partition, List<String> uniformPaths) throws StorageException {
		return getValuesForKeys(makeKeys(partition, uniformPaths));
	}

	/** Returns the values of the partitions and paths in their order, <code>null</code> if missing. */
	protected List<@Nullable T> getValues(Collection<PartitionAndPath> partitionAndPaths) throws StorageException {
		return getValuesForKeys(getRawKeys(partitionAndPaths));
	}

	/** Returns the values of the uniform path in each of the partitions that has one, in the order of the partitions. */
	protected List<T> getValues(List<String> partitions, UniformPath uniformPath) throws StorageException {
		List<String> keys = new ArrayList<>(partitions.size());
		for (String partition : partitions) {
			keys.add(makeKey(partition, uniformPath.toString()));
		}
		List<T> result = new ArrayList<>();
		for (T value : getValuesForKeys(keys)) {
			if (value != null) {
				result.add(value);
			}
		}
		return result;
	}

	/**
	 * Returns the values of the uniform paths in the partitions, by partition and uniform path. Paths without a value
	 * are left out; every partition is contained.
	 */
	protected Map<String, Map<String, T>> getValues(List<String> partitions, List<String> uniformPaths)
			throws StorageException {
		Map<String, Map<String, T>> result = new LinkedHashMap<>();
		for (String partition : partitions) {
			List<T> values = getValues(partition, uniformPaths);
			Map<String, T> valuesByPath = new LinkedHashMap<>();
			for (int i = 0; i < uniformPaths.size(); i++) {
				if (values.get(i) != null) {
					valuesByPath.put(uniformPaths.get(i), values.get(i));
				}
			}
			result.put(partition, valuesByPath);
		}
		return result;
	}

	/** Stores the value of the uniform path in the partition. */
	protected void setValue(String partition, String uniformPath, T value) throws StorageException {
		setValues(partition, PairList.from(uniformPath, value));
	}

	/** Stores the values of the uniform paths in the partition. */
	protected void setValues(String partition, PairList<String, ? extends T> uniformPathsAndValues)
			throws StorageException {
		PairList<PartitionAndPath, T> values = new PairList<>(uniformPathsAndValues.size());
		for (int i = 0; i < uniformPathsAndValues.size(); i++) {
			values.add(new PartitionAndPath(partition, uniformPathsAndValues.getFirst(i)),
					uniformPathsAndValues.getSecond(i));
		}
		setValues(values);
	}

	/** Stores the values by partition and uniform path. */
	protected void setValues(Map<String, ? extends Map<String, ? extends T>> valuesByPartition)
			throws StorageException {
		PairList<PartitionAndPath, T> values = new PairList<>();
		valuesByPartition.forEach((partition, valuesByPath) -> valuesByPath
				.forEach((uniformPath, value) -> values.add(new PartitionAndPath(partition, uniformPath), value)));
		setValues(values);
	}

	/** Stores the values of the partitions and paths and registers the partitions. */
	protected void setValues(PairList<PartitionAndPath, ? extends T> values) throws StorageException {
		Set<String> partitions = new HashSet<>();
		PairList<String, byte[]> keysValues = new PairList<>(values.size());
		for (int i = 0; i < values.size(); i++) {
			PartitionAndPath partitionAndPath = values.getFirst(i);
			partitions.add(partitionAndPath.getPartition());
			keysValues.add(makeKey(partitionAndPath.getPartition(), partitionAndPath.getUniformPath()),
					StorageUtils.serialize(values.getSecond(i)));
		}
		PartitionIndexUtils.addStoredPartitions(store, partitions, PartitionIndexUtils.PARTITION_LIST_KEY);
		store.putWithStrings(keysValues);
	}

	/**
	 * Stores the values by partition and uniform path; where a value is stored already, the result of merging the
	 * stored value (first argument) with the new one is stored.
	 */
	protected void setOrMergeValues(Map<String, ? extends Map<String, ? extends T>> valuesByPartition,
			BinaryOperator<T> merger) throws StorageException {
		PairList<PartitionAndPath, T> values = new PairList<>();
		valuesByPartition.forEach((partition, valuesByPath) -> valuesByPath
				.forEach((uniformPath, value) -> values.add(new PartitionAndPath(partition, uniformPath), value)));
		List<T> storedValues = getValues(values.getFirstList());
		for (int i = 0; i < values.size(); i++) {
			T storedValue = storedValues.get(i);
			if (storedValue != null) {
				values.setSecond(i, merger.apply(storedValue, values.getSecond(i)));
			}
		}
		setValues(values);
	}

	/** Removes the values of the uniform paths in the partition. */
	protected void removeValues(String partition, List<String> uniformPaths) throws StorageException {
		store.removeWithStrings(makeKeys(partition, uniformPaths));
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

	private List<@Nullable T> getValuesForKeys(List<String> keys) throws StorageException {
		return StorageUtils.deserializeValues(store.getWithStrings(keys));
	}
}
