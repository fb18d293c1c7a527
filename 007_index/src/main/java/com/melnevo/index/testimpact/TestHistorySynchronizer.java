/*
 * Rebuilds test history entries for every test whose links or executions changed in the current
 * commit, then drops the history of tests whose links were deleted. The execute method joins the
 * changed test-link paths with the changed execution paths and splits them into parallel batches.
 * For each batch, processTestLinks loads the links, the referenced test implementations and the
 * executions of every partition the links name. It then builds one entry per path and stores the
 * batch at the scheduling commit's timestamp. The step only writes to the history index; the other
 * indexes are read.
 */
package com.melnevo.index.testimpact;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.tests.TestExecutionIndex;
import com.melnevo.index.tests.TestExecutionWithPartition;
import com.melnevo.index.tests.TestHistoryEntry;
import com.melnevo.index.tests.TestHistoryIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Feeds the {@link TestHistoryIndex} for the affected tests using changes in {@link TestExecutionIndex} and
 * {@link TestLinksIndex}.
 */
@AnalysisStep(hints = {EAnalysisStepParameter.MERGE_INPUT_DELTAS})
public class TestHistorySynchronizer extends ChangeProcessorAnalysisStep {
	
	// Used when the batch-size system property is missing or not an integer.
	private static final int SYNCHRONIZER_BATCH_SIZE_DEFAULT = 1000;
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * {@link Marker} for trace logging that helps to find out why the {@link TestLinksIndex} and the
	 * {@link TestExecutionIndex} get out of sync.
	 */
	static final Marker TS33927_LOG_MARKER = MarkerManager.getMarker("TS-33927");

	// Keys added, changed or deleted in the test links index for this commit; set by the framework
	// from the annotation.
	@DeltaSource(TestLinksIndex.class)
	private KeyDelta keyDeltaTestLinks;

	// Execution keys encode a partition plus a path, so they must be reduced to paths before being
	// joined with link keys.
	@DeltaSource(TestExecutionIndex.class)
	private KeyDelta keyDeltaTestExecutions;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TestLinksIndex testLinksIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TestImplementationIndex testImplementationIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TestExecutionIndex testExecutionIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestHistoryIndex testExecutionHistoryIndex;

	@Override
	public void execute() throws StorageException, ExecutionException {
		// Suppliers keep these key lists from being turned into strings unless trace logging is
		// enabled for the marker.
		LOGGER.trace(
				TS33927_LOG_MARKER,
				() -> "Test execution added/changed keys: " + keyDeltaTestExecutions.getAddedOrChangedKeysAsStrings());
		LOGGER.trace(TS33927_LOG_MARKER,
				() -> "Test execution deleted keys: " + keyDeltaTestExecutions.getDeletedKeysAsStrings());
		LOGGER.trace(TS33927_LOG_MARKER,
				() -> "Test links added/changed keys: " + keyDeltaTestLinks.getAddedOrChangedKeysAsStrings());
		LOGGER.trace(TS33927_LOG_MARKER,
				() -> "Test links deleted keys: " + keyDeltaTestLinks.getDeletedKeysAsStrings());
		List<String> addedOrChangedTestLinks = keyDeltaTestLinks.getAddedOrChangedKeysAsStrings();

		// Drops the partition part of each execution key, so one test run in partitions x and y
		// yields a single path.
		Set<String> addedOrChangedTestExecutions = CollectionUtils.mapToSet(
				PartitionIndexBase.getPartitionAndPaths(keyDeltaTestExecutions.getAddedOrChangedKeysAsStrings()),
				PartitionAndPath::getUniformPath);

		// The set union removes paths present in both deltas, so each test is processed once per
		// run.
		List<String> testLinksToRetrieve = new ArrayList<>(CollectionUtils.unionSet(addedOrChangedTestLinks,
				new Collection[] { addedOrChangedTestExecutions }));

		// Batch size comes from the system property
		// "com.melnevo.test-history-synchronizer.batch-size" and falls back to 1000 when the
		// property is unset or not an integer.
		executeInParallelBatches(testLinksToRetrieve, this::processTestLinks, Integer
				.getInteger("com.melnevo.test-history-synchronizer.batch-size", SYNCHRONIZER_BATCH_SIZE_DEFAULT));

		// Runs after all batches; only deleted link keys cause removal from the history index.
		testExecutionHistoryIndex.removeIds(getSchedulingCommit().getTimestamp(),
				keyDeltaTestLinks.getDeletedKeysAsStrings());
	}

	// Handles one batch; the links list is paired with the requested paths by position, so both
	// lists keep the same order.
	private void processTestLinks(List<String> testLinksToRetrieve) throws StorageException {
		List<TestLinks> testLinksList = testLinksIndex.getTestLinks(testLinksToRetrieve, true);
		LOGGER.trace(TS33927_LOG_MARKER, () -> "Test links list: " + testLinksList);
		// Loaded once per batch so that buildTestHistoryEntry can look each implementation up
		// without another index read.
		Map<String, TestImplementation> testImplementationMap = loadTestImplementations(testLinksList);
		Map<String, List<TestExecutionWithPartition>> testExecutionPathToResults = loadTestExecutions(
				testLinksToRetrieve, testLinksList);

		List<TestHistoryEntry> testsEntries = new ArrayList<>();
		CollectionUtils.forEach(testLinksToRetrieve, testLinksList, (changedTestPath, testLinks) -> {
			// A test with links but no stored executions still gets an entry, with an empty
			// execution list.
			List<TestExecutionWithPartition> executions = testExecutionPathToResults.getOrDefault(changedTestPath,
					List.of());

			TestHistoryEntry testHistoryEntry = buildTestHistoryEntry(testImplementationMap, changedTestPath, testLinks,
					executions);
			testsEntries.add(testHistoryEntry);
		});
		// Every entry of the batch is written in a single call.
		testExecutionHistoryIndex.store(getSchedulingCommit().getTimestamp(), testsEntries);
	}

