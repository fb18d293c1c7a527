/*
 * Writes selected tests into a job's prioritized test list and keeps the job record in the jobs
 * index matched to that list. appendPartitionAndPaths turns each partition and path into an
 * unranked test with a duration, taken first from the execution unit index and otherwise from the
 * test execution index, then passes the list to appendTests. appendTests appends to the list and
 * then stores the job with the test count, total duration and list hash reported by the append.
 */
package com.melnevo.service.testimpact;

import com.melnevo.index.testimpact.ExecutionUnitIndex;
import com.melnevo.index.testimpact.PrioritizedTestListIndex;
import com.melnevo.index.testimpact.SelectedTest;
import com.melnevo.index.testimpact.TestMinimizationJobRun;
import com.melnevo.index.testimpact.TestMinimizationJobsIndex;
import com.melnevo.index.tests.TestExecutionIndex;
import com.melnevo.index.tests.TestExecutionWithPartition;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.ExecutionUnit;
import org.solmerio.lib.commons.collections.CollectionUtils;

public class TestSelectionStorageUtils {
	/**
	 * Appends the given {@link SelectedTest tests} to the {@link PrioritizedTestListIndex} and updates the
	 * {@link TestMinimizationJobsIndex}. Returns a summary of the changes.
	 */
	static PrioritizedTestListIndex.TestListDeltaSummary appendTests(TestMinimizationJobRun job,
			TestMinimizationJobsIndex jobsIndex,
			PrioritizedTestListIndex testMinimizationJobResultIndex,
			List<SelectedTest> toAppend) throws
			StorageException {
		PrioritizedTestListIndex.TestListDeltaSummary addResult =
				testMinimizationJobResultIndex.appendToList(job.getId(), toAppend);
		// This must run after appendToList because the stored job takes its count, duration and
		// hash from the append's summary, so the job record describes the whole list after the
		// append, not just the tests added now.
		jobsIndex.setJob(job.getId(),
				job.withTestCount(addResult.totalTests()).withTestDuration(addResult.totalDurationMs())
						.withTestListHash(addResult.testListHash()));
		return addResult;
	}

	/**
	 * Appends the given {@link PartitionAndPath PartitionAndPaths} to the {@link PrioritizedTestListIndex}
	 * appropriately and updates the {@link TestMinimizationJobsIndex}. Returns a summary of the changes.
	 */
	static PrioritizedTestListIndex.TestListDeltaSummary appendPartitionAndPaths(TestMinimizationJobRun job,
			TestMinimizationJobsIndex jobsIndex,
			PrioritizedTestListIndex testMinimizationJobResultIndex,
			TestExecutionIndex testExecutionIndex,
			ExecutionUnitIndex executionUnitIndex,
			List<PartitionAndPath> toAppend)
			throws StorageException {
		List<SelectedTest> prioritizablesToAppend =
				CollectionUtils.mapWithException(toAppend, partitionAndPath -> {
					Long durationInMs = null;

					// Only a result list of exactly one entry is used, so any other count leaves
					// the duration unknown and falls through to the next source.
					List<@Nullable ExecutionUnit> executionUnits =
							executionUnitIndex.getExecutionUnits(Collections.singletonList(partitionAndPath));
					if (executionUnits.size() == 1) {
						ExecutionUnit executionUnit = executionUnits.get(0);
						if (executionUnit != null && executionUnit.getDurationSeconds() != null) {
							// The execution unit gives seconds, which are scaled and rounded to
							// whole milliseconds: 2.5 s gives 2500 ms and 0.0126 s gives 13 ms.
							durationInMs = Math.round(executionUnit.getDurationSeconds() * 1000);
						}
					}

					// The test execution index is queried only when the execution unit gave no
					// duration, so a duration from the execution unit always wins.
					if (durationInMs == null) {
						List<@Nullable TestExecutionWithPartition> testExecutions =
								testExecutionIndex.getTestExecutionsForPartitionAndPaths(
										Collections.singletonList(partitionAndPath));
						if (testExecutions.size() == 1) {
							TestExecutionWithPartition testExecution = testExecutions.get(0);
							if (testExecution != null) {
								// The test execution already gives milliseconds, so the value is
								// only rounded to a whole number here.
								durationInMs = Math.round(testExecution.getTestExecution().getDurationMillis());
							}
						}
					}

					// A test with no duration from either source is still listed, with a duration
					// of 0 ms, and it carries no ranking.
					return SelectedTest.withoutRanking(partitionAndPath.toUniformPath(),
							partitionAndPath.getPartition(),
							Optional.ofNullable(durationInMs)
									.orElse(0L));
				});
		// All lookups finish before this call, so a StorageException thrown during a lookup
		// happens before anything is written to the list or the jobs index.
		return appendTests(job, jobsIndex, testMinimizationJobResultIndex, prioritizablesToAppend);
	}
}
