/*
 * Rebuilds the test history entries of tests whose test links or test executions changed, and
 * removes the entries of deleted test links. The changed uniform paths from both deltas are
 * combined and handled in parallel batches. For each batch, processTestLinks loads the TestLinks,
 * drops any that are missing, loads the linked test implementations and the executions in every
 * partition named by the links, and stores one TestHistoryEntry per test. Every store and the
 * final removal use the scheduling commit's timestamp. Trace output under a shared log marker
 * records the deltas and the lookups.
 */
package com.melnevo.index.testimpact;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.tests.TestExecutionIndex;
import com.melnevo.index.tests.TestExecutionIndexDelta;
import com.melnevo.index.tests.TestExecutionWithPartition;
import com.melnevo.index.tests.TestHistoryEntry;
import com.melnevo.index.tests.TestHistoryIndex;

import java.util.ArrayList;
import java.util.Collections;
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
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * This analysis step ensures that the {@link TestHistoryIndex} contains tests with test executions in all affected
 * partitions.
 */
@AnalysisStep(hints = { EAnalysisStepParameter.MERGE_INPUT_DELTAS })
public class TestHistorySynchronizer extends ChangeProcessorAnalysisStep {

	// Used when the system property read in execute is absent or is not a valid integer, since
	// Integer.getInteger then returns this default.
	private static final int SYNCHRONIZER_BATCH_SIZE_DEFAULT = 1000;
	private static final Logger LOGGER = LogManager.getLogger();
	// Trace statements are tagged with this marker so they can be enabled on their own.
	static final Marker TS33927_LOG_MARKER = MarkerManager.getMarker("TS-33927");
	// Appended to the error message in loadTestExecutions; its "{}" is filled by the second log
	// argument there, which is the marker.
	private static final String OUT_OF_SYNC_REPORTING_HINT =
			"Please enable trace logging for the Log4j marker \"{}\" " + "as described in "
					+ "https://logging.apache.org/log4j/2.x/manual/filters.html (Section MarkerFilter) and report "
					+ "this as a bug, including the trace logs.";

	@DeltaSource(TestLinksIndex.class)
	private TestLinksIndexDelta keyDeltaTestLinks;

	@DeltaSource(TestExecutionIndex.class)
	private TestExecutionIndexDelta keyDeltaTestExecutions;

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
		// Suppliers keep the delta strings from being built unless trace logging is enabled.
		LOGGER.trace(TS33927_LOG_MARKER,
				() -> "Test execution added/changed keys: " + keyDeltaTestExecutions
						.getAddedOrChangedPartitionsAndPaths());
		LOGGER.trace(TS33927_LOG_MARKER,
				() -> "Test execution deleted keys: " + keyDeltaTestExecutions
						.getDeletedPartitionsAndPaths());
		LOGGER.trace(TS33927_LOG_MARKER,
				() -> "Test links added/changed keys: " + keyDeltaTestLinks
						.getAddedOrChangedKeysAsStrings());
		LOGGER.trace(TS33927_LOG_MARKER,
				() -> "Test links deleted keys: " + keyDeltaTestLinks.getDeletedKeysAsStrings());

		List<String> addedOrChangedTestLinks = keyDeltaTestLinks.getAddedOrChangedKeysAsStrings();
		// The execution delta is keyed by partition and path; mapping to uniform paths merges
		// partitions, so one test changed in two partitions yields one path.
		Set<String> addedOrChangedTestExecutions = CollectionUtils
				.mapToSet(keyDeltaTestExecutions.getAddedOrChangedPartitionsAndPaths(),
						PartitionAndPath::getUniformPath);

		// Union of the two sources, so a test is rebuilt once whether its links, its executions,
		// or both changed.
		List<String> testLinksToRetrieve = new ArrayList<>(
				CollectionUtils.unionSet(addedOrChangedTestLinks, addedOrChangedTestExecutions));

		executeInParallelBatches(testLinksToRetrieve, this::processTestLinks,
				Integer.getInteger("com.melnevo.test-history-synchronizer.batch-size",
						SYNCHRONIZER_BATCH_SIZE_DEFAULT));

