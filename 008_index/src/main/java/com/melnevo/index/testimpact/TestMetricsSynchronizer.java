package com.melnevo.index.testimpact;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.index.external.tests.TestMetricsManager;
import com.melnevo.index.tests.TestExecutionIndex;
import com.melnevo.index.tests.TestExecutionIndexDelta;
import com.melnevo.index.tests.TestExecutionWithPartition;
import com.melnevo.index.tests.TestImplementationPathToExecutionPathIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.NonNull;

/**
 * {@link AnalysisStep} that updates the {@link MetricsIndex} based on changes to
 * {@link TestImplementationIndex} or {@link TestExecutionIndex}. For every executed test
 * (corresponding to a {@link TestExecution}) metrics are stored per source partition.
 * <p>
 *
 * A test execution is stored twice in the {@link MetricsIndex} to provide metrics on both: test implementation and
 * test execution granularity
 * <ul>
 * <li> at test implementation paths as uniform path = {test implementation}/{test execution}, with the partition
 * inserted after the type
 * <li> at test execution paths as uniform path = {test execution}, with the partition inserted after the type
 * </ul>
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class TestMetricsSynchronizer extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Implementation partition name. Tests implementations is not partitioned. */
	public static final String IMPLEMENTATION_PARTITION = "-implementation-";

	/** Stores test metrics. */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = "test-execution-metrics")
	private MetricsIndex testExecutionMetricsIndex;

	/** Delta of the keys that are stored in the test implementation index. */
	@DeltaSource(TestImplementationIndex.class)
	private TestImplementationIndexDelta keyDeltaTestImplementations;

	/** Delta of the keys that are stored in the test execution index. */
	@DeltaSource(TestExecutionIndex.class)
	private TestExecutionIndexDelta keyDeltaTestExecutions;

	/**
	 * Index of test executions.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TestExecutionIndex testExecutionIndex;

	/**
	 * Index mapping test executions to test implementations
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TestLinksIndex testLinksIndex;

	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private TestLinksIndex previousTestLinksIndex;

	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private TestImplementationPathToExecutionPathIndex previousTestImplementationPathToExecutionPathIndex;

	/** {@link TestMetricsManager} responsible for test implementation metrics. */
	private TestMetricsManager testMetricsManager;

	/** {@link TestMetricsManager} responsible for test execution metrics. */
	private TestMetricsManager testExecutionMetricsManager;

	private List<PartitionAndPath> testExecutionsUpdated;

	private List<PartitionAndPath> deletedTestExecutionPartitionAndPaths;

	/**
	 * Both managers write to the same metrics index; they differ only in the paths they receive,
	 * implementation-level or execution-level. The execution deltas are cached in fields so the
	 * index-aligned loops below can map a null result back to the partition and path it came from.
	 */
	@Override
	public void execute() throws StorageException {
		testMetricsManager = new TestMetricsManager(testExecutionMetricsIndex);
		testExecutionMetricsManager = new TestMetricsManager(testExecutionMetricsIndex);

		testExecutionsUpdated = keyDeltaTestExecutions.getAddedOrChangedPartitionsAndPaths();

		deletedTestExecutionPartitionAndPaths = keyDeltaTestExecutions.getDeletedPartitionsAndPaths();

		// Additions run before deletions. A path that shows up in both deltas therefore ends up
		// without metrics.
		processAdditionsAndChanges();
		processDeletions();
	}

	/** Handle all addition and change changes, that has been made to the test exec and test impl indices. */
	private void processAdditionsAndChanges() throws StorageException {
		// Each delta is checked on its own. A commit that only touches executions still refreshes
		// the execution metrics, and a commit that only touches implementations still refreshes
		// the implementation counts.
		if (!keyDeltaTestImplementations.isEmpty()) {
			calculateAndStoreTestCountMetric();
		}

		if (!keyDeltaTestExecutions.isEmpty()) {
			calculateAndStoreTestExecutionMetrics();
		}
	}

	/** See class comment. Test implementations are used to store test details on test implementation level. */
	private void calculateAndStoreTestCountMetric() throws StorageException {
		// Implementation keys have no partition, so they all go under the fixed
		// IMPLEMENTATION_PARTITION segment to fit the same path scheme as executions.
		List<String> addedOrChangedTests = keyDeltaTestImplementations.getAddedOrChangedKeysAsStrings();
		List<String> testImplementationEntries = CollectionUtils.map(addedOrChangedTests,
				test -> getPartitionedPath(IMPLEMENTATION_PARTITION, test));
		testMetricsManager.calculateAndStoreTestCountMetric(testImplementationEntries);
	}

	/** See class comment. Test execution uniform path is used to store test details on test execution level. */
	private void calculateAndStoreTestExecutionMetrics() throws StorageException {
		// The returned list lines up by index with testExecutionsUpdated; both build methods below
		// rely on this to report missing entries.
		List<TestExecutionWithPartition> addedOrChangedTestExecutions = testExecutionIndex
				.getTestExecutionsForPartitionAndPaths(testExecutionsUpdated);
		Set<String> testExecutionsPaths = CollectionUtils.mapToSet(testExecutionsUpdated,
				PartitionAndPath::getUniformPath);
		// Links are read from the current revision, because these executions exist in this commit.
		Map<String, TestLinks> testExecutionPathsToImplementationLinks = getTestLinks(testExecutionsPaths,
				testLinksIndex);
		PairList<String, TestExecution> testImplementationPathsAndExecutions = buildTestImplementationMetricPaths(
				addedOrChangedTestExecutions, testExecutionPathsToImplementationLinks);
		PairList<String, TestExecution> testExecutionPathsAndExecutions = buildTestExecutionMetricPaths(
				addedOrChangedTestExecutions);

		testMetricsManager.calculateAndStoreTestExecutionMetrics(getSchedulingCommit(),
				testImplementationPathsAndExecutions);
		// Execution-level paths get both a test count and the execution details.
		// Implementation-level paths get only the details here; their counts come from the
		// implementation delta.
		testExecutionMetricsManager.calculateAndStoreTestCountMetric(testExecutionPathsAndExecutions.getFirstList());
		testExecutionMetricsManager.calculateAndStoreTestExecutionMetrics(getSchedulingCommit(),
				testExecutionPathsAndExecutions);

	}

	private static Map<String, TestLinks> getTestLinks(Set<String> testExecutionsPaths, TestLinksIndex testLinksIndex)
			throws StorageException {
		// The set is turned into a list once, so the same order is used for the lookup and for
		// zipping results back to keys.
		ArrayList<String> testExecutionsPathsList = new ArrayList<>(testExecutionsPaths);
		List<TestLinks> testLinksForAddedOrChangedExecutions = testLinksIndex.getTestLinks(testExecutionsPathsList);
		return CollectionUtils.zipAsMap(testExecutionsPathsList, testLinksForAddedOrChangedExecutions);
	}

	/**
	 * Build list of test implementation metric paths and the corresponding list of test executions as given in the
	 * method arguments. If the provided implementation path for a test execution is null, the execution is skipped.
	 */
	private @NonNull PairList<String, TestExecution> buildTestImplementationMetricPaths(
			List<TestExecutionWithPartition> addedOrChangedTestExecutions,
			Map<String, TestLinks> testExecutionPathsToImplementationLinks) {
		PairList<String, TestExecution> testImplementationPathsAndExecutions = new PairList<>();

		for (int i = 0; i < addedOrChangedTestExecutions.size(); i++) {
			TestExecutionWithPartition testExecution = addedOrChangedTestExecutions.get(i);

			// A null entry means the index had no execution for that key. It is logged and skipped
			// so that one gap does not stop the rest of the batch.
			if (testExecution == null) {
				logErrorForMissingTestExecution(testExecutionsUpdated.get(i));
				continue;
			}

			String testMetricPath = calculateTestMetricPath(testExecutionPathsToImplementationLinks,
					testExecution.getPartition(), testExecution.getTestExecution().getUniformPath());

			// Executions with no link or no linked implementation are left out of the
			// implementation-level metrics. They still get execution-level metrics.
			if (testMetricPath != null) {
				testImplementationPathsAndExecutions.add(testMetricPath, testExecution.getTestExecution());
			}
		}
		return testImplementationPathsAndExecutions;
	}

	/**
	 * Build list of test execution metric paths and the corresponding list of test executions as given in the method
	 * arguments.
	 */
	private @NonNull PairList<String, TestExecution> buildTestExecutionMetricPaths(
			List<TestExecutionWithPartition> addedOrChangedTestExecutions) {
		PairList<String, TestExecution> testExecutionPathsAndExecutions = new PairList<>();

		for (int i = 0; i < addedOrChangedTestExecutions.size(); i++) {
			TestExecutionWithPartition testExecution = addedOrChangedTestExecutions.get(i);

			// Uses the same index alignment and null handling as
			// buildTestImplementationMetricPaths.
			if (testExecution == null) {
				logErrorForMissingTestExecution(testExecutionsUpdated.get(i));
				continue;
			}

			String testExecutionMetricPath = getPartitionedPath(testExecution.getPartitionAndPath());
			testExecutionPathsAndExecutions.add(testExecutionMetricPath, testExecution.getTestExecution());
		}
		return testExecutionPathsAndExecutions;
	}

	private static @NonNull String getPartitionedPath(PartitionAndPath partitionAndPath) {
		return getPartitionedPath(partitionAndPath.getPartition(), partitionAndPath.getUniformPath());
	}

	/**
	 * Copies the provided path and modifies it to contain the partition. The partition is inserted between the type
	 * and the rest of the path and any trailing '/' is removed.
	 */
	public static @NonNull String getPartitionedPath(String partition, String path) {
		// The first segment is the type. For example, partition "p" and path "tests/a/b/" give
		// "tests/p/a/b": the type is "tests" and the remainder is "a/b/", the trailing separator
		// is stripped, and the partition is escaped as one segment.
		String type = StringUtils.getFirstPart(path, UniformPathUtils.SEPARATOR);
		String pathWithoutType = StringUtils.stripPrefix(StringUtils.stripPrefix(path, type),
				UniformPathUtils.SEPARATOR);
		String prefix = type + UniformPathUtils.SEPARATOR + UniformPath.escapeSegment(partition);
		// When the path has only a type, such as "tests", this yields "tests/p" after the trailing
		// separator is removed.
		return StringUtils.stripSuffix(prefix + UniformPathUtils.SEPARATOR + pathWithoutType,
				UniformPathUtils.SEPARATOR);
	}

	/**
	 * Returns null when no link or no implementation is known. Callers treat null as "no
	 * implementation-level entry".
	 */
	private static String calculateTestMetricPath(Map<String, TestLinks> testExecutionPathsToImplementationLinks,
			String partition, String uniformPath) {
		TestLinks testLinks = testExecutionPathsToImplementationLinks.get(uniformPath);
		if (testLinks == null) {
			LOGGER.debug(
					"No test links found for '{}'! Missing links are expected in merge commits in cases where the TestExecutionMerger adds test executions that are deleted by the AnalysisReportPersister in the same commit.",
					uniformPath);
			return null;
		}
		String testImplementationPath = testLinks.getTestImplementation();
		if (testImplementationPath != null) {
			// Gives {type}/{partition}/{rest of implementation}/{execution path}: the execution
			// path is appended under the implementation before the partition is inserted.
			return getPartitionedPath(partition, testImplementationPath + UniformPathUtils.SEPARATOR + uniformPath);
		}
		return null;
	}

	/**
	 * Handle all deletions, that has been made to the test exec and test impl indices. It deletes all old test details
	 * in {@link MetricsIndex}.
	 */
	private void processDeletions() throws StorageException {
		// Deleted implementations no longer exist in this revision, so their executions and links
		// are looked up in the previous revision.
		List<String> deletedTestImplementations = keyDeltaTestImplementations.getDeletedKeysAsStrings();
		Set<String> executionPathsForDeletedImplementations = previousTestImplementationPathToExecutionPathIndex
				.getExecutionPathsForImplementationPathsFlat(deletedTestImplementations);
		Set<String> testExecutionsPaths = CollectionUtils.mapToSet(deletedTestExecutionPartitionAndPaths,
				PartitionAndPath::getUniformPath);
		// A single lookup covers both directly deleted executions and executions orphaned by
		// deleted implementations.
		Map<String, TestLinks> testLinksMap = getTestLinks(
				CollectionUtils.unionSet(testExecutionsPaths, executionPathsForDeletedImplementations),
				previousTestLinksIndex);
		// An execution of a deleted implementation can exist in several partitions. One entry is
		// made per partition so that every partitioned metric path is removed.
		List<PartitionAndPath> testPartitionAndPathsToRemove = getPartitionsAndPathToRemove(
				executionPathsForDeletedImplementations, testLinksMap);

		// The union removes duplicates when an execution was deleted both directly and through its
		// implementation. Entries with no link or no implementation are dropped.
		List<String> testImplementationWithExecutionPaths = CollectionUtils.unionSet(deletedTestExecutionPartitionAndPaths,
				testPartitionAndPathsToRemove).stream().map(testExecutionPartitionAndPath -> calculateTestMetricPath(
						testLinksMap, testExecutionPartitionAndPath.getPartition(),
						testExecutionPartitionAndPath.getUniformPath())).filter(Objects::nonNull)
				.collect(Collectors.toList());

		testMetricsManager.deleteMetricsForDeletedKeys(CollectionUtils.map(deletedTestImplementations,
				test -> getPartitionedPath(IMPLEMENTATION_PARTITION, test)));

		testMetricsManager.deleteMetricsForDeletedExecutions(testImplementationWithExecutionPaths);

		List<String> testExecutions = CollectionUtils.map(deletedTestExecutionPartitionAndPaths,
				TestMetricsSynchronizer::getPartitionedPath);

		// Keys and execution details are both removed at execution level, matching the two writes
		// made on addition.
		testExecutionMetricsManager.deleteMetricsForDeletedKeys(testExecutions);
		testExecutionMetricsManager.deleteMetricsForDeletedExecutions(testExecutions);
	}

	private static @NonNull List<PartitionAndPath> getPartitionsAndPathToRemove(
			Set<String> executionPathsForDeletedImplementations, Map<String, TestLinks> testLinksMap) {
		List<PartitionAndPath> testPartitionAndPathsToRemove = new ArrayList<>();
		for (String executionPathsForDeletedImplementation : executionPathsForDeletedImplementations) {
			TestLinks testLinks = testLinksMap.get(executionPathsForDeletedImplementation);
			// A missing link is logged and skipped, so the other deletions still go through.
			if (testLinks == null) {
				LOGGER.error("No test links found for '{}'! This should never happen! TS-30050.",
						executionPathsForDeletedImplementation);
				continue;
			}
			for (String partition : testLinks.getPartitions()) {
				testPartitionAndPathsToRemove
						.add(new PartitionAndPath(partition, executionPathsForDeletedImplementation));
			}
		}
		return testPartitionAndPathsToRemove;
	}

	/** Logs an error for a test execution that can not be found in the index */
	private static void logErrorForMissingTestExecution(PartitionAndPath pathForMissingTestExecution) {
		LOGGER.error(
				"Encountered added or changed test execution with null value for path and partition '{}'. This is unexpected since all added or changed test executions should exist in the TestExecutionIndex. Skipping the test execution.",
				pathForMissingTestExecution);
	}
}
