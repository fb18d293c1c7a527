package com.melnevo.index.tests;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexUtils;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * This index holds the test execution data of test runs.
 */
@Index(name = TestExecutionIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED,
		EStorageOption.ABBREVIATE_STRINGS, EStorageOption.AGGREGATE_DELTAS }, valueClasses = {
		TestExecutionWithPartition.class })
public class TestExecutionIndex extends PartitionIndexBase implements IProjectIndex {

	/** The name of the index, used for identifying different indexes. */
	public static final String INDEX_NAME = "test-executions";

	/** Constructor */
	public TestExecutionIndex(IStore store) {
		super(store, false);
	}

	/** Returns the {@link TestExecutionWithPartition} for the given partition and uniform path. */
	public TestExecutionWithPartition getTestExecution(String partition, UniformPath uniformPath)
			throws StorageException {
		String key = makeKey(partition, uniformPath.toString());
		return deserialize(key, store.getWithString(key));
	}

	/** Returns map from partitionAndPath keys to {@link TestExecutionWithPartition}. */
	public Map<String, TestExecutionWithPartition> getAllTestExecutions() throws StorageException {
		// An empty prefix matches every key, so this reads the whole index, including the
		// bookkeeping entries that hold the partition list and the paths merged from other branches.
		PairList<byte[], byte[]> allEntries = store.getEntriesStartingWith(new byte[0]);
		Map<String, TestExecutionWithPartition> result = new HashMap<>();
		for (Pair<byte[], byte[]> entry : allEntries) {
			String key = StringUtils.bytesToString(entry.getFirst());
			// skip the bookkeeping entries
			if (!key.equals(PartitionIndexUtils.PARTITION_LIST_KEY)
					&& !key.startsWith(PartitionIndexUtils.MERGED_FROM_OTHER_BRANCHES_KEY_PREFIX)) {
				result.put(key, deserialize(key, entry.getSecond()));
			}
		}
		return result;
	}

	@Override
	protected List<TestExecutionWithPartition> getValues(String partition, List<String> uniformPaths)
			throws StorageException {
		List<String> keys = makeKeys(partition, uniformPaths);
		return getValues(keys);
	}

	private byte[] serialize(TestExecutionWithPartition testExecutionWithPartition) throws StorageException {
		return testExecutionWithPartition.serialize(store.getAbbreviator());
	}

	private TestExecutionWithPartition deserialize(String key, byte[] value) throws StorageException {
		// The partition and path come from the key and are passed to deserialization along with
		// the stored bytes.
		PartitionAndPath partitionAndPath = splitKey(key);
		return TestExecutionWithPartition.deserialize(value, store.getAbbreviator(),
				partitionAndPath);

	}

	/**
	 * Returns a two-dimensional {@link TwoDimHashMap} each entry in `tests` for each partition
	 * in `partitions`. Returns only the tests specified in `tests`. Combinations without an
	 * entry are omitted.
	 */
	private TwoDimHashMap<String, String, TestExecutionWithPartition> getTestExecutionsForUniformPathsAndPartitions(
			Collection<String> partitions, Collection<String> tests) throws StorageException {
		List<String> keys = new ArrayList<>();
		for (String partition : partitions) {
			for (String uniformPath : tests) {
				keys.add(makeKey(partition, uniformPath));
			}
		}

		List<TestExecutionWithPartition> rawData = getValues(keys);

		// map partitions and their results to uniform paths
		TwoDimHashMap<String, String, TestExecutionWithPartition> partitionsToPathAndValues = new TwoDimHashMap<>();
		// The counter walks rawData in the same nested partition-then-test order used to build
		// keys; both loops must iterate the collections identically, or values get paired with the
		// wrong keys.
		int i = 0;
		for (String partition : partitions) {
			for (String uniformPath : tests) {
				TestExecutionWithPartition value = rawData.get(i);
				// Null values mark keys with no stored entry and are left out of the result map.
				if (value != null) {
					partitionsToPathAndValues.putValue(partition, uniformPath, value);
				}
				i++;
			}
		}
		return partitionsToPathAndValues;
	}

