package com.melnevo.index.testimpact;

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
import org.checkerframework.checker.nullness.qual.Nullable;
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

/**
 * Index storing links from test implementations to test execution uniform
 * paths.
 */
@Index(name = TestLinksIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED})
public class TestLinksIndex implements IProjectIndex {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Name of the Index */
	public static final String INDEX_NAME = "test-links";

	/** Delegate */
	private final ValueIndex<TestLinks> delegate;

	/** Constructor */
	public TestLinksIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Adds a new test case to the test links index. As we don't know the
	 * relation between partition and test execution at this stage, we just store
	 * the link from test implementation to test execution.
	 */
	public void addNewTestImplementationsWithoutExecution(
			List<String> uniformPathsAndTestImplementations) throws StorageException {
		LOGGER.trace(TestHistorySynchronizer.TS33927_LOG_MARKER,
				() -> "Adding test implementation to test link index for: " + uniformPathsAndTestImplementations);
		// Each path is stored as its own implementation with no partitions. An existing entry for
		// the same key is overwritten, not merged.
		PairList<String, TestLinks> testLinks = uniformPathsAndTestImplementations.stream()
				.map(key -> new Pair<>(key,
						new TestLinks(key, Set.of())))
				.collect(PairList.toPairList());
		delegate.setValues(testLinks);
	}

	/**
	 * Add links from test implementation to test executions.
	 */
	public void addTestExecutions(
			PairList<UniformPath, TestLinks> testExecutionsWithLinks) throws StorageException {
		LOGGER.trace(TestHistorySynchronizer.TS33927_LOG_MARKER,
				() -> "Adding test executions to test link index for: " + testExecutionsWithLinks);
		PairList<String, TestLinks> values = new PairList<>();
		for (int i = 0; i < testExecutionsWithLinks.size(); i++) {
			values.add(testExecutionsWithLinks.getFirst(i).toString(),
					testExecutionsWithLinks.getSecond(i));
		}
		// When a key already exists, the old and new links are combined with TestLinks.merge. This
		// keeps the new implementation and adds up the partitions.
		delegate.setOrMergeValues(values, TestLinks::merge);
	}

	/**
	 * Remove test links for deleted test implementations.
	 */
	public void removeTestImplementations(Collection<String> deletedTests) throws StorageException {
		LOGGER.trace(TestHistorySynchronizer.TS33927_LOG_MARKER,
				() -> "Removing test implementations from test link index for: " + deletedTests);
		delegate.removeValues(deletedTests);
	}

	/**
	 * Remove test links which reference deleted test executions.
	 *
	 * @return Pair list of test uniform path and associated implementation uniform
	 * path which were removed.
	 */
	public PairList<String, @Nullable String> removeTestExecutions(
			List<PartitionAndPath> deletedTestExecutionPartitionAndPaths) throws StorageException {
		LOGGER.trace(TestHistorySynchronizer.TS33927_LOG_MARKER,
				() -> "Removing test executions from test link index for: " + deletedTestExecutionPartitionAndPaths);
		// Grouping by path means each key is read once, even when it was deleted in several
		// partitions. For example, A in p1 and A in p2 become A -> [p1, p2].
		Map<String, List<PartitionAndPath>> deletedTestExecutionsByUniformPath = deletedTestExecutionPartitionAndPaths
				.stream().collect(
						Collectors.groupingBy(PartitionAndPath::getUniformPath));
		ArrayList<String> deletedTestExecutionUniformPaths = new ArrayList<>(
				deletedTestExecutionsByUniformPath.keySet());
		// The list is read by index below, so it must line up with the key list, with null for a
		// missing key.
		List<@Nullable TestLinks> testLinksList = delegate.getValues(deletedTestExecutionUniformPaths);
		PairList<String, TestLinks> pathsWithUpdatedLinks = new PairList<>();
		List<String> pathsToRemove = new ArrayList<>();
		PairList<String, String> removedPathAndImplementation = new PairList<>();
		for (int i = 0; i < testLinksList.size(); i++) {
			String testExecutionPath = deletedTestExecutionUniformPaths.get(i);
			@Nullable TestLinks testLinks = testLinksList.get(i);
			// A missing link is skipped, not treated as an error. See the log message for when
			// this happens.
			if (testLinks == null) {
				LOGGER.debug(
						"No test links found for test execution with uniform path '{}'! Missing links are expected in merge commits "
								+
								"in cases where the TestExecutionMerger adds test executions that are deleted by the AnalysisReportPersister "
								+
								"in the same commit.", testExecutionPath);
				continue;
			}
			testLinks.removePartitions(
					CollectionUtils.map(
							deletedTestExecutionsByUniformPath.get(
									testExecutionPath),
							PartitionAndPath::getPartition));
			// Once no partition is left, the execution entry is removed. Its links object is then
			// written under the implementation path instead, with an empty partition set.
			if (testLinks.getPartitions().isEmpty()) {
				pathsToRemove.add(testExecutionPath);
				if (testLinks.getTestImplementation() != null) {
					// If the implementation path equals the execution path, the entry is written
					// and then removed again by the removal step below.
					pathsWithUpdatedLinks.add(testLinks.getTestImplementation(), testLinks);
					removedPathAndImplementation.add(testExecutionPath, testLinks.getTestImplementation());
				}
			}
			else {
				pathsWithUpdatedLinks.add(testExecutionPath, testLinks);
			}
		}
		// Writes happen before removals. A key that appears in both lists therefore ends up
		// removed.
		delegate.setValues(pathsWithUpdatedLinks);
		delegate.removeValues(pathsToRemove);
		// Lists only the executions whose last partition was removed and that had an
		// implementation.
		return removedPathAndImplementation;
	}

	/**
	 * Returns {@link TestLinks} that exist in this index and have one of the given
	 * uniform paths as their key.
	 */
	public List<TestLinks> getTestLinks(List<String> uniformPaths) throws StorageException {
		return delegate.getValues(uniformPaths);
	}

	/**
	 * Returns {@link TestLinks} that exist in this index and have one of the given
	 * uniform paths as their key. If forceExistence is true, a null value will be
	 * returned for each provided uniform path which does not have a link
	 * persisted in this index. If forceExistence is false, the returned list may
	 * not contain entries for uniform paths for which no link exists
	 */
	public List<@Nullable TestLinks> getTestLinks(
			List<String> uniformPaths, boolean forceExistence) throws StorageException {
		// Only with forceExistence true does the result line up with the input, with null for each
		// missing key.
		return delegate.getValues(uniformPaths, forceExistence);
	}

	/**
	 * Returns all test implementation keys.
	 */
	public List<String> getAllUniformPaths() throws StorageException {
		return delegate.getAllKeys();
	}

	/**
	 * Returns links from test implementation to test execution, represented as
	 * partition names and uniform paths, for the requested test implementation.
	 */
	public @Nullable TestLinks getTestLinks(String uniformPath) throws StorageException {
		return delegate.getValue(uniformPath);
	}

	/**
	 * Returns all TestLinks in the whole index.
	 */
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
