package com.melnevo.index.testimpact;

import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * A project index that keeps mapping between tests and methods.
 */
@Index(name = CoverageUnitToMethodsMapIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED,
		EStorageOption.ABBREVIATE_STRINGS}, valueClasses = {String.class})
public class CoverageUnitToMethodsMapIndex extends PartitionIndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "tests-to-methods";

	/** The first byte of all keys that map test paths to method locations. */
	private static final byte[] TEST_PREFIX = new byte[]{1};

	/** The first byte of all keys that map method locations to test paths. */
	private static final byte[] METHOD_PREFIX = new byte[]{2};

	/** Specifies that a {@link MethodSet}'s timestamp does not contain any timestamp information. */
	private static final long NO_TIMESTAMP = -1L;

	/** Setting the number of method ids to be requested via BatchRequests to the storage layer. */
	private static final int MAX_METHOD_CHUNKS = Integer.getInteger("com.melnevo.test-impact-method-chunk-size",
			100);

	/** Constructor. */
	public CoverageUnitToMethodsMapIndex(IStore store) {
		super(store);
	}

	/**
	 * Adds the given test to method ids mappings to this index.
	 */
	public void appendCoverageInfos(long timestamp, SetMap<PartitionAndPath, MethodId> testMethodsList) throws StorageException {
		// The updater is filled before the test keys are overwritten, because the change set is
		// the difference against the mappings stored now; overwriting first would make every old
		// set equal the new one and no change would be recorded.
		MethodToTestsMappingUpdater changeOperations = new MethodToTestsMappingUpdater();
		calculateChangeOperations(testMethodsList, changeOperations);

		// Create new or overwrite existing test to methods mapping
		overwriteTestToMethodsMapping(timestamp, testMethodsList);

		// Update method to tests mapping according to the previously calculated change sets
		applyOperationsToMethodsToCoverageUnitMappings(changeOperations);
	}

	/** Applies the given operations to the method to tests mapping. */
	public void applyOperationsToMethodsToCoverageUnitMappings(MethodToTestsMappingUpdater mappingUpdater) throws StorageException {
		Set<MethodId> affectedMethods = mappingUpdater.getAffectedMethods();
		Set<String> affectedPartitions = mappingUpdater.getAffectedPartitions();
		// Chunks hold at most MAX_METHOD_CHUNKS methods each (default 100, overridable by system
		// property); 250 affected methods give chunks of 100, 100 and 50, each read, updated and
		// written before the next.
		Iterable<List<MethodId>> methodsToUpdateChunked = Iterables.partition(affectedMethods,
				MAX_METHOD_CHUNKS);

		// Update method to test path mapping by executing the previously calculated change set.
		// Since the number of methods and therefore the resulting mapping itself can be very
		// large we process the changes in chunks in order to reduce our memory footprint.
		for (List<MethodId> methodsChunk : methodsToUpdateChunked) {
			// Only the partitions touched by the updater are read, so partitions with no change
			// are neither loaded nor rewritten.
			Map<MethodId, PartitionedTestSet> methodToTestsMapping = getTestsCoveringMethods(methodsChunk,
					affectedPartitions);
			mappingUpdater.applyTo(methodToTestsMapping);
			// Store potentially updated method to tests mappings in the index
			storeMethodsToTestsMapping(methodToTestsMapping);
		}
	}

	/** Calculates the change set between the old and new test to method mappings. */
	public void calculateChangeOperations(SetMap<PartitionAndPath, MethodId> testMethodsList, MethodToTestsMappingUpdater changeOperations) throws StorageException {
		// Get old test to method mappings. Tests without a previous mapping yield null.
		List<PartitionAndPath> currentExecutedTests = new ArrayList<>(testMethodsList.getKeys());
		// The returned list is positionally aligned with currentExecutedTests, so index i in both
		// refers to the same test.
		List<MethodSet> previouslyCoveredMethods = getMethodSetsCoveredBy(currentExecutedTests);

		// Now calculate changes per test using current and previous coverage
		for (int i = 0; i < testMethodsList.size(); i++) {
			MethodSet oldMethods = previouslyCoveredMethods.get(i);
			if (oldMethods == null) {
				// A test with no stored mapping is treated as having covered nothing, so every
				// method it covers now becomes a newly covered entry.
				oldMethods = new MethodSet(NO_TIMESTAMP);
			}
			PartitionAndPath testCase = currentExecutedTests.get(i);
			MethodSet newMethods = new MethodSet(NO_TIMESTAMP, testMethodsList.getCollection(testCase));
			// Calculate updates for method to tests mapping using the symmetric difference.
			MethodSet methodsNotExecutedAnymore = MethodSet.getRelativeComplement(oldMethods, newMethods);
			MethodSet newlyExecutedMethods = MethodSet.getRelativeComplement(newMethods, oldMethods);
			// Mark the method as not covered anymore by the given test
			for (MethodId method : methodsNotExecutedAnymore) {
				changeOperations.markAsNoLongerCoveredByTest(method, testCase);
			}
			// Newly executed method ids get simply added to the list of tests covering the given method
			for (MethodId method : newlyExecutedMethods) {
				changeOperations.markAsNewlyCoveredByTest(method, testCase);
			}
		}
	}

	/** Replaces or sets all tests in the respective methods, depending on the given partition. */
	private void storeMethodsToTestsMapping(Map<MethodId, PartitionedTestSet> methodLocationToTestsMapping) throws StorageException {
		PairList<byte[], byte[]> updatedEntries = new PairList<>();
		for (MethodId method : methodLocationToTestsMapping.keySet()) {
			PartitionedTestSet tests = methodLocationToTestsMapping.get(method);
			// Store the test IDs for a method per partition
			for (String partition : tests.getPartitions()) {
				// One entry per method and partition; the key ends with the abbreviated partition,
				// so each partition's test list is written and replaced independently.
				updatedEntries.add(makeMethodKey(method, partition),
						serializeTestList(tests.getTestsFromPartition(partition)));
			}
		}
		// All entries go to the store in one put; an existing key is overwritten, not merged.
		store.put(updatedEntries);
	}

	/** Serializes the given list of assumed test ids. */
	private byte[] serializeTestList(UnmodifiableSet<String> testsPaths) throws StorageException {
		StorageStringAbbreviator abbreviator = store.getAbbreviator();
		// Abbreviate and sort
		List<Integer> abbreviations = abbreviator.abbreviate(new ArrayList<>(testsPaths));
		List<Integer> list = CollectionUtils.sort(abbreviations);

		// Four bytes per test: three tests give a 12-byte array with values at offsets 0, 4 and 8;
		// an empty set gives an empty array.
		byte[] data = new byte[list.size() * 4];
		for (int i = 0; i < list.size(); i++) {
			ByteArrayUtils.putIntIntoByteArray(data, i * 4, list.get(i));
		}
		return data;
	}

	/** De-serializes the given byte array into the original list of test paths. */
	private @NonNull
	List<String> deserializeTestList(byte[] data) throws StorageException {
		StorageStringAbbreviator abbreviator = store.getAbbreviator();
		List<String> tests = new ArrayList<>();
		// The layout must match serializeTestList: one int every 4 bytes, so the length is
		// expected to be a multiple of 4.
		for (int offset = 0; offset < data.length; offset += 4) {
			tests.add(abbreviator.unabbreviate(ByteArrayUtils.getIntFromByteArray(data, offset)));
		}
		return tests;
	}

	/** Stores any updates of the TestsToMethodsMapIndex */
	void storeTestsToMethodsMapIndexUpdate(TestsToMethodsMapIndexUpdate testsToMethodsMapIndexUpdate) throws StorageException {
		updateMethodToTestsMapping(testsToMethodsMapIndexUpdate.methodLocationToTests, testsToMethodsMapIndexUpdate.replace);
		updateTestToMethodIds(testsToMethodsMapIndexUpdate);
	}

	/** Removes the given {@link MethodId MethodIds} from the mapping */
	void removeMethodLocations(Collection<MethodId> methodLocations) throws StorageException {
		// Keys are built for every partition of this index, so the method entries are removed in
		// all partitions at once.
		store.remove(makeMethodKeys(methodLocations, getPartitions()));
	}

	/** Updates the method -&gt; tests mapping, based on the given methodLocationToTests and replace boolean. */
	private void updateMethodToTestsMapping(Map<MethodId, PartitionedTestSet> methodLocationToTests, boolean replace) throws StorageException {
		if (replace) {
			// In replace mode the given test sets overwrite the stored ones per method and
			// partition; otherwise they are only added to what is stored.
			storeMethodsToTestsMapping(methodLocationToTests);
		} else {
			MethodToTestsMappingUpdater methodToTestsMappingUpdater = new MethodToTestsMappingUpdater();
			for (Map.Entry<MethodId, PartitionedTestSet> methodLocationToTest : methodLocationToTests.entrySet()) {
				for (PartitionAndPath partitionAndTest : methodLocationToTest.getValue()) {
					methodToTestsMappingUpdater.markAsNewlyCoveredByTest(methodLocationToTest.getKey(), partitionAndTest);
				}
			}
			applyOperationsToMethodsToCoverageUnitMappings(methodToTestsMappingUpdater);
		}
	}

	/** Updates the test -&gt; methods mappings, based on the given input. */
	private void updateTestToMethodIds(TestsToMethodsMapIndexUpdate testsToMethodsMapIndexUpdate) throws StorageException {
		PairList<byte[], byte[]> updatedEntries = new PairList<>();
		for (Map.Entry<PartitionAndPath, MethodSet> entry : testsToMethodsMapIndexUpdate.testToMethodLocations.entrySet()) {
			PartitionAndPath test = entry.getKey();
			MethodSet methodsCoveredByTest = entry.getValue();
			// The value is written without a stored difference against the previous set, so the
			// method-to-tests side is kept in step only by the preceding
			// updateMethodToTestsMapping call.
			updatedEntries.add(makeTestKey(test), methodsCoveredByTest.serialize(store.getAbbreviator()));
		}
		store.put(updatedEntries);
	}

	/**
	 * Returns the tests that execute any of the given methods, organized in a {@link PartitionedTestSet} per {@link
	 * MethodId}.
	 *
	 * @see {@link CoverageUnitToMethodsMapIndex#getTestsCoveringMethods(Collection, Collection)}
	 */
	public Map<MethodId, PartitionedTestSet> getTestsCoveringMethods(Collection<MethodId> methods) throws StorageException {
		return getTestsCoveringMethods(methods, this.getPartitions());
	}

	/**
	 * Returns the tests that execute any of the given methods, organized in a {@link PartitionedTestSet} per {@link
	 * MethodId}.
	 *
	 * @param partitions the partitions for which the methods should be considered.
	 */
	public Map<MethodId, PartitionedTestSet> getTestsCoveringMethods(Collection<MethodId> methods, Collection<String> partitions) throws StorageException {
		Map<MethodId, PartitionedTestSet> result = new HashMap<>();

		// Keys are the cross product of methods and partitions, so 3 methods and 2 partitions give
		// 6 lookups.
		List<byte[]> keys = makeMethodKeys(methods, partitions);
		List<byte[]> values = store.get(keys);
		CollectionUtils.forEachWithException(keys, values, (key, value) -> {
			Pair<MethodId, String> methodIdAndPartition = splitKeyToMethodIdAndPartition(key);
			PartitionedTestSet partitionedTestSet = result
					.computeIfAbsent(methodIdAndPartition.getFirst(), m -> new PartitionedTestSet());
			if (value == null) {
				return;
			}
			List<String> tests = deserializeTestList(value);
			partitionedTestSet.addAll(methodIdAndPartition.getSecond(), tests);
		});
		return result;
	}

	/** Returns the paths to all tests that execute the given method. */
	public PartitionedTestSet getTestsCoveringMethod(MethodId method) throws StorageException {
		Map<MethodId, PartitionedTestSet> testsCoveringMethods = getTestsCoveringMethods(List.of(method));
		// The method is normally already present from the lookup; the fallback only guards against
		// an absent key.
		return testsCoveringMethods.computeIfAbsent(method, key -> {
			// In case the method has no stored entry return an empty set
			return new PartitionedTestSet();
		});
	}

	/**
	 * Overwrites the test to method ids mappings stored in this index with the given ones.
	 */
	public void overwriteTestToMethodsMapping(long timestamp, SetMap<PartitionAndPath, MethodId> testMethodsList) throws StorageException {
		PairList<byte[], byte[]> keysValues = new PairList<>();
		for (PartitionAndPath testCase : testMethodsList.getKeys()) {
			byte[] key = makeTestKey(testCase);
			// Every test key is overwritten whole with the new set and timestamp; methods missing
			// from the new set are not kept.
			MethodSet newMethodSet = new MethodSet(timestamp, testMethodsList.getCollection(testCase));
			byte[] value = newMethodSet.serialize(store.getAbbreviator());
			keysValues.add(key, value);
		}
		store.put(keysValues);
	}

	/** Returns the method coverage info for the given list of tests. */
	public List<MethodSet> getMethodSetsCoveredBy(List<PartitionAndPath> tests) throws StorageException {
		StorageStringAbbreviator abbreviator = store.getAbbreviator();
		// Each entry here holds the previously executed methods by the given test
		return CollectionUtils.mapWithException(store.get(makeTestKeys(tests)),
				value -> {
					// A missing key yields a null value, which is passed through so the list keeps
					// one entry per requested test.
					return MethodSet.deserialize(value, abbreviator);
				});
	}

	/**
	 * Returns whether each test was executed before according to the entries in this index.
	 */
	public List<Boolean> getTestsWithCoverage(List<PartitionAndPath> tests) throws StorageException {
		// Each entry here holds the previously executed methods by the given test
		return CollectionUtils.mapWithException(store.get(makeTestKeys(tests)),
				Objects::nonNull);
	}

	/** Creates the key under which we store the list of method ids executed by the given test */
	private byte[] makeTestKey(PartitionAndPath testCase) throws StorageException {
		// Key layout: one prefix byte, 4 bytes partition abbreviation, 4 bytes path abbreviation,
		// 9 bytes in total; a null partition is stored as the empty string.
		return ByteArrayUtils.concat(TEST_PREFIX,
				ByteArrayUtils.intToByteArray(
						store.getAbbreviator().abbreviate(StringUtils.emptyIfNull(testCase.getPartition()))),
				ByteArrayUtils.intToByteArray(
						store.getAbbreviator().abbreviate(testCase.getUniformPath())));
	}

	/** Creates keys for multiple tests. */
	private List<byte[]> makeTestKeys(List<PartitionAndPath> testCases) throws StorageException {
		return CollectionUtils.mapWithException(testCases, (PartitionAndPath testCase) -> makeTestKey(testCase));
	}

	/** Creates the key prefix under which all test keys of the given partition are stored */
	private byte[] makeTestPrefixKey(String partition) throws StorageException {
		// This is the first 5 bytes of every test key in the partition, so a prefix scan returns
		// exactly that partition's tests.
		return ByteArrayUtils.concat(TEST_PREFIX,
				ByteArrayUtils.intToByteArray(
						store.getAbbreviator().abbreviate(partition)));
	}

	/** Creates the key under which we store the list of test ids which cover the given method */
	private byte[] makeMethodKey(MethodId method, String partition) throws StorageException {
		// Key layout: one prefix byte, 4 bytes path abbreviation, 4 bytes method id, 4 bytes
		// partition abbreviation, 13 bytes in total; splitKeyToMethodIdAndPartition depends on
		// this order.
		return ByteArrayUtils.concat(METHOD_PREFIX,
				ByteArrayUtils.intToByteArray(
						store.getAbbreviator().abbreviate(method.getUniformPath())),
				ByteArrayUtils.intToByteArray(method.getId()),
				ByteArrayUtils.intToByteArray(
						store.getAbbreviator().abbreviate(partition)));
	}

	/** The inverse of {@link #makeMethodKey(MethodId, String)}. */
	private Pair<MethodId, String> splitKeyToMethodIdAndPartition(byte[] key) throws StorageException {
		int offset = METHOD_PREFIX.length;
		int pathId = ByteArrayUtils.getIntFromByteArray(key, offset);
		String uniformPath = store.getAbbreviator().unabbreviate(pathId);
		offset += 4;
		int methodId = ByteArrayUtils.getIntFromByteArray(key, offset);
		offset += 4;
		String partition = store.getAbbreviator().unabbreviate(ByteArrayUtils.getIntFromByteArray(key, offset));
		// MethodIdPool hands out the MethodId for the path and id, so keys from different scans
		// map to the same method.
		return Pair.createPair(MethodIdPool.getOrCreate(uniformPath, methodId), partition);
	}

	/** Creates keys for multiple methods. */
	private List<byte[]> makeMethodKeys(Collection<MethodId> methods, Collection<String> partitions) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		for (MethodId method : methods) {
			for (String partition : partitions) {
				keys.add(makeMethodKey(method, partition));
			}
		}
		return keys;
	}

	/**
	 * Returns the test paths of all tests that cover any of the given methods. The test paths have no particular order
	 * that can be relied on. There are no test paths with zero covered methods.
	 *
	 * @param partitions the partitions for which to get coverage in
	 */
	public PartitionedTestSet getAllCoveringTestsForMethodsMerged(Set<String> partitions, Set<MethodId> methods) throws StorageException {
		PartitionedTestSet result = new PartitionedTestSet();

		List<byte[]> keys = makeMethodKeys(methods, partitions);
		List<byte[]> values = store.get(keys);
		CollectionUtils.forEachWithException(keys, values, (key, value) -> {
			// Absent entries are skipped, so only tests actually stored for some method end up in
			// the result.
			if (value == null) {
				return;
			}
			Pair<MethodId, String> methodIdAndPartition = splitKeyToMethodIdAndPartition(key);
			List<String> tests = deserializeTestList(value);
			result.addAll(methodIdAndPartition.getSecond(), tests);
		});

		return result;
	}

	/** Returns all {@link PartitionAndPath}s for the given partitions. */
	public List<PartitionAndPath> getAllTests(Set<String> partitions) throws StorageException {
		List<PartitionAndPath> result = new ArrayList<>();

		StorageStringAbbreviator abbreviator = store.getAbbreviator();
		// The test path follows the prefix byte and the 4-byte partition abbreviation, so it
		// starts at offset 5.
		int testPathOffset = TEST_PREFIX.length + 4;

		for (String partition : partitions) {
			ExceptionHandlingKeyValueCallbackBase callback = new @ThreadSafe ExceptionHandlingKeyValueCallbackBase() {
				@Override
				protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
					String testPath = abbreviator.unabbreviate(ByteArrayUtils.getIntFromByteArray(key, testPathOffset));
					PartitionAndPath partitionAndTest = PartitionAndPath.forCoverageUnit(partition, testPath);

					result.add(partitionAndTest);
				}
			};
			// Prefix scans require range queries to be enabled on the store before scanKeys is
			// called.
			store.setAllowRangeQueries(true);
			store.scanKeys(makeTestPrefixKey(partition), callback);
			// Exceptions inside the callback are collected rather than thrown by the scan, and are
			// rethrown here after it finishes.
			callback.throwCaughtException();
		}

		return result;
	}

	/** Removes the mapping between test and coverage (test -&gt; methods). */
	public void deleteCoverageUnits(List<PartitionAndPath> testPartitionAndUniformPaths) throws StorageException {
		// Delete operations are computed from the stored test entries, so they must be read before
		// those entries are removed below.
		MethodToTestsMappingUpdater deleteOperations = calculateDeleteOperations(testPartitionAndUniformPaths);

		applyOperationsToMethodsToCoverageUnitMappings(deleteOperations);

		// Remove all test -> methods mappings
		store.remove(makeTestKeys(testPartitionAndUniformPaths));
	}

	/** Given a list of test paths this identifies the mapping between test and methods covered */
	private MethodToTestsMappingUpdater calculateDeleteOperations(List<PartitionAndPath> testPartitionAndUniformPaths) throws StorageException {
		List<MethodSet> coveredMethods = getMethodSetsCoveredBy(testPartitionAndUniformPaths);

		MethodToTestsMappingUpdater mappingUpdater = new MethodToTestsMappingUpdater();

		for (int i = 0; i < testPartitionAndUniformPaths.size(); i++) {
			MethodSet oldMethods = coveredMethods.get(i);
			// Tests with no stored entry have nothing to remove from the method side and are
			// skipped.
			if (oldMethods != null) {
				PartitionAndPath testCase = testPartitionAndUniformPaths.get(i);
				for (MethodId method : oldMethods) {
					mappingUpdater.markAsNoLongerCoveredByTest(method, testCase);
				}
			}
		}
		return mappingUpdater;
	}

	/** Returns the methods covered by the test associated with the given path. */
	public Set<MethodId> getMethodsCoveredBy(UniformPath pathToTest, Collection<String> partitions) throws StorageException {
		List<PartitionAndPath> testInAllPartitions = resolveTestInPartitions(pathToTest, partitions);
		// The same test path in several partitions is merged into one set, so a method covered in
		// two partitions appears once.
		return getMethodsCoveredBy(testInAllPartitions).stream().flatMap(Collection::stream).collect(Collectors.toSet());
	}

	/** Returns the test that are associated with the given paths. */
	public List<PartitionAndPath> resolveTestsWithCoverage(Set<String> testPaths, Iterable<String> partitions) throws StorageException {
		List<PartitionAndPath> result = new ArrayList<>();

		StorageStringAbbreviator abbreviator = store.getAbbreviator();
		int testPathOffset = TEST_PREFIX.length + 4;

		for (String partition : partitions) {
			ExceptionHandlingKeyValueCallbackBase callback = new @ThreadSafe ExceptionHandlingKeyValueCallbackBase() {
				@Override
				protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
					String testUniformPath = abbreviator
							.unabbreviate(ByteArrayUtils.getIntFromByteArray(key, testPathOffset));

					// Every test in the partition is scanned and only paths in testPaths are kept;
					// paths without a stored entry never appear.
					if (testPaths.contains(testUniformPath)) {
						result.add(PartitionAndPath.forCoverageUnit(partition, testUniformPath));
					}
				}
			};
			store.setAllowRangeQueries(true);
			store.scanKeys(makeTestPrefixKey(partition), callback);
			callback.throwCaughtException();
		}

		return result;
	}

	/** Resolves a single test in multiple partitions. */
	private static List<PartitionAndPath> resolveTestInPartitions(UniformPath pathToTest, Collection<String> partitions) {
		return CollectionUtils.map(partitions,
				(Function<String, PartitionAndPath>) partition -> PartitionAndPath.forCoverageUnit(partition,
						pathToTest.toString()));
	}

	/** Returns the methods covered by the tests associated with the given paths. */
	public List<Set<MethodId>> getMethodsCoveredBy(List<PartitionAndPath> testCases) throws StorageException {
		List<MethodSet> methodSets = getMethodSetsCoveredBy(testCases);

		return CollectionUtils.map(methodSets,
				(Function<MethodSet, Set<MethodId>>) methodSet -> {
					if (methodSet == null) {
						// A test with no stored entry maps to an empty set so the result stays
						// aligned with testCases.
						return Collections.emptySet();
					}
					return methodSet.toSet();
				});
	}

	/** Returns all stored method ids by this index. */
	public Set<MethodId> getAllMethodIds() throws StorageException {
		Set<MethodId> keys = new HashSet<>();
		ExceptionHandlingKeyValueCallbackBase callback = new @ThreadSafe ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				// One method stored in several partitions has several keys, and the set collapses
				// them to one id.
				keys.add(splitKeyToMethodIdAndPartition(key).getFirst());
			}
		};
		store.setAllowRangeQueries(true);
		store.scanKeys(METHOD_PREFIX, callback);
		callback.throwCaughtException();

		return keys;
	}

	/** Returns all stored entries for method ids -&gt; tests mapping. */
	@VisibleForTesting
	public Map<MethodId, PartitionedTestSet> getAllMethodEntries() throws StorageException {
		Map<MethodId, PartitionedTestSet> result = new HashMap<>();
		ExceptionHandlingKeyValueCallbackBase callback = new @ThreadSafe ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				Pair<MethodId, String> methodIdAndPartition = splitKeyToMethodIdAndPartition(key);
				PartitionedTestSet partitionedTestSet = result
						.computeIfAbsent(methodIdAndPartition.getFirst(), (methodId) -> new PartitionedTestSet());
				partitionedTestSet
						.addAll(methodIdAndPartition.getSecond(), deserializeTestList(value));
			}
		};
		store.setAllowRangeQueries(true);
		store.scan(METHOD_PREFIX, callback);
		callback.throwCaughtException();

		return result;
	}

	/** Returns all stored entries for test ids -&gt; methods mapping. */
	@VisibleForTesting
	public Map<PartitionAndPath, MethodSet> getAllTestEntries() throws StorageException {
		store.setAllowRangeQueries(true);
		StorageStringAbbreviator abbreviator = store.getAbbreviator();
		final int partitionOffset = TEST_PREFIX.length;

		final int testPathOffset = TEST_PREFIX.length + 4;
		PairList<PartitionAndPath, MethodSet> result = new PairList<>();
		// Only partitions returned by getPartitions are scanned; the partition is read back from
		// bytes 1 to 4 of each key.
		// The entries are decoded after the scan, since unabbreviating may fail with a storage exception.
		PairList<byte[], byte[]> rawEntries = new PairList<>();
		store.scanEntriesStartingWith(CollectionUtils.mapWithException(getPartitions(), this::makeTestPrefixKey),
				rawEntries::add);
		for (int i = 0; i < rawEntries.size(); i++) {
			byte[] key = rawEntries.getFirst(i);
			String partition = abbreviator.unabbreviate(ByteArrayUtils.getIntFromByteArray(key, partitionOffset));
			String testUniformPath = abbreviator.unabbreviate(ByteArrayUtils.getIntFromByteArray(key, testPathOffset));
			result.add(PartitionAndPath.forCoverageUnit(partition, testUniformPath),
					MethodSet.deserialize(rawEntries.getSecond(i), abbreviator));
		}
		return result.toMap();
	}

	/** Returns the coverage stores for the given given tests. */
	public Map<PartitionAndPath, MethodSet> getTestEntries(List<PartitionAndPath> tests) throws StorageException {
		StorageStringAbbreviator abbreviator = store.getAbbreviator();

		Map<PartitionAndPath, MethodSet> result = new HashMap<>();
		List<byte[]> keys = makeTestKeys(tests);
		List<byte[]> values = store.get(keys);

		for (int i = 0; i < tests.size(); i++) {
			// Tests without a stored entry are left out of the map rather than mapped to null.
			if (values.get(i) != null) {
				result.put(tests.get(i), MethodSet.deserialize(values.get(i), abbreviator));
			}
		}

		return result;
	}
}
