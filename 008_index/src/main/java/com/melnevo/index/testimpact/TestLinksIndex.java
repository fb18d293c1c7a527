package com.melnevo.index.testimpact;

import com.melnevo.core.analysis.IDeltaTranslatingIndex;
import com.melnevo.core.analysis.KeyDelta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Gatherers;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.stream.IStreamSource;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Index storing {@link TestLinks} for each uniform test selector.
 *
 * Maps from the uniform path of individual tests to the list of all partitions where the test appeared, and
 * which test implementation they belong to.
 */
@Index(name = TestLinksIndex.INDEX_NAME, options = {
		EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED
})
public class TestLinksIndex implements IProjectIndex, IDeltaTranslatingIndex<TestLinksIndexDelta> {

	private static final Logger LOGGER = LogManager.getLogger();

	public static final String INDEX_NAME = "test-links";

	private final ValueIndex<TestLinks> delegate;

	public TestLinksIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	@Override
	public @NonNull TestLinksIndexDelta resolveDelta(@NonNull KeyDelta storeDelta) {
		// Keys of this index are plain strings, so no deserialization is needed.
		return new TestLinksIndexDelta(storeDelta.getAddedOrChangedKeysAsStrings(),
				storeDelta.getDeletedKeysAsStrings());
	}

	public void addNewTestImplementationsWithoutExecution(List<String> uniformPathsAndTestImplementations)
			throws StorageException {
		LOGGER.trace(TestHistorySynchronizer.TS33927_LOG_MARKER,() ->  "Adding test implementation to test link index for: " + uniformPathsAndTestImplementations);
		// Each path is linked to itself as implementation with no partitions, and any existing
		// entry is overwritten.
		PairList<String, TestLinks> testLinks = uniformPathsAndTestImplementations.stream()
				.map(key -> new Pair<>(key, new TestLinks(key, Set.of())))
				.collect(PairList.toPairList());
		delegate.setValues(testLinks);
	}

	/** Adds the given test executions with links to test implementations to the index. */
	public void addTestExecutions(PairList<UniformPath, TestLinks> testExecutionsWithLinks) throws StorageException {
		LOGGER.trace(TestHistorySynchronizer.TS33927_LOG_MARKER,() ->  "Adding test executions to test link index for: " + testExecutionsWithLinks);
		PairList<String, TestLinks> values = new PairList<>();
		for (int i = 0; i < testExecutionsWithLinks.size(); i++) {
			values.add(testExecutionsWithLinks.getFirst(i).toString(), testExecutionsWithLinks.getSecond(i));
		}
		// Existing links are merged with the new ones instead of replaced.
		delegate.setOrMergeValues(values, TestLinks::merge);
	}

	/** Removes the given test implementations from the index. */
	public void removeTestImplementations(Collection<String> deletedTests) throws StorageException {
		LOGGER.trace(TestHistorySynchronizer.TS33927_LOG_MARKER,() ->  "Removing test implementations from test link index for: " + deletedTests);
		delegate.removeValues(deletedTests);
	}

