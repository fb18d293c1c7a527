package com.melnevo.index.tests;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * This index can be used to resolve a set of test implementation paths to test execution paths. This is done in order
 * to decouple the storage of test execution data and the uniform paths used in the current version. The implementation
 * paths are typically updated as part of the post-processing of an incoming upload.
 */
@Index(name = "test-implementation-path-to-execution-path", options = {
		EStorageOption.COMPRESSED, EStorageOption.BRANCHED
})
public class TestImplementationPathToExecutionPathIndex implements IProjectIndex {

	private final ValueIndex<HashSet<String>> delegate;

	/** Constructor */
	public TestImplementationPathToExecutionPathIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Loads the previously stored test execution paths for the given (non-null, distinct) implementation paths.
	 * Implementation paths without stored value are mapped to an empty set.
	 */
	private Map<String, HashSet<String>> loadPreviousValues(List<String> testImplementationPaths) throws StorageException {
		// Nulls and duplicates are removed so each path is loaded once and the list indexes match
		// those of the returned values.
		List<String> nonNullTestImplementationPaths = testImplementationPaths.stream()
				.filter(Objects::nonNull)
				.distinct()
				.collect(Collectors.toList());
		List<HashSet<String>> previousValues = delegate.getValues(nonNullTestImplementationPaths);
		Map<String, HashSet<String>> uniformPathsAndValuesWithPartition = new HashMap<>();
		for (int i = 0; i < nonNullTestImplementationPaths.size(); i++) {
			String testImplementationPath = nonNullTestImplementationPaths.get(i);
			// Relies on getValues returning one value per requested path in the same order.
			HashSet<String> previousValuesForPartitionAndPath = previousValues.get(i);
			if (previousValuesForPartitionAndPath == null) {
				previousValuesForPartitionAndPath = new HashSet<>();
			}
			uniformPathsAndValuesWithPartition.put(testImplementationPath, previousValuesForPartitionAndPath);
		}
		return uniformPathsAndValuesWithPartition;
	}

	/**
	 * Adds the given execution paths for each test implementation path. If the implementation path already has a
	 * mapping, the values are combined.
	 */
	public void addTestExecutionPaths(Map<String, HashSet<String>> testImplementationPathToExecutionPaths) throws StorageException {
		// When a mapping already exists, the union of old and new execution paths is stored.
		delegate.setOrMergeValues(PairList.fromMap(testImplementationPathToExecutionPaths),
				(existingPaths, newPaths) -> CollectionUtils.unionSet(existingPaths, newPaths));
	}

	/** Returns the test execution paths stored for a given test implementation path */
	public Set<String> getExecutionPathsForImplementationPath(String testImplementationPath) throws StorageException {
		// May be null when no mapping is stored.
		return delegate.getValue(testImplementationPath);
	}

	/** Returns the test execution paths stored for the given test implementation paths */
	public List<HashSet<String>> getExecutionPathsForImplementationPaths(List<String> testImplementationPath) throws StorageException {
		// Entries may be null for paths without a stored mapping.
		return delegate.getValues(testImplementationPath);
	}

	/** Returns all test execution paths stored for the given test implementation paths as one set */
	public Set<String> getExecutionPathsForImplementationPathsFlat(List<String> testImplementationPaths) throws StorageException {
		return getExecutionPathsForImplementationPaths(testImplementationPaths).stream()
				.filter(Objects::nonNull)
				.flatMap(Collection::stream)
				.collect(Collectors.toSet());
	}

	/**
	 * Removes each test execution path (first) from the mapping of its test implementation path (second). If the
	 * implementation path is mapped to no paths anymore, the mapping is deleted.
	 */
	public void deleteTestExecutionPaths(PairList<String, @Nullable String> testExecutionDatas) throws StorageException {
		// Sets are loaded once for all pairs so several removals on the same implementation path
		// act on one set.
		Map<String, HashSet<String>> uniformPathsAndValuesWithPartition = loadPreviousValues(testExecutionDatas.extractSecondList());
		for (Pair<String, @Nullable String> testExecutionData : testExecutionDatas) {
			String testImplementationPath = testExecutionData.getSecond();
			String testExecutionPath = testExecutionData.getFirst();
			// Pairs without implementation path are skipped; the loaded map holds every non-null
			// path, so the get cannot return null.
			if (testImplementationPath != null) {
				uniformPathsAndValuesWithPartition.get(testImplementationPath).remove(testExecutionPath);
			}
		}
		PairList<String, HashSet<String>> valuesToUpdate = new PairList<>();
		List<String> emptyPartitionAndPaths = new ArrayList<>();
		for (Map.Entry<String, HashSet<String>> uniformPathAndValueWithPartition : uniformPathsAndValuesWithPartition.entrySet()) {
			String testImplementationPath = uniformPathAndValueWithPartition.getKey();
			HashSet<String> value = uniformPathAndValueWithPartition.getValue();
			// Implementation paths left without any execution path are removed instead of storing
			// an empty set. Paths whose removals matched nothing are still written back unchanged.
			if (value.isEmpty()) {
				emptyPartitionAndPaths.add(testImplementationPath);
			} else {
				valuesToUpdate.add(testImplementationPath, value);
			}
		}
		delegate.setValues(valuesToUpdate);
		delegate.removeValues(emptyPartitionAndPaths);
	}

	/**
	 * Delete all entries in the list of given test implementation paths.
	 */
	public void deleteTestImplementationPaths(List<String> testImplementationPaths) throws StorageException {
		delegate.removeValues(testImplementationPaths);
	}


	/** Set the test execution paths to the provided test implementation path */
	public void setTestExecutionPaths(String testImplementationPath, HashSet<String> executionPaths) throws StorageException {
		delegate.setValue(testImplementationPath, executionPaths);
	}

}