	// Sets the code location only when the links name a test implementation. The name comes from
	// the implementation only when the changed path itself carries the test-implementation prefix;
	// in every other case it is derived from the path.
	private static @NonNull TestHistoryEntry buildTestHistoryEntry(
			Map<String, TestImplementation> testImplementationMap, String changedTestPath, TestLinks testLinks,
			List<TestExecutionWithPartition> executions) {
		String codeLocation = null;
		String testName;

		if (testLinks.getTestImplementation() != null) {
			// The lookup relies on loadTestImplementations having loaded every non-null
			// implementation path of this batch.
			TestImplementation testImplementation = testImplementationMap.get(testLinks.getTestImplementation());
			codeLocation = testImplementation.getLocation().getUniformPath();

			if (changedTestPath.startsWith(UniformPath.EType.TEST_IMPLEMENTATION.getPrefix())) {
				// Changed test path IS a test implementation, so we can take the test name directly.
				testName = testImplementation.getName();
			} else {
				// there is no test name informed by the coverage provider, we can only convert the test path into
				// the test name as we have no other information than the provided test path
				testName = TestUniformPathUtils.convertCoverageUnitPathToTestName(changedTestPath);
			}
		} else {
			// there is no test name informed by the coverage provider, we can only convert the test path into the test
			// name as we have no other information than the provided test path
			testName = TestUniformPathUtils.convertCoverageUnitPathToTestName(changedTestPath);
		}
		return new TestHistoryEntry(changedTestPath, testName, codeLocation, executions);
	}

	private @NonNull Map<String, TestImplementation> loadTestImplementations(List<TestLinks> testLinksList)
			throws StorageException {
		// Null implementation paths are skipped and duplicates collapsed, so links naming A, none
		// and A lead to one lookup of A.
		List<String> uniformPaths = testLinksList.stream().map(TestLinks::getTestImplementation)
				.filter(Objects::nonNull).distinct().collect(Collectors.toList());
		List<TestImplementation> testImplementations = testImplementationIndex.getTestImplementations(uniformPaths);
		// Pairs paths with results by position, which needs the index to return one result per
		// requested path in order.
		return CollectionUtils.zipAsMap(uniformPaths, testImplementations);

	}

	private Map<String, List<TestExecutionWithPartition>> loadTestExecutions(List<String> addedOrChangedTestLinks,
			List<TestLinks> testLinksList) throws StorageException {
		// One lookup key per partition of each link, e.g. path p with partitions x and y gives (x,
		// p) and (y, p).
		List<PartitionAndPath> relevantTestExecutionPartitionAndPaths = new ArrayList<>();
		CollectionUtils.forEach(addedOrChangedTestLinks, testLinksList, (testLinkPath, testLinks) -> {
			for (String partition : testLinks.getPartitions()) {
				relevantTestExecutionPartitionAndPaths.add(new PartitionAndPath(partition, testLinkPath));
			}
		});
		List<TestExecutionWithPartition> testExecutionsForUniformPathsAndPartitions = testExecutionIndex
				.getTestExecutionsForPartitionAndPaths(relevantTestExecutionPartitionAndPaths);
		// Position counter that matches each result to its request for the error message and for
		// later removal.
		int i = 0;
		List<Integer> indexesToRemove = new ArrayList<>();
		for (TestExecutionWithPartition execution : testExecutionsForUniformPathsAndPartitions) {
			if (execution == null) {
				LOGGER.error("Did not find a test execution for path and partition \""
						+ relevantTestExecutionPartitionAndPaths.get(i) + "\". "
						+ "This should not happen and means that the TestLinksIndex and the TestExecutionIndex are out of sync. "
						+ "We're ignoring the missing test execution here to prevent the TestHistorySynchronizer "
						+ "from crashing. Please enable trace logging for the Log4j marker \"" + TS33927_LOG_MARKER + "\" "
						+ "as described in https://logging.apache.org/log4j/2.x/manual/filters.html (Section MarkerFilter) and report this "
						+ "as a bug, including the trace logs.");
				// Only the position is recorded here; removing during iteration would fail and
				// would shift later positions.
				indexesToRemove.add(i);
			}
			i++;
		}

		// Remove from the back so that the remaining indexes stay valid
		indexesToRemove.reversed().forEach(index -> testExecutionsForUniformPathsAndPartitions.remove(index.intValue()));
		// Executions from all partitions of a test land in one list, keyed by their uniform path,
		// which processTestLinks looks up by the requested test path.
		return testExecutionsForUniformPathsAndPartitions.stream()
				.collect(Collectors.groupingBy(t -> t.getTestExecution().getUniformPath()));
	}

}
