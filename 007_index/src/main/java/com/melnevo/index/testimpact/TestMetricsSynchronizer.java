/*
 * Keeps the test-execution metrics index in step with the test implementation and test execution
 * indexes after each change. execute first decodes the execution delta into partition-and-path
 * lists, then handles additions and changes, then deletions. Added or changed implementations get
 * a test count metric under a fixed implementation partition. Added or changed executions get
 * metrics twice: once under their linked implementation (implementation path followed by execution
 * path, inside the execution's partition) and once under the execution path itself. Deletions look
 * up links in the previous revision, because links of entries removed in this commit may be gone
 * from the current indexes, and remove metrics at the same derived paths.
 */
package com.melnevo.index.testimpact;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.index.external.tests.TestMetricsManager;
import com.melnevo.index.tests.TestExecutionIndex;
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
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Synchronizes the {@link MetricsIndex} for test implementations and executions with the
 * {@link TestExecutionIndex}.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class TestMetricsSynchronizer extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Partition name that getPartitionedPath inserts into implementation keys, so implementation
	 * count metrics sit under their own second segment rather than under an execution partition.
	 */
	public static final String IMPLEMENTATION_PARTITION = "-implementation-";

	/**
	 * Both metrics managers write to this one index; implementation-scoped and execution-scoped
	 * entries differ only in the paths built below.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "test-execution-metrics")
	private MetricsIndex testExecutionMetricsIndex;

	/**
	 * Keys are implementation uniform paths: added or changed keys drive count metrics, deleted
	 * keys drive removal.
	 */
	@DeltaSource(TestImplementationIndex.class)
	private KeyDelta keyDeltaTestImplementations;

	/**
	 * Keys encode partition and path together; execute decodes them with
	 * PartitionIndexBase.getPartitionAndPaths.
	 */
	@DeltaSource(TestExecutionIndex.class)
	private KeyDelta keyDeltaTestExecutions;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TestExecutionIndex testExecutionIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TestLinksIndex testLinksIndex;

	/**
	 * Used only for deletions, where links of executions or implementations removed in this commit
	 * may no longer exist in the current index.
	 */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private TestLinksIndex previousTestLinksIndex;

	/**
	 * Gives, for deleted implementation paths, the execution paths that belonged to them before
	 * the deletion.
	 */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private TestImplementationPathToExecutionPathIndex previousTestImplementationPathToExecutionPathIndex;

	private TestMetricsManager testMetricsManager;

	private TestMetricsManager testExecutionMetricsManager;

	/**
	 * Set by execute and read by both processing methods, so neither may run before execute has
	 * filled these lists.
	 */
	private List<PartitionAndPath> testExecutionsUpdated;

	private List<PartitionAndPath> deletedTestExecutionPartitionAndPaths;

	@Override
	public void execute() throws StorageException {
		// Both managers wrap the same index; one receives implementation-scoped paths, the other
		// execution-scoped paths.
		testMetricsManager = new TestMetricsManager(testExecutionMetricsIndex);
		testExecutionMetricsManager = new TestMetricsManager(testExecutionMetricsIndex);
		testExecutionsUpdated = PartitionIndexBase
				.getPartitionAndPaths(keyDeltaTestExecutions.getAddedOrChangedKeysAsStrings());
		deletedTestExecutionPartitionAndPaths = PartitionIndexBase
				.getPartitionAndPaths(keyDeltaTestExecutions.getDeletedKeysAsStrings());

		// Additions and changes are processed before deletions, both using the lists prepared
		// above.
		processAdditionsAndChanges();
		processDeletions();
	}

	private void processAdditionsAndChanges() throws StorageException {
		// Each half is skipped when its delta is empty, so no index is read for it.
		if (!keyDeltaTestImplementations.isEmpty()) {
			calculateAndStoreTestCountMetric();
		}

		if (!keyDeltaTestExecutions.isEmpty()) {
			calculateAndStoreTestExecutionMetrics();
		}
	}

	private void calculateAndStoreTestCountMetric() throws StorageException {
		List<String> addedOrChangedTests = keyDeltaTestImplementations.getAddedOrChangedKeysAsStrings();
		List<String> testImplementationEntries = CollectionUtils
				.map(addedOrChangedTests, test -> getPartitionedPath(IMPLEMENTATION_PARTITION, test));
		testMetricsManager.calculateAndStoreTestCountMetric(testImplementationEntries);
	}

	private void calculateAndStoreTestExecutionMetrics() throws StorageException {
		// Executions are fetched together with their partition so each metric path can include it.
		List<TestExecutionWithPartition> addedOrChangedTestExecutions = testExecutionIndex
				.getTestExecutionsForPartitionAndPaths(testExecutionsUpdated);
		// Links are looked up by uniform path alone, so the same execution path in two partitions
		// shares one link entry.
		Set<String> testExecutionsPaths = CollectionUtils.mapToSet(testExecutionsUpdated,
				PartitionAndPath::getUniformPath);
		Map<String, TestLinks> testExecutionPathsToImplementationLinks = getTestLinks(testExecutionsPaths,
				testLinksIndex);
		PairList<String, TestExecution> testImplementationPathsAndExecutions = buildTestImplementationMetricPaths(
				addedOrChangedTestExecutions, testExecutionPathsToImplementationLinks);
		PairList<String, TestExecution> testExecutionPathsAndExecutions = buildTestExecutionMetricPaths(
				addedOrChangedTestExecutions);

		// Executions without links or without a linked implementation are absent from this list
		// and get no implementation-scoped metric.
		testMetricsManager
				.calculateAndStoreTestExecutionMetrics(getSchedulingCommit(), testImplementationPathsAndExecutions);

		// The count metric uses the same execution-scoped paths as the execution metrics, one per
		// updated execution and partition.
		testExecutionMetricsManager.calculateAndStoreTestCountMetric(testExecutionPathsAndExecutions.getFirstList());
		testExecutionMetricsManager
				.calculateAndStoreTestExecutionMetrics(getSchedulingCommit(), testExecutionPathsAndExecutions);
	}

	private static Map<String, TestLinks> getTestLinks(Set<String> testExecutionsPaths,
			TestLinksIndex testLinksIndex) throws StorageException {
		// The copy fixes an order so zipAsMap can pair each path with the links at the same
		// position; this relies on getTestLinks returning one result per requested path, in
		// request order.
		ArrayList<String> testExecutionsPathsList = new ArrayList<>(testExecutionsPaths);
		List<TestLinks> testLinksForAddedOrChangedExecutions = testLinksIndex.getTestLinks(testExecutionsPathsList);

		return CollectionUtils.zipAsMap(testExecutionsPathsList, testLinksForAddedOrChangedExecutions);
	}

	private static @NonNull PairList<String, TestExecution> buildTestImplementationMetricPaths(
			List<TestExecutionWithPartition> addedOrChangedTestExecutions,
			Map<String, TestLinks> testExecutionPathsToImplementationLinks) {
		PairList<String, TestExecution> testImplementationPathsAndExecutions = new PairList<>();
		for (TestExecutionWithPartition testExecution : addedOrChangedTestExecutions) {
			String testMetricPath = calculateTestMetricPath(testExecutionPathsToImplementationLinks,
					testExecution.getPartition(), testExecution.getTestExecution().getUniformPath());
			// A null path means missing links or no implementation; the execution still gets its
			// execution-scoped metric in buildTestExecutionMetricPaths.
			if (testMetricPath != null) {
				testImplementationPathsAndExecutions.add(testMetricPath, testExecution.getTestExecution());
			}
		}
		return testImplementationPathsAndExecutions;
	}

	private static @NonNull PairList<String, TestExecution> buildTestExecutionMetricPaths(
			List<TestExecutionWithPartition> addedOrChangedTestExecutions) {
		PairList<String, TestExecution> testExecutionPathsAndExecutions = new PairList<>();
		for (TestExecutionWithPartition testExecution : addedOrChangedTestExecutions) {
			String testExecutionMetricPath = getPartitionedPath(testExecution.getPartitionAndPath());
			testExecutionPathsAndExecutions.add(testExecutionMetricPath, testExecution.getTestExecution());
		}
		return testExecutionPathsAndExecutions;
	}

	private static @NonNull String getPartitionedPath(PartitionAndPath partitionAndPath) {
		return getPartitionedPath(partitionAndPath.getPartition(), partitionAndPath.getUniformPath());
	}

	/**
	 * Converts a partition name and a uniform path to a path that can be passed to a {@link MetricsIndex}. To do so,
	 * the partition name is escaped and then inserted as the second segment of the uniform path.
	 */
	public static @NonNull String getPartitionedPath(String partition, String path) {
		// Worked example with / as separator, path "a/b/c" and a partition "p" that needs no
		// escaping: type is "a", pathWithoutType is "b/c", prefix is "a/p", result "a/p/b/c".
		String type = StringUtils.getFirstPart(path, UniformPathUtils.SEPARATOR);
		String pathWithoutType = StringUtils
				.stripPrefix(StringUtils.stripPrefix(path, type), UniformPathUtils.SEPARATOR);

		String prefix = type + UniformPathUtils.SEPARATOR + UniformPath.escapeSegment(partition);
		// For a single-segment path "a", pathWithoutType is empty and the joined "a/p/" loses its
		// trailing separator, giving "a/p".
		return StringUtils.stripSuffix(prefix + UniformPathUtils.SEPARATOR + pathWithoutType,
				UniformPathUtils.SEPARATOR);
	}

	/**
	 * Builds the implementation-scoped path by appending the execution path to the implementation
	 * path and inserting the partition after the first segment; e.g. implementation "x/T",
	 * execution "y/T/m", partition "p" gives "x/p/T/y/T/m".
	 */
	private static String calculateTestMetricPath(Map<String, TestLinks> testExecutionPathsToImplementationLinks,
			String partition, String uniformPath) {
		TestLinks testLinks = testExecutionPathsToImplementationLinks.get(uniformPath);
		if (testLinks == null) {
			LOGGER.debug(
					"No test links found for '{}'! Missing links are expected in merge commits in cases where the " +
							"TestExecutionMerger adds test executions that are deleted by the AnalysisReportPersister " +
							"in the same commit.",
					uniformPath);
			return null;
		}
		String testImplementationPath = testLinks.getTestImplementation();
		// Links can exist without an implementation; such executions get no implementation-scoped
		// path.
		if (testImplementationPath != null) {
			return getPartitionedPath(partition, testImplementationPath + UniformPathUtils.SEPARATOR + uniformPath);
		}
		return null;
	}

	private void processDeletions() throws StorageException {
		List<String> deletedTestImplementations = keyDeltaTestImplementations.getDeletedKeysAsStrings();
		// Uses the previous revision because the deleted implementations are no longer in the
		// current mapping.
		Set<String> executionPathsForDeletedImplementations =
				previousTestImplementationPathToExecutionPathIndex.getExecutionPathsForImplementationPathsFlat(
						deletedTestImplementations);
		Set<String> testExecutionsPaths = CollectionUtils.mapToSet(deletedTestExecutionPartitionAndPaths,
				PartitionAndPath::getUniformPath);
		// One lookup covers both deleted executions and executions of deleted implementations, all
		// from the previous revision's links.
		Map<String, TestLinks> testLinksMap =
				getTestLinks(CollectionUtils.unionSet(testExecutionsPaths, executionPathsForDeletedImplementations),
						previousTestLinksIndex);
		// Each execution of a deleted implementation expands to one entry per partition recorded
		// in its links.
		List<PartitionAndPath> testPartitionAndPathsToRemove =
				getPartitionsAndPathToRemove(executionPathsForDeletedImplementations, testLinksMap);
		// The union drops duplicates where a deleted execution also belonged to a deleted
		// implementation; entries whose links are missing or lack an implementation map to null
		// and are filtered out.
		List<String> testImplementationWithExecutionPaths = CollectionUtils
				.unionSet(deletedTestExecutionPartitionAndPaths, testPartitionAndPathsToRemove).stream()
				.map(testExecutionPartitionAndPath -> calculateTestMetricPath(testLinksMap,
						testExecutionPartitionAndPath.getPartition(), testExecutionPartitionAndPath.getUniformPath()))
				.filter(Objects::nonNull).collect(Collectors.toList());

		// Removes count metrics under the same implementation-partition paths that
		// calculateAndStoreTestCountMetric stored them under.
		testMetricsManager.deleteMetricsForDeletedKeys(
				CollectionUtils.map(deletedTestImplementations, test -> getPartitionedPath(IMPLEMENTATION_PARTITION, test)));
		testMetricsManager.deleteMetricsForDeletedExecutions(testImplementationWithExecutionPaths);

		// Only directly deleted executions lose their execution-scoped metrics; executions of
		// deleted implementations keep them here.
		List<String> testExecutions = CollectionUtils
				.map(deletedTestExecutionPartitionAndPaths, TestMetricsSynchronizer::getPartitionedPath);
		testExecutionMetricsManager.deleteMetricsForDeletedKeys(testExecutions);
		testExecutionMetricsManager.deleteMetricsForDeletedExecutions(testExecutions);
	}

	private static @NonNull List<PartitionAndPath> getPartitionsAndPathToRemove(
			Set<String> executionPathsForDeletedImplementations, Map<String, TestLinks> testLinksMap) {
		List<PartitionAndPath> testPartitionAndPathsToRemove = new ArrayList<>();
		for (String executionPathsForDeletedImplementation : executionPathsForDeletedImplementations) {
			TestLinks testLinks = testLinksMap.get(executionPathsForDeletedImplementation);
			// Missing links are logged and skipped, so that execution's metrics under the deleted
			// implementation are not removed by this loop.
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
}
