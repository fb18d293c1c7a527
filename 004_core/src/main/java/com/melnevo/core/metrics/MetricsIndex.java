package com.melnevo.core.metrics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Directory structure for CCSM-specific general metric values.
 */
@Index(name = "(dynamic)", options = { EStorageOption.BRANCHED,
		EStorageOption.ABBREVIATE_STRINGS }, valueClasses = { Object.class, byte[].class })
public class MetricsIndex extends ProjectIndexWithDynamicNameBase {

	/** Index name. */
	public static final String INDEX_NAME = "metrics";

	/** Constructor. */
	public MetricsIndex(IStore store) {
		super(store);
	}

	/** Retrieves the metric values for the provided partitions and paths. */
	public List<Object> getMetricValues(PairList<String, String> partitionsAndPaths) throws StorageException {
		List<Object> result = new ArrayList<>();
		for (byte[] value : getRawMetricValues(partitionsAndPaths)) {
			result.add(StorageUtils.deserializeCompactObject(value));
		}
		return result;
	}

	/** Retrieves the raw metric values for the provided partitions and paths. */
	public List<byte[]> getRawMetricValues(PairList<String, String> partitionsAndPaths) throws StorageException {
		// Results come back in the order of the pairs passed in, one per pair, so callers can line
		// them up with their input by position.
		return store.get(createRawKeys(partitionsAndPaths));
	}

