/*
 * Stores one test execution per partition and test path, keyed by strings built with makeKey and
 * decoded back through splitKey. Reads funnel through getValues and deserialize, which rebuild
 * each value from its bytes plus the partition and path recovered from its key. Several queries
 * first build a list of partition/path keys, fetch them in one batched store call and then walk
 * the keys and results by the same index, so key order and result order must stay aligned. Writes
 * register the partitions before putting the serialized values, and resolveDelta turns raw store
 * key changes into partition/path lists.
 */
package com.melnevo.index.tests;

import com.melnevo.core.analysis.IDeltaTranslatingIndex;
import com.melnevo.core.analysis.KeyDelta;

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

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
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
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * An index storing a {@link TestExecutionWithPartition} for each test.
 * The index is partitioned by {@link TestExecutionWithPartition#getPartition()}.
 */
@Index(name = TestExecutionIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED,
		EStorageOption.ABBREVIATE_STRINGS}, valueClasses = {TestExecutionWithPartition.class})
public class TestExecutionIndex extends PartitionIndexBase implements IProjectIndex,
		IDeltaTranslatingIndex<TestExecutionIndexDelta> {

	public static final String INDEX_NAME = "test-executions";

	/** constructor */
	public TestExecutionIndex(IStore store) {
		super(store, false);
	}

	public TestExecutionWithPartition getTestExecution(String partition, UniformPath uniformPath) throws StorageException {
		// Looks up a single key; the path is turned into its string form so it matches keys
		// written by setTestExecutions.
		String key = makeKey(partition, uniformPath.toString());
		return deserialize(key, store.getWithString(key));
	}

	public Map<String, TestExecutionWithPartition> getAllTestExecutions() throws StorageException {
		// An empty prefix matches every key, so this scans the whole index.
		PairList<byte[], byte[]> allEntries = store.getEntriesStartingWith(new byte[0]);
		Map<String, TestExecutionWithPartition> result = new HashMap<>();
		for (Pair<byte[], byte[]> entry : allEntries) {
			String key = StringUtils.bytesToString(entry.getFirst());
			// The entry under the partition-list key is skipped so that only test-execution
			// entries reach deserialize.
			if (key.equals("#-#partition-list#-#")) {
				continue;
			}
			result.put(key, deserialize(key, entry.getSecond()));
		}
		return result;
	}



	private byte[] serialize(TestExecutionWithPartition testExecutionWithPartition) throws StorageException {
		// Strings inside the value are abbreviated with the store's abbreviator, matching the
		// ABBREVIATE_STRINGS option.
		return testExecutionWithPartition.serialize(store.getAbbreviator());
	}

	private TestExecutionWithPartition deserialize(String key, byte[] value)
			throws StorageException {
		// The value is decoded together with the partition and path taken from its key, so the key
		// must be one built by makeKey.
		PartitionAndPath partitionAndPath = splitKey(key);
		return TestExecutionWithPartition.deserialize(value, store.getAbbreviator(), partitionAndPath);
	}

	/** Returns the {@link TestExecutionWithPartition}s associated with the given partitions and paths (all combinations).
	 *
	 * @return The {@link TestExecutionWithPartition}s organized as a map from partition to path to value.
	 */
	private TwoDimHashMap<String, String, TestExecutionWithPartition> getTestExecutionsForUniformPathsAndPartitions(
			Collection<String> partitions, Collection<String> tests) throws StorageException {
		// Keys are built partition-major: partitions [p1, p2] and tests [a, b] give p1/a, p1/b,
		// p2/a, p2/b.
		List<String> keys = new ArrayList<>();
		for (String partition : partitions) {
			for (String uniformPath : tests) {
				keys.add(makeKey(partition, uniformPath));
			}
		}
		List<TestExecutionWithPartition> rawData = getValues(keys);

		TwoDimHashMap<String, String, TestExecutionWithPartition> partitionsToPathAndValues = new TwoDimHashMap<>();
		// This walk repeats the exact loop order used to build the keys, so index i points at the
		// result for the same partition and path.
		int i = 0;
		for (String partition : partitions) {
			for (String uniformPath : tests) {
				TestExecutionWithPartition value = rawData.get(i);
				// Pairs with a null result are left out, so the map holds only combinations that
				// were found.
				if (value != null) {
					partitionsToPathAndValues.putValue(partition, uniformPath, value);
				}
				i++;
			}
		}
		return partitionsToPathAndValues;
	}

	/**
	 * Returns the {@link TestExecutionWithPartition}s associated with the given partitions to paths mapping (only related
	 * partition+path combinations).
	 *
	 * @return The {@link TestExecutionWithPartition}s in the order of the given pairs of partition/path.
	 * Entries may be {@code null} when no value is stored for that pair.
	 */
	public List<@Nullable TestExecutionWithPartition> getTestExecutionsForPartitionAndPaths(List<PartitionAndPath> testKeys)
			throws StorageException {
		return getValues(getRawKeys(testKeys));
	}

	// Result i belongs to key i; callers rely on this positional alignment with the key list they
	// passed in.
	private List<TestExecutionWithPartition> getValues(List<String> keys) throws StorageException {
		ArrayList<TestExecutionWithPartition> result = new ArrayList<>();
		List<byte[]> values = store.getWithStrings(keys);
		for (int i = 0; i < keys.size(); i++) {
			String key = keys.get(i);
			byte[] value = values.get(i);
			result.add(deserialize(key, value));
		}
		return result;
	}

	/** Return all tests for a given partition. */
	public Map<UniformPath, TestExecutionWithPartition> getTestExecutionsByUniformPath(String partition) throws StorageException {
		Map<UniformPath, TestExecutionWithPartition> result = new HashMap<>();
		// Only entries whose key starts with this partition's prefix are read.
		for (Pair<byte[], byte[]> keyAndValue : store.getEntriesStartingWith(StringUtils.stringToBytes(makePartitionKeyPrefix(partition)))) {
			TestExecutionWithPartition testExecutionWithPartition = deserialize(StringUtils.bytesToString(keyAndValue.getFirst()), keyAndValue.getSecond());
			// Entries are keyed by the path derived from the stored test execution; two entries
			// with the same derived path keep only the last one read.
			result.put(testExecutionWithPartition.getTestExecution().toUniformPath(), testExecutionWithPartition);
		}
		return result;
	}

	/**
	 * Extracts maximum duration per test path in milliseconds for the given test paths. The durations are retrieved from
	 * recorded test executions in this index.
	 */
	public Map<UniformPath, Long> getMaxDurationByPathInMs(Collection<UniformPath> testPaths,
														   @Nullable Collection<String> partitionFilter) throws StorageException {
		// Keys are path-major, one per path and considered partition, so a path may appear several
		// times.
		List<PartitionAndPath> keys = buildPartitionAndPathKeys(testPaths, partitionFilter);
		List<@Nullable TestExecutionWithPartition> executions = getTestExecutionsForPartitionAndPaths(keys);
		Map<UniformPath, Long> result = new HashMap<>();
		for (int i = 0; i < keys.size(); i++) {
			TestExecutionWithPartition execution = executions.get(i);
			if (execution != null) {
				// Seconds are scaled to milliseconds and truncated by the cast, for example 1.2345
				// s becomes 1234 ms.
				long durationMillis = (long) (execution.getTestExecution().getDurationSeconds() * 1000);
				// A test found in several partitions keeps its largest duration, e.g. 1200 ms in
				// p1 and 800 ms in p2 give 1200; paths with no execution get no entry.
				result.merge(keys.get(i).toUniformPath(), durationMillis, Math::max);
			}
		}
		return result;
	}

	/**
	 * Returns all partitions in which each test path has associated test executions.
	 */
	public Map<UniformPath, Set<String>> getPartitionsByPath(Collection<UniformPath> testPaths,
															 @Nullable Collection<String> partitionFilter) throws StorageException {
		List<PartitionAndPath> keys = buildPartitionAndPathKeys(testPaths, partitionFilter);
		List<@Nullable TestExecutionWithPartition> executions = getTestExecutionsForPartitionAndPaths(keys);
		Map<UniformPath, Set<String>> result = new HashMap<>();
		for (int i = 0; i < keys.size(); i++) {
			// A LinkedHashSet keeps partitions in the order of the key list, which follows the
			// order from getPartitionsToConsider.
			if (executions.get(i) != null) {
				result.computeIfAbsent(keys.get(i).toUniformPath(), unused -> new LinkedHashSet<>())
						.add(keys.get(i).getPartition());
			}
		}
		return result;
	}

	/**
	 * Creates the cartesian product of test paths and the partitions to consider.
	 */
	private List<PartitionAndPath> buildPartitionAndPathKeys(Collection<UniformPath> testPaths,
															 @Nullable Collection<String> partitionFilter) throws StorageException {
		Collection<String> partitions = getPartitionsToConsider(partitionFilter);
		// The initial capacity is paths times partitions, with at least one slot per path when the
		// partition collection is empty.
		List<PartitionAndPath> keys = new ArrayList<>(testPaths.size() * Math.max(1, partitions.size()));
		for (UniformPath path : testPaths) {
			for (String partition : partitions) {
				keys.add(new PartitionAndPath(partition, path));
			}
		}
		return keys;
	}

	/**
	 * Retrieves {@link TestExecutionWithPartition}s from all partitions for the given paths
	 *
	 * @return Testresults associated with the partition they where found in, organized as a map from uniform test path to results.
	 */
	public SetMap<String, PartitionAndTestExecutionResult> getTestExecutionsFromAllPartitions(List<HashSet<String>> testUniformPaths) throws StorageException {
		// Null sets are dropped and paths flattened and deduplicated, so each path is queried once
		// per partition returned by getPartitions.
		TwoDimHashMap<String, String, TestExecutionWithPartition> testExecutions = getTestExecutionsForUniformPathsAndPartitions(
				getPartitions(), testUniformPaths.stream().filter(Objects::nonNull).flatMap(Collection::stream).distinct().collect(Collectors.toList()));

		SetMap<String, PartitionAndTestExecutionResult> testResults = new SetMap<>();
		for (TestExecutionWithPartition execution : testExecutions.getValues()) {
			// Results are grouped under the test's uniform path, collecting one
			// PartitionAndTestExecutionResult per partition in which it was found.
			String path = execution.getTestExecution().getUniformPath();
			testResults.add(path, new PartitionAndTestExecutionResult(execution.getPartition(), execution.getTestExecution().getUniformPath(),
					execution.getTestExecution().getResult()));
		}
		return testResults;
	}

	/**
	 * Sets {@link TestExecutionWithPartition}s. Overrides existing values for the same keys.
	 */
	public void setTestExecutions(PairList<PartitionAndPath, TestExecutionWithPartition> uniformPathsAndValues) throws StorageException {

		// The partition set comes from the values' own partitions, while each key is built from
		// the paired PartitionAndPath.
		Set<String> partitions = uniformPathsAndValues.getSecondList().stream().map(TestExecutionWithPartition::getPartition).collect(Collectors.toSet());
		// Partitions are added before any value is written.
		addPartitions(partitions);

		PairList<String, byte[]> keysValues = new PairList<>();
		for (int i = 0; i < uniformPathsAndValues.size(); i++) {
			PartitionAndPath partitionAndPath = uniformPathsAndValues.getFirst(i);
			String key = makeKey(partitionAndPath.getPartition(),
					partitionAndPath.getUniformPath());
			byte[] value = serialize(uniformPathsAndValues.getSecond(i));
			keysValues.add(key, value);
		}
		// All pairs go to the store in one batched put; existing values under the same keys are
		// replaced.
		store.putWithStrings(keysValues);
	}

	/**
	 * Removes {@link TestExecutionWithPartition}s from this index.
	 */
	public void removeTestExecutions(String partition, List<String> uniformPaths) throws StorageException {
		// Removes one partition's entries for the listed paths.
		store.removeWithStrings(makeKeys(partition, uniformPaths));
	}

	/**
	 * Removes {@link TestExecutionWithPartition}s from this index.
	 */
	public void removeTestExecutions(Collection<PartitionAndPath> partitionAndPaths) throws StorageException {
		// Handles mixed partitions, one pair per key to remove.
		removeValues(partitionAndPaths);
	}


	@Override
	public @NonNull
	TestExecutionIndexDelta resolveDelta(@NonNull KeyDelta storeDelta) {
		// Store keys changed in the delta are mapped back to partition/path pairs; added and
		// changed keys are not told apart.
		List<PartitionAndPath> addedOrChangedKeys = getPartitionAndPaths(storeDelta.getAddedOrChangedKeysAsStrings());
		List<PartitionAndPath> deletedKeys = getPartitionAndPaths(storeDelta.getDeletedKeysAsStrings());
		return new TestExecutionIndexDelta(addedOrChangedKeys, deletedKeys);
	}
}