	/**
	 * Removes the given list of test executions from {@link TestLinks} by their partitions and paths. In case a
	 * {@link TestLinks#getPartitions()} is empty after removing a given test execution, it is being removed from
	 * the index.
	 *
	 * @return a {@link PairList} of removed test execution uniform paths and their implemented test uniform paths
	 */
	public PairList<String, @Nullable String> removeTestExecutions(List<PartitionAndPath> deletedTestExecutionPartitionAndPaths)
			throws StorageException {
		LOGGER.trace(TestHistorySynchronizer.TS33927_LOG_MARKER,() ->  "Removing test executions from test link index for: " + deletedTestExecutionPartitionAndPaths);
		// Grouping by path lets one lookup handle several partitions removed from the same test.
		Map<String, List<PartitionAndPath>> deletedTestExecutionsByUniformPath = deletedTestExecutionPartitionAndPaths
				.stream().collect(Collectors.groupingBy(PartitionAndPath::getUniformPath));
		ArrayList<String> deletedTestExecutionUniformPaths = new ArrayList<>(deletedTestExecutionsByUniformPath.keySet());

		// Values match the keys by position, which is why the key list is copied into an indexed
		// list first.
		List<TestLinks> testLinksList = delegate.getValues(deletedTestExecutionUniformPaths);
		PairList<String, TestLinks> pathsWithUpdatedLinks = new PairList<>();
		List<String> pathsToRemove = new ArrayList<>();
		PairList<String, String> removedPathAndImplementation = new PairList<>();
		for (int i = 0; i < testLinksList.size(); i++) {
			String testExecutionPath = deletedTestExecutionUniformPaths.get(i);
			TestLinks testLinks = testLinksList.get(i);
			if (testLinks == null) {
				LOGGER.debug(
						"No test links found for test execution with uniform path '{}'! "
								+ "Missing links are expected in merge commits in cases where the TestExecutionMerger adds "
								+ "test executions that are deleted by the AnalysisReportPersister in the same commit.",
						testExecutionPath
				);
				continue;
			}

			testLinks.removePartitions(
					CollectionUtils.map(deletedTestExecutionsByUniformPath.get(testExecutionPath), PartitionAndPath::getPartition));
			// A test left without partitions is dropped; its links are then written under the
			// implementation path.
			if (testLinks.getPartitions().isEmpty()) {
				pathsToRemove.add(testExecutionPath);
				if (testLinks.getTestImplementation() != null) {
					// This write goes under the implementation key, not the execution key.
					pathsWithUpdatedLinks.add(testLinks.getTestImplementation(), testLinks);
					removedPathAndImplementation.add(testExecutionPath, testLinks.getTestImplementation());
				}
			} else {
				pathsWithUpdatedLinks.add(testExecutionPath, testLinks);
			}
		}
		// Updates are written before removals, so a key in both lists ends up removed.
		delegate.setValues(pathsWithUpdatedLinks);
		delegate.removeValues(pathsToRemove);
		// Only execution paths that were removed and had an implementation are returned.
		return removedPathAndImplementation;
	}

	/**
	 * For each given uniform path, return the {@link TestLinks} for it, if any, or {@code null} otherwise.
	 */
	public List<TestLinks> getTestLinks(List<String> uniformPaths) throws StorageException {
		// Order matches the input; unknown paths give null.
		return delegate.getValues(uniformPaths);
	}

	/**
	 * For each given uniform path, return the {@link TestLinks} for it, if any, or {@code null} otherwise.
	 */
	public List<@Nullable TestLinks> getTestLinks(List<String> uniformPaths, boolean forceExistence)
			throws StorageException {
		return delegate.getValues(uniformPaths, forceExistence);
	}

	/** Returns all tests known to this index. */
	public List<String> getAllUniformPaths() throws StorageException {
		return delegate.getAllKeys();
	}

	/** For a uniform path, return the {@link TestLinks} for it, if any, or {@code null} otherwise. */
	public TestLinks getTestLinks(String uniformPath) throws StorageException {
		return delegate.getValue(uniformPath);
	}

	/** Returns the entire index data. */
	public PairList<String, TestLinks> getAllTestLinks() throws StorageException {
		return delegate.getAllEntries();
	}

	/** For a list of test execution paths, return the set of covered test implementations. */
	private Set<UniformPath> mapToImplementations(Collection<UniformPath> testExecutionPaths) throws StorageException {
		Set<UniformPath> mappedToImplementations = new HashSet<>();
		// Paths are looked up in windows of 500 to bound the size of each store read.
		IStreamWithException.of(
					IStreamSource.ofIterable(testExecutionPaths, StorageException.class)
				).gather(Gatherers.windowFixed(500))
				.map(batch -> {
					List<String> batchExecutionPaths = batch.stream().map(UniformPath::toString).toList();
					List<TestLinks> batchLinks = getTestLinks(batchExecutionPaths);
					return PairList.zip(batchExecutionPaths, batchLinks);
				})
				.forEach(batch -> batch.filter(
						(s, links) -> links != null && links.getTestImplementation() != null)
						.forEach(pair -> mappedToImplementations.add(UniformPathCompatibilityUtil.convert(pair.getSecond().getTestImplementation()))));
		return mappedToImplementations;
	}

	/** Returns only those given test implementations that are not covered by any of the given executions. */
	public List<UniformPath> filterNotExecutedTestsOnly(List<UniformPath> testImplementations, List<UniformPath> testExecutions)
			throws StorageException {
		// Implementations reached by any given execution are excluded; order of the input is kept.
		Set<UniformPath> executedImplementations = mapToImplementations(testExecutions);

		return testImplementations.stream()
				.filter(implementation -> !executedImplementations.contains(implementation))
				.toList();
	}
}