	/** Creates a list of raw keys for the provided partitions and paths. */
	private List<byte[]> createRawKeys(PairList<String, String> partitionsAndPaths) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		// All partition and path strings go into one abbreviator lookup instead of one store round
		// trip per string; a partition that also occurs as a path gets the same id either way.
		Map<String, Integer> abbreviationMap = buildAbbreviationMap(partitionsAndPaths.extractFirstList(),
				partitionsAndPaths.extractSecondList());
		for (int i = 0; i < partitionsAndPaths.size(); i++) {
			// The map is keyed by string, so duplicate pairs simply yield duplicate keys.
			keys.add(createRawKey(abbreviationMap.get(partitionsAndPaths.getFirst(i)),
					abbreviationMap.get(partitionsAndPaths.getSecond(i))));
		}
		return keys;
	}

	/** Builds the cross product of the given partitions and paths. */
	public static PairList<String, String> buildPartitionAndPathList(List<String> partitions, List<String> paths) {
		PairList<String, String> partitionAndPaths = new PairList<String, String>();
		for (String partition : partitions) {
			for (String file : paths) {
				partitionAndPaths.add(partition, file);
			}
		}
		return partitionAndPaths;
	}

	/** Returns the metric value for the given path. */
	public Object getMetricValue(String partition, String uniformPath) throws StorageException {
		PairList<String, String> partitionsAndPaths = new PairList<>();
		partitionsAndPaths.add(partition, uniformPath);
		// A single pair yields exactly one result, so element zero always exists; it may still be
		// null when no value is stored.
		return getMetricValues(partitionsAndPaths).get(0);
	}

	/**
	 * Removes the given entries.
	 */
	@Deprecated
	public void removeEntries(Collection<String> uniformPaths, String... partition) throws StorageException {
		removeEntries(uniformPaths, Arrays.asList(partition));
	}

	/**
	 * Removes the given entries.
	 */
	public void removeEntriesForUniformPaths(Collection<UniformPath> uniformPaths, String... partition)
			throws StorageException {
		removeEntries(CollectionUtils.map(uniformPaths, UniformPath::toString), Arrays.asList(partition));
	}

	/**
	 * Removes the given entries.
	 */
	public void removeEntries(Collection<String> uniformPaths, Collection<String> partitions) throws StorageException {
		// Deletes every combination of path and partition, e.g. three paths and two partitions
		// give six keys.
		List<byte[]> keysToDelete = createRawKeys(uniformPaths, partitions);
		store.remove(keysToDelete);
	}

	/**
	 * Returns a list of abbreviated keys for all artifact paths of the provided
	 * partitions.
	 */
	public List<byte[]> createRawKeys(Collection<String> uniformPaths, Collection<String> partitions)
			throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		// Order of keys is partition-major: all paths of the first partition, then all paths of
		// the next.
		Map<String, Integer> abbreviationMap = buildAbbreviationMap(uniformPaths, partitions);
		for (String partition : partitions) {
			for (String uniformPath : uniformPaths) {
				keys.add(createRawKey(abbreviationMap.get(partition), abbreviationMap.get(uniformPath)));
			}
		}
		return keys;
	}

	/**
	 * Builds a mapping of strings to their integer ids in the store for all
	 * strings passed to this.
	 */
	@SafeVarargs
	private Map<String, Integer> buildAbbreviationMap(Collection<String> keyStrings,
			Collection<String>... moreKeys) throws StorageException {
		return store.getAbbreviator()
				.buildAbbreviationMap(CollectionUtils.unionSet(keyStrings, moreKeys));
	}

	/** Creates the raw key from the provided values. */
	public byte[] createRawKey(String partition, String uniformPath) throws StorageException {
		return createRawKey(store.getAbbreviator().abbreviate(partition),
				store.getAbbreviator().abbreviate(uniformPath));
	}

	/**
	 * Returns the concatenation of the abbreviated partition and the abbreviated
	 * uniform path as a byte array.
	 */
	private static byte[] createRawKey(int abbreviatedPartition, int abbreviatedUniformPath) {
		// Keys are always eight bytes: four for the partition id followed by four for the path id.
		// The decoding methods below read the ints at offsets 0 and 4 and rely on this layout.
		return ByteArrayUtils.concat(
				ByteArrayUtils.intToByteArray(abbreviatedPartition),
				ByteArrayUtils.intToByteArray(abbreviatedUniformPath));
	}
	
	/**
	 * Writes metric values to the index. Existing values for another partition are
	 * not removed.
	 *
	 * @param <T>
	 *            metric value type
	 * 
	 * @param values
	 *            a pair list of (artifact path, value) tuples.
	 */
	public <T extends Serializable> void setMetricValues(PairList<String, T> values, String partition)
			throws StorageException {
		setMetricValues(Collections.singletonList(values), Collections.singletonList(partition));
	}

	/**
	 * Same as {@link #setMetricValues(PairList, String)}, but with uniform paths
	 * as keys.
	 */
	public <T extends Serializable> void setValuesForUniformPaths(PairList<UniformPath, T> values,
			String partition) throws StorageException {
		setValuesForUniformPaths(Collections.singletonList(values), Collections.singletonList(partition));
	}

	/**
	 * Same as {@link #setValuesForUniformPaths(PairList, String)}, but uses a list
	 * of values for different partitions.
	 */
	private <T extends Serializable> void setValuesForUniformPaths(List<PairList<UniformPath, T>> allValues,
			List<String> partitions) throws StorageException {
		setMetricValues(CollectionUtils.map(allValues, UniformPathCompatibilityUtil::convertPairList), partitions);
	}

	/**
	 * Same as {@link #setMetricValues(PairList, String)}, but uses a list of values
	 * for different partitions. Stores the values for all partitions in a single
	 * call to the store.
	 */
	public <T extends Serializable> void setMetricValues(List<PairList<String, T>> allValues,
			List<String> partitions) throws StorageException {
		// Both lists are matched by position, so the i-th value list is stored under the i-th
		// partition.
		CCSMAssert.isTrue(allValues.size() == partitions.size(), "Values and partitions must have same length.");

		PairList<byte[], byte[]> valuesToWrite = new PairList<>();
		for (int i = 0; i < allValues.size(); i++) {
			String partition = partitions.get(i);
			PairList<String, T> values = allValues.get(i);
			// The map is rebuilt per partition; it includes every partition name so that the
			// current partition id is always present.
			Map<String, Integer> abbreviationMap = buildAbbreviationMap(partitions, values.extractFirstList());
			for (int j = 0; j < values.size(); j++) {
				valuesToWrite.add(createRawKey(abbreviationMap.get(partition), abbreviationMap.get(values.getFirst(j))),
						StorageUtils.serializeCompactObject(values.getSecond(j)));
			}
		}
		// All partitions are written with one put, even if every value list is empty.
		store.put(valuesToWrite);
	}

	/**
	 * Takes a list of raw index keys and constructs a mapping of partitions to
	 * uniform paths for the provided index keys.
	 */
	public ListMap<String, String> rawIndexKeysToPartitionToUniformMap(List<byte[]> indexKeys)
			throws StorageException {
		ListMap<String, String> result = new ListMap<>();
		List<Integer> allKeysAsInts = new ArrayList<>();
		indexKeys.forEach(key -> {
			// Offset 0 holds the partition id and offset 4 the path id, matching createRawKey.
			allKeysAsInts.add(ByteArrayUtils.getIntFromByteArray(key, 0));
			allKeysAsInts.add(ByteArrayUtils.getIntFromByteArray(key, 4));
		});
		Map<Integer, String> unabbreviationMap = store.getAbbreviator()
				.buildUnabbreviationMap(new HashSet<>(allKeysAsInts));
		CCSMAssert.isTrue(2 * indexKeys.size() == allKeysAsInts.size(),
				"Expected two integer keys for every raw index key");
		// Step of two walks (partition, path) pairs; the assertion above guarantees index i + 1
		// exists.
		for (int i = 0; i < allKeysAsInts.size(); i += 2) {
			result.add(unabbreviationMap.get(allKeysAsInts.get(i)), unabbreviationMap.get(allKeysAsInts.get(i + 1)));
		}
		return result;
	}

	/**
	 * Stores the given raw key-value pairs in the index.
	 */
	public void setRawMetricValues(PairList<byte[], byte[]> keyValueMapping) throws StorageException {
		// An empty mapping skips the store call entirely.
		if (!keyValueMapping.isEmpty()) {
			store.put(keyValueMapping);
		}
	}

	/**
	 * Takes a list of raw index keys and maps them to a list of their uniform
	 * paths.
	 */
	public List<String> rawIndexKeysToUniformPaths(List<byte[]> addedOrChangedRawKeys) throws StorageException {
		List<String> uniformPaths = new ArrayList<>();
		List<Integer> pathKeysAsInts = CollectionUtils.map(addedOrChangedRawKeys,
				key -> ByteArrayUtils.getIntFromByteArray(key, 4));
		Map<Integer, String> unabbreviationMap = store.getAbbreviator()
				.buildUnabbreviationMap(new HashSet<>(pathKeysAsInts));
		for (int abbreviatedPath : pathKeysAsInts) {
			uniformPaths.add(unabbreviationMap.get(abbreviatedPath));
		}
		return uniformPaths;
	}

}