	/**
	 * Returns a list of {@link TestExecutionWithPartition} for the given `testKeys`. Results are
	 * null, if no entry for that combination exists.
	 */
	public List<@Nullable TestExecutionWithPartition> getTestExecutionsForPartitionAndPaths(
			List<PartitionAndPath> testKeys) throws StorageException {
		return getValues(getRawKeys(testKeys));
	}

	private List<TestExecutionWithPartition> getValues(List<String> keys) throws StorageException {
		ArrayList<TestExecutionWithPartition> result = new ArrayList<>();
		List<byte[]> values = store.getWithStrings(keys);
		// getWithStrings returns one value per key in key order, so index i links each value to
		// its key; a missing key yields a null value that is still passed on to deserialize.
		for (int i = 0; i < keys.size(); i++) {
			String key = keys.get(i);
			byte[] value = values.get(i);
			result.add(deserialize(key, value));
		}

		return result;
	}

	/**
	 * Returns matching {@link TestExecutionWithPartition} entries for all uniform paths of a given
	 * partition.
	 */
	public Map<UniformPath, TestExecutionWithPartition> getTestExecutionsByUniformPath(String partition)
			throws StorageException {
		Map<UniformPath, TestExecutionWithPartition> result = new HashMap<>();
		// Range queries must be allowed before the prefix scan over the partition's keys below.
		store.setAllowRangeQueries(true);
		for (Pair<byte[], byte[]> keyAndValue : store
				.getEntriesStartingWith(StringUtils.stringToBytes(makePartitionKeyPrefix(partition)))) {
			TestExecutionWithPartition testExecutionWithPartition = deserialize(
					StringUtils.bytesToString(keyAndValue.getFirst()),
					keyAndValue.getSecond());
			// When two entries have the same uniform path, the later one replaces the earlier in
			// this map.
			result.put(testExecutionWithPartition.getTestExecution().toUniformPath(), testExecutionWithPartition);
		}
		return result;
	}

	/**
	 * Extracts maximum duration per test path in milliseconds for the given test paths. The durations are retrieved from
	 * recorded test executions in this index. A <code>null</code> or empty partition filter means all partitions.
	 */
	public Map<UniformPath, Long> getMaxDurationByPathInMs(Collection<UniformPath> testPaths,
			@Nullable Collection<String> partitionFilter) throws StorageException {
		List<PartitionAndPath> keys = buildPartitionAndPathKeys(testPaths, partitionFilter);
		List<@Nullable TestExecutionWithPartition> executions = getTestExecutionsForPartitionAndPaths(keys);
		Map<UniformPath, Long> result = new HashMap<>();
		for (int i = 0; i < keys.size(); i++) {
			TestExecutionWithPartition execution = executions.get(i);
			if (execution != null) {
				// Seconds are converted to milliseconds and the fraction is cut off, so 1.2345 s
				// becomes 1234 ms.
				long durationMillis = (long) (execution.getTestExecution().getDurationSeconds() * 1000);
				// A path stored under several partitions keeps the longest of its durations.
				result.merge(keys.get(i).toUniformPath(), durationMillis, Math::max);
			}
		}
		return result;
	}

	/**
	 * Returns all partitions in which each test path has associated test executions. A <code>null</code> or empty
	 * partition filter means all partitions.
	 */
	public Map<UniformPath, Set<String>> getPartitionsByPath(Collection<UniformPath> testPaths,
			@Nullable Collection<String> partitionFilter) throws StorageException {
		List<PartitionAndPath> keys = buildPartitionAndPathKeys(testPaths, partitionFilter);
		List<@Nullable TestExecutionWithPartition> executions = getTestExecutionsForPartitionAndPaths(keys);
		Map<UniformPath, Set<String>> result = new HashMap<>();
		for (int i = 0; i < keys.size(); i++) {
			if (executions.get(i) != null) {
				// A LinkedHashSet keeps the partitions in the order they were considered.
				result.computeIfAbsent(keys.get(i).toUniformPath(), unused -> new LinkedHashSet<>())
						.add(keys.get(i).getPartition());
			}
		}
		return result;
	}