		// Deletions are applied after all batches, at the same timestamp as the stored entries.
		testExecutionHistoryIndex.removeIds(getSchedulingCommit().getTimestamp(), keyDeltaTestLinks.getDeletedKeysAsStrings());
	}

	private void processTestLinks(List<String> testLinksToRetrieve) throws StorageException {
		// The result lines up by position with the requested paths, with null where no TestLinks
		// exists.
		List<@Nullable TestLinks> retrievedTestLinks = testLinksIndex.getTestLinks(testLinksToRetrieve, false);
		LOGGER.trace(TS33927_LOG_MARKER, () -> "Test links list: " + retrievedTestLinks);

		PairList<String, @NonNull TestLinks> existingTestLinks = discardMissingTestLinks(testLinksToRetrieve,
				retrievedTestLinks);

		Map<String, TestImplementation> testImplementationMap = loadTestImplementations(existingTestLinks.getSecondList());
		Map<String, List<TestExecutionWithPartition>> testExecutionPathToResults = loadTestExecutions(existingTestLinks);

		// A test without loaded executions still gets an entry, with an empty execution list.
		List<TestHistoryEntry> testsEntries = existingTestLinks.toList((changedTestPath, testLinks) -> {
			List<TestExecutionWithPartition> executions = testExecutionPathToResults.getOrDefault(changedTestPath, List.of());
			return buildTestHistoryEntry(testImplementationMap, changedTestPath, testLinks, executions);
		});
		testExecutionHistoryIndex.store(getSchedulingCommit().getTimestamp(), testsEntries);
	}

	/**
	 * There is a chance that the TestLinks and the TestLinksDelta are out of sync, if the latter is broken or holds
	 * stale references (i.e. path of a removed TestLinks). In this case we discard those missing links and log a
	 * warning.
	 */
	private static PairList<String, @NonNull TestLinks> discardMissingTestLinks(List<String> testLinksToRetrieve,
			List<@Nullable TestLinks> retrievedTestLinks) {
		PairList<String, @NonNull TestLinks> existingTestLinks = new PairList<>(testLinksToRetrieve.size());
		// Paths and results are paired by position, so the order of the kept entries matches the
		// request.
		CollectionUtils.forEach(testLinksToRetrieve, retrievedTestLinks, (testLinkPath, testLinks) -> {
			if (testLinks == null) {
				String message = "Did not find a TestLinks entry for path \"{}\". This should not happen and means that the TestLinksIndex delta and the TestLinksIndex are out of sync. We're ignoring the missing entry here to prevent the TestHistorySynchronizer from crashing. ";
				LOGGER.warn(message, testLinkPath);
				return;
			}

			existingTestLinks.add(testLinkPath, testLinks);
		});

		return existingTestLinks;
	}

	private static @NonNull TestHistoryEntry buildTestHistoryEntry(Map<String, TestImplementation> testImplementationMap,
			String changedTestPath, TestLinks testLinks, List<TestExecutionWithPartition> executions) {
		String name;
		String codeLocation = null;
		// The code location is set only for tests that link an implementation. The name comes from
		// the implementation only when the path itself is a test implementation path; otherwise it
		// is derived from the path.
		if (testLinks.getTestImplementation() != null) {
			TestImplementation testImplementation = testImplementationMap.get(testLinks.getTestImplementation());
			codeLocation = testImplementation.getLocation().getUniformPath();
			if (changedTestPath.startsWith(UniformPath.EType.TEST_IMPLEMENTATION.getPrefix())) {
				name = testImplementation.getName();
			} else {
				name =  TestUniformPathUtils.convertCoverageUnitPathToTestName(changedTestPath);
			}
		} else {
			name = TestUniformPathUtils.convertCoverageUnitPathToTestName(changedTestPath);
		}
		return new TestHistoryEntry(changedTestPath, name, codeLocation, executions);
	}

	private @NonNull Map<String, TestImplementation> loadTestImplementations(List<TestLinks> testLinksList)
			throws StorageException {
		// distinct avoids duplicate lookups when several tests share an implementation; zipAsMap
		// then pairs paths and results by position.
		List<String> uniformPaths = testLinksList.stream().map(TestLinks::getTestImplementation).filter(Objects::nonNull)
				.distinct().collect(Collectors.toList());
		List<TestImplementation> testImplementations = testImplementationIndex.getTestImplementations(uniformPaths);
		return CollectionUtils.zipAsMap(uniformPaths, testImplementations);
	}

	private Map<String, List<TestExecutionWithPartition>> loadTestExecutions(
			PairList<String, TestLinks> addedOrChangedTestLinks) throws StorageException {
		List<PartitionAndPath> relevantTestExecutionPartitionAndPaths = new ArrayList<>();

		addedOrChangedTestLinks.forEach((testLinkPath, testLinks) -> {
			// One lookup per partition named by the links; for example, a test listing partitions
			// p1 and p2 yields two partition/path pairs.
			for (String partition : testLinks.getPartitions()) {
				relevantTestExecutionPartitionAndPaths.add(new PartitionAndPath(partition, testLinkPath));
			}
		});

		List<TestExecutionWithPartition> testExecutionsForUniformPathsAndPartitions = testExecutionIndex
				.getTestExecutionsForPartitionAndPaths(relevantTestExecutionPartitionAndPaths);

		int i = 0;
		List<Integer> indexesToRemove = new ArrayList<>();
		// i tracks the position in the request list, so the log can name the pair that had no
		// execution.
		for (TestExecutionWithPartition execution : testExecutionsForUniformPathsAndPartitions) {
			if (execution == null) {
				String message = "Did not find a test execution for path and partition \"{}\". This should not happen and means that the TestLinksIndex and the TestExecutionIndex are out of sync. We're ignoring the missing test execution here to prevent the TestHistorySynchronizer from crashing. " + OUT_OF_SYNC_REPORTING_HINT;
				LOGGER.error(message, relevantTestExecutionPartitionAndPaths.get(i), TS33927_LOG_MARKER);
				indexesToRemove.add(i);
			}
			i++;
		}

		// remove from the back so that earlier removals do not shift the remaining indexes
		Collections.reverse(indexesToRemove);
		// intValue makes this call List.remove(int), so it removes by position rather than by
		// value.
		indexesToRemove.forEach(index -> testExecutionsForUniformPathsAndPartitions.remove(index.intValue()));

		// Groups by the execution's uniform path, which is the test link path that
		// processTestLinks uses for its lookup.
		return testExecutionsForUniformPathsAndPartitions.stream().collect(Collectors.groupingBy(t -> t.getTestExecution().getUniformPath()));
	}
}
