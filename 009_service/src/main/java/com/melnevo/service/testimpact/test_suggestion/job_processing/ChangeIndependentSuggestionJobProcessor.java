/*
 * Replaces a job's stored test list with a minimized version of it and then appends the list it
 * started from. process reads the job's current list and hands its tests to the minimization
 * service, together with the end commit and covering path from the options. It then clears the
 * job's ranking, writes the minimized tests, and appends the originally loaded list after them.
 * Both writes go through appendTests, which first checks that the job exists in the jobs index.
 */
package com.melnevo.service.testimpact.test_suggestion.job_processing;

import com.melnevo.index.testimpact.PrioritizedTestListIndex;
import com.melnevo.index.testimpact.SelectedTest;
import com.melnevo.index.testimpact.TestMinimizationRequestOptions;
import com.melnevo.index.testimpact.suggestion.ChangeIndependentJobResultSummary;
import com.melnevo.index.testimpact.suggestion.ChangeIndependentSuggestionJobOptions;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobRun;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobsIndex;
import com.melnevo.service.framework.IStorageQueryContext;
import com.melnevo.service.testimpact.JobProgressCallback;
import com.melnevo.service.testimpact.TestMinimizationResult;
import com.melnevo.service.testimpact.TestMinimizationService;
import com.melnevo.service.testimpact.test_suggestion.TestSelectionStorageUtils;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Minimizes the job's test list independently of commit changes by running Test Minimization on the tests
 * currently stored for the job.
 */
public final class ChangeIndependentSuggestionJobProcessor
        implements ITestSuggestionJobProcessor<ChangeIndependentSuggestionJobOptions, ChangeIndependentJobResultSummary> {

	private final IStorageQueryContext context;
	private final JobProgressCallback callback;

	public ChangeIndependentSuggestionJobProcessor(IStorageQueryContext context, JobProgressCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	public ChangeIndependentJobResultSummary process(TestSuggestionJobRun<?> job,
			ChangeIndependentSuggestionJobOptions options) throws StorageException, InterruptedException {
		callback.setProcessMaxSteps(8);
		callback.reportProgress();
		// This list is read before storeMinimizationResult clears the job's ranking, so it still
		// holds the tests as they were before minimization; it is reused for the final append.
		List<SelectedTest> selectedTests = loadTestList(job.getId());
		// The minimizer receives only the partition-and-path values, and collecting them into a
		// set drops entries that map to the same value.
		options.setTests(selectedTests.stream().map(SelectedTest::toPartitionAndPath).collect(Collectors.toSet()));
		TestMinimizationResult result = runMinimizationJob(options);
		storeMinimizationResult(job.getId(), result);
		// The loaded list goes in after the minimized tests. The delta summary from this append,
		// not from the minimized write, supplies the test count and duration in the returned
		// summary.
		PrioritizedTestListIndex.TestListDeltaSummary reAdded = appendTests(job.getId(), selectedTests);
		callback.reportProgress();
		return new ChangeIndependentJobResultSummary(result.getRetainedTestCoverage(), reAdded.totalTests(), null,
				reAdded.totalDurationMs());
	}

	private List<SelectedTest> loadTestList(String jobId) throws StorageException {
		return context.openProjectIndex(PrioritizedTestListIndex.class, null).getTestList(jobId);
	}

	private TestMinimizationResult runMinimizationJob(
			ChangeIndependentSuggestionJobOptions options) throws StorageException, InterruptedException {
		// Only the end commit, the covering path and the test set come from the job options; every
		// other request argument is fixed here.
		TestMinimizationRequestOptions testMinimizationRequestOptions = new TestMinimizationRequestOptions(
				options.getEndCommit(),
				Set.of(), false, null, Long.MAX_VALUE, TestSelectionStorageUtils.NO_GROUP_CAPTURE_PATTERN,
				options.getCoveringPath());
		testMinimizationRequestOptions.setTests(options.getTests());
		return TestMinimizationService.minimizeTestSuite(testMinimizationRequestOptions, callback,
				context.getInternalId(), context.getUser(), context.getGlobalStorageSystem(),
				context.getProjectStorageSystem(), context.getIndexLayer());
	}

	private void storeMinimizationResult(String jobId, TestMinimizationResult result) throws StorageException, InterruptedException {
		// Try-with-resources closes the progress sub-step when storing ends, also when a write
		// throws.
		try (JobProgressCallback ignored = callback.processStarts("Storing Results")) {
			PrioritizedTestListIndex resultIndex = context.openProjectIndex(PrioritizedTestListIndex.class, null);
			// Clearing first means the minimized tests start a fresh list instead of being added
			// to the previous ranking.
			resultIndex.clearRankingResult(jobId);
			appendTests(jobId, TestSelectionStorageUtils.toSelectedTests(result));
		}
	}

	private PrioritizedTestListIndex.TestListDeltaSummary appendTests(String jobId, List<SelectedTest> tests)
			throws StorageException {
		TestSuggestionJobsIndex jobsIndex = context.openProjectIndex(TestSuggestionJobsIndex.class, null);
		TestSuggestionJobRun<ChangeIndependentJobResultSummary> job = jobsIndex.getJobWithId(jobId,
				ChangeIndependentJobResultSummary.class);
		// A job missing from the jobs index stops processing here with a StorageException naming
		// the id, and nothing is appended.
		if (job == null) {
			throw new StorageException(String.format("Job with id '%s' not found!", jobId));
		}
		return TestSelectionStorageUtils.appendTests(job, jobsIndex,
				context.openProjectIndex(PrioritizedTestListIndex.class, null), tests);
	}
}