	/**
	 * Creates the cartesian product of test paths and the partitions to consider: those of the filter, or all stored
	 * partitions if the filter is <code>null</code> or empty.
	 */
	private List<PartitionAndPath> buildPartitionAndPathKeys(Collection<UniformPath> testPaths,
			@Nullable Collection<String> partitionFilter) throws StorageException {
		Collection<String> partitions = partitionFilter == null || partitionFilter.isEmpty() ? getPartitions()
				: partitionFilter;
		List<PartitionAndPath> keys = new ArrayList<>(testPaths.size() * Math.max(1, partitions.size()));
		for (UniformPath path : testPaths) {
			for (String partition : partitions) {
				keys.add(new PartitionAndPath(partition, path.toString()));
			}
		}
		return keys;
	}

	/**
	 * Returns a map from the uniform path of each given test to its execution results in all
	 * partitions.
	 */
	public SetMap<String, PartitionAndTestExecutionResult> getTestExecutionsFromAllPartitions(
			List<HashSet<String>> testUniformPaths) throws StorageException {
		// Null sets are skipped and paths are deduplicated before the lookup, which then tries
		// every partition for every path, so the number of keys is partitions times paths.
		TwoDimHashMap<String, String, TestExecutionWithPartition> testExecutions =
				getTestExecutionsForUniformPathsAndPartitions(
				getPartitions(),
				testUniformPaths.stream().filter(Objects::nonNull).flatMap(Set::stream).distinct().collect(
						Collectors.toList()));

		SetMap<String, PartitionAndTestExecutionResult> testResults = new SetMap<>();
		for (TestExecutionWithPartition execution : testExecutions.getValues()) {
			String path = execution.getTestExecution().getUniformPath();
			// The result is grouped by uniform path, so a test found in three partitions yields
			// one key with three results.
			testResults.add(path, new PartitionAndTestExecutionResult(
					execution.getPartition(),
					execution.getTestExecution().getUniformPath(),
					execution.getTestExecution().getResult()));
		}

		return testResults;
	}

	/**
	 * Stores the given test executions.
	 */
	public void setTestExecutions(PairList<PartitionAndPath, TestExecutionWithPartition> uniformPathsAndValues)
			throws StorageException {
		// The partitions are registered before the values are written so that getPartitions also
		// covers the new entries.
		Set<String> partitions = uniformPathsAndValues.getSecondList().stream()
				.map(TestExecutionWithPartition::getPartition)
				.collect(Collectors.toSet());
		// Partitions are taken from the values, while keys below are built from the paired
		// PartitionAndPath; the two are not checked against each other.
		addPartitions(partitions);

		PairList<String, byte[]> keysValues = new PairList<>();
		for (int i = 0; i < uniformPathsAndValues.size(); i++) {
			PartitionAndPath partitionAndPath = uniformPathsAndValues.getFirst(i);
			String key = makeKey(partitionAndPath.getPartition(), partitionAndPath.getUniformPath());
			byte[] value = serialize(uniformPathsAndValues.getSecond(i));
			keysValues.add(key, value);
		}
		store.putWithStrings(keysValues);
	}

	/** Removes the test executions of the given uniform paths in the given partition. */
	public void removeTestExecutions(String partition, List<String> uniformPaths) throws StorageException {
		store.removeWithStrings(makeKeys(partition, uniformPaths));
	}

	/**
	 * Remove multiple test executions.
	 */
	public void removeTestExecutions(Collection<PartitionAndPath> partitionAndPaths)
			throws StorageException {
		removeValues(partitionAndPaths);
	}
}
