package com.melnevo.service.testimpact.test_suggestion;

import com.melnevo.index.testimpact.ExecutionUnitIndex;
import com.melnevo.index.testimpact.PrioritizedTestListIndex;
import com.melnevo.index.testimpact.SelectedTest;
import com.melnevo.index.testimpact.suggestion.ChangeIndependentJobResultSummary;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobRun;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobsIndex;
import com.melnevo.index.tests.TestExecutionIndex;
import com.melnevo.index.tests.TestExecutionWithPartition;
import com.melnevo.service.testimpact.TestMinimizationResult;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;
import com.melnevo.service.testimpact.prioritization.PrioritizableTestCluster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.ExecutionUnit;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/**
 * Contains utility methods to store test list results with statistics.
 */
public final class TestSelectionStorageUtils {

	public static final Pattern NO_GROUP_CAPTURE_PATTERN = Pattern.compile("().*");

	/**
	 * Converts the test (sub)selection from a {@link TestMinimizationResult}
	 * and returns a list of {@link SelectedTest}.
	 */
	public static List<SelectedTest> toSelectedTests(TestMinimizationResult result) {
		// Ranks start at 1 and increase by one per test across all clusters, so cluster order and
		// the order of tests within each cluster together define the ranking.
		List<SelectedTest> tests = new ArrayList<>();
		int rank = 1;
		long suiteDurationInMsUntilAfter = 0L;
		for (PrioritizableTestCluster cluster : result.getTestCluster()) {
			for (PrioritizableTest test : cluster.getTests()) {
				// Tests without a known duration count as 0 ms, so they add nothing to the
				// cumulative duration.
				long testDurationMs = test.getDurationInMs(0L);
				// Running total including this test, e.g. durations 200, 0 and 300 ms give 200,
				// 200 and 500.
				suiteDurationInMsUntilAfter += testDurationMs;
				tests.add(
						new SelectedTest(test.getUniformPath(), test.getPartition(), testDurationMs, rank, suiteDurationInMsUntilAfter,
								0, 0));
				rank++;
			}
		}
		return tests;
	}

	/**
	 * Stores the job results of the given list of {@link SelectedTest}s in
	 * the {@link PrioritizedTestListIndex}. Additionally, it also appends the
	 * data to the {@link TestSuggestionJobsIndex} as job result summary.
	 *
	 * @return details about whether the test list changed in comparison to all
	 *    the others in case the test list is unchanged, we can reuse the last
	 *    job result list id
	 */
	@SuppressWarnings("SameParameterValue")
	public static PrioritizedTestListIndex.TestListDeltaSummary appendTests(
			TestSuggestionJobRun<ChangeIndependentJobResultSummary> job, TestSuggestionJobsIndex jobsIndex,
			PrioritizedTestListIndex testMinimizationJobResultIndex,
			List<SelectedTest> toAppend
	) throws StorageException {
		PrioritizedTestListIndex.TestListDeltaSummary addResult =
				testMinimizationJobResultIndex.appendToList(job.getId(), toAppend);
		// A job without a summary yet starts from an empty one, so count, duration and hash are
		// always written.
		ChangeIndependentJobResultSummary summary = job.getResultSummary().orElseGet(ChangeIndependentJobResultSummary::empty);

		// The counts, duration and hash come from the index's delta result, not from toAppend, so
		// they reflect the whole stored list after appending.
		jobsIndex.setJob(job.getId(), job.withResultSummary(
				summary
						.withTestCount(addResult.totalTests())
						.withTestDuration(addResult.totalDurationMs())
						.withTestListHash(addResult.testListHash())
		));
		return addResult;
	}

	/**
	 * Stores the job results by resolving the partition and path list to
	 * prioritizables. This operation is slower because it looks up each test
	 * to determine its duration.
	 *
	 * @see #appendTests(TestSuggestionJobRun, TestSuggestionJobsIndex,
	 *    PrioritizedTestListIndex, List) for more details
	 */
	@SuppressWarnings("SameParameterValue")
	public static PrioritizedTestListIndex.TestListDeltaSummary appendPartitionAndPaths(TestSuggestionJobRun<ChangeIndependentJobResultSummary> job,
																						TestSuggestionJobsIndex jobsIndex, PrioritizedTestListIndex testMinimizationJobResultIndex,
																						TestExecutionIndex testExecutionIndex, ExecutionUnitIndex executionUnitIndex,
																						List<PartitionAndPath> toAppend) throws StorageException {
		List<SelectedTest> prioritizablesToAppend = CollectionUtils.mapWithException(toAppend, pp -> {
			// Stays null until a duration is found, so the test execution lookup runs only when
			// the execution unit gave no usable duration.
			@Nullable Long durationInMs = null;
			List<@Nullable ExecutionUnit> executionUnits = executionUnitIndex.getExecutionUnits(Collections.singletonList(pp));
			// Only a single result for the single path is used; an empty or larger result leaves
			// the duration unknown.
			if (executionUnits.size() == 1) {
				ExecutionUnit executionUnit = executionUnits.getFirst();
				if (executionUnit != null && executionUnit.getDurationSeconds() != null) {
					// Seconds to milliseconds with rounding, e.g. 1.2345 s becomes 1235 ms.
					durationInMs = Math.round(executionUnit.getDurationSeconds().doubleValue() * 1000.0);
				}
			}
			// Fall back to the duration of the test execution
			if (durationInMs == null) {
				List<@Nullable TestExecutionWithPartition> testExecutions = testExecutionIndex.getTestExecutionsForPartitionAndPaths(Collections.singletonList(pp));
				if (testExecutions.size() == 1) {
					TestExecutionWithPartition testExecution = testExecutions.getFirst();
					if (testExecution != null) {
						durationInMs = Math.round(testExecution.getTestExecution().getDurationMillis());
					}
				}
			}
			// Tests found in neither index are stored with a duration of 0 ms.
			return (SelectedTest.withoutRanking(pp.toUniformPath(), pp.getPartition(),
					Optional.ofNullable(durationInMs).orElse(0L)));
		});

		return appendTests(job, jobsIndex, testMinimizationJobResultIndex, prioritizablesToAppend);
	}

	private TestSelectionStorageUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

}
