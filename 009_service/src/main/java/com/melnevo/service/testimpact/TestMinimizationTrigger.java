/*
 * Runs one asynchronous minimization job, whose ID is the trigger parameter, against the project's
 * jobs, options and results indices. A job that is no longer SCHEDULED is not run again; unless it
 * is already FAILED it is set to FAILED. Otherwise the job is set to RUNNING, and its options and
 * its input test list are loaded. TestMinimizationService.minimizeTestSuite then runs with a
 * callback that writes progress into the job index. The input list is replaced with the selected
 * tests, the input list is appended again, and the job is finally marked DONE with its retained
 * coverage.
 */
package com.melnevo.service.testimpact;

import com.google.common.collect.ImmutableSet;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;
import com.melnevo.index.testimpact.PrioritizedTestListIndex;
import com.melnevo.index.testimpact.SelectedTest;
import com.melnevo.index.testimpact.TestMinimizationJobOptionsIndex;
import com.melnevo.index.testimpact.TestMinimizationJobRun;
import com.melnevo.index.testimpact.TestMinimizationJobsIndex;
import com.melnevo.index.testimpact.TestMinimizationRequestOptions;
import com.melnevo.index.utils.AsyncServiceJobRun.EJobStatus;
import com.melnevo.service.testimpact.prioritization.PrioritizableTestCluster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This trigger runs a test minimization job using job, option and result indices. The job needs to be started using
 * the corresponding service.
 */
public class TestMinimizationTrigger extends PrivilegedTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void execute() throws Exception {
		InternalProjectId projectId = jobDescriptor.getInternalProjectId();
		// The trigger parameter carries the job ID under which the job, its options and its test
		// list are stored.
		String jobId = jobDescriptor.getParameter();
		TestMinimizationJobsIndex jobsIndex = openJobIndex(projectId);

		TestMinimizationJobRun job = jobsIndex.getJobWithId(jobId);
		if (job == null) {
			throw new StorageException(String.format("Job with id '%s' not found!", jobId));
		}

		// Every status other than SCHEDULED, DONE included, means the trigger already ran for this
		// job. A status that is not already FAILED is overwritten with FAILED, and the job is
		// never run a second time.
		if (job.getStatus() != EJobStatus.SCHEDULED) {
			// The job is no longer scheduled, so it was already started before. We stop the old job here.
			if (job.getStatus() != EJobStatus.FAILED) {
				jobsIndex.setJob(job.getId(), job.withJobStatus(EJobStatus.FAILED));
				LOGGER.warn(String.format("Unfinished test minimization job %s set to FAILED.", job.getId()));
			}
			return;
		}

		// The job is set to RUNNING before any loading, so that a repeated execution of this
		// trigger takes the branch above.
		MinimizationProgressCallback callback = setupProgressReporting(jobsIndex, job, projectId);

		TestMinimizationResult result;
		try (MinimizationProgressCallback ignored = callback.processStarts("Overall Progress")) {
			// Eight matches the reportProgress calls made at this level: two in this block, plus
			// six in minimizeTestSuite and getTestClustersMatchingPattern that happen outside
			// their nested phases.
			callback.setProcessMaxSteps(8);

			TestMinimizationRequestOptions options = loadJobOptions(projectId, jobId);

			callback.reportProgress();

			List<SelectedTest> selectedTests = loadTestList(jobId);
			// The stored test list replaces any tests in the options, so the service takes its
			// explicit-tests path. If the list is empty, the service falls back to the options'
			// query.
			options.setTests(selectedTests.stream()
					.map(selectedTest -> new PartitionAndPath(selectedTest.partition(), selectedTest.uniformPath().toString()))
					.collect(Collectors.toSet()));

			result = runMinimizationJob(projectId, job, options, callback);

			// This clears the stored input list, so the list must already have been read above.
			storeMinimizationResult(jobId, projectId, result, callback);

			appendTests(jobId, projectId, selectedTests);

			callback.reportProgress();
		} catch (Exception e) {
			callback.reportFailure(e.getMessage());
			throw e;
		}

		// The job is read again here, because the callback and appendTests were given the jobs
		// index during the run and the local job object may be stale.
		jobsIndex.setJob(jobId,
				jobsIndex.getJobWithId(jobId).withJobStatus(EJobStatus.DONE).withProgressStack(Collections.emptyList())
						.withRetainedCoverage(result.getRetainedTestCoverage()));
	}

	private @NonNull TestMinimizationRequestOptions loadJobOptions(InternalProjectId projectId, String jobId)
			throws StorageException {
		TestMinimizationJobOptionsIndex jobOptionsIndex = openJobOptionsIndex(projectId);
		TestMinimizationRequestOptions options = jobOptionsIndex.getJobOptionsFor(jobId);
		// Missing options fail the run, and the job is left in whatever state the callback
		// records.
		if (options == null) {
			throw new StorageException(String.format("No options for job with id '%s' found!", jobId));
		}
		return options;
	}

	private @NonNull MinimizationProgressCallback setupProgressReporting(TestMinimizationJobsIndex jobsIndex,
			TestMinimizationJobRun job, InternalProjectId projectId) throws StorageException {
		// Progress stack and retained coverage are reset, so nothing from an earlier state remains
		// visible while the job runs.
		jobsIndex.setJob(job.getId(),
				job.withJobStatus(EJobStatus.RUNNING).withProgressStack(Collections.emptyList()).withRetainedCoverage(0.0));
		return createMinimizationProgressCallback(projectId, job);
	}

	private List<SelectedTest> loadTestList(String jobId) throws StorageException {
		// The input test list is stored in the results index under the job ID.
		PrioritizedTestListIndex resultsIndex = openJobResultsIndex(jobDescriptor.getInternalProjectId());
		return resultsIndex.getTestList(jobId);
	}

	private @NonNull TestMinimizationResult runMinimizationJob(InternalProjectId projectId, TestMinimizationJobRun job, TestMinimizationRequestOptions options,
			MinimizationProgressCallback callback)
			throws StorageException, InterruptedException {
		CommitResolvingStorageSystem projectStorage = indexLayer.openProjectStorageSystem(projectId);
		GlobalStorageSystem globalStorage = indexLayer.openGlobalStorageSystem();
		UserIndex userIndex = indexLayer.openGlobalIndex(UserIndex.class);
		// Minimization runs as the user recorded on the job rather than as the trigger's own user.
		User user = userIndex.getUser(job.getUsername());

		TestMinimizationResult result = TestMinimizationService.minimizeTestSuite(options,
				callback, projectId, user, globalStorage, projectStorage, indexLayer);
		return result;
	}

	private MinimizationProgressCallback createMinimizationProgressCallback(InternalProjectId projectId,
			TestMinimizationJobRun initialJob) throws StorageException {
		TestMinimizationJobsIndex jobIndex = openJobIndex(projectId);
		TestMinimizationJobOptionsIndex jobOptionsIndex = openJobOptionsIndex(projectId);
		// The callback is bound to this job's ID and writes progress through the jobs and options
		// indices.
		return new AsyncMinimizationProgressCallback(initialJob.getId(), jobIndex, jobOptionsIndex);
	}

	private void storeMinimizationResult(String jobId, InternalProjectId projectId,
			TestMinimizationResult result, MinimizationProgressCallback callback)
			throws StorageException, InterruptedException {

		try (MinimizationProgressCallback ignored = callback.processStarts("Storing Results")) {
			PrioritizedTestListIndex resultIndex = openJobResultsIndex(projectId);
			// The old input list is removed, and the selected tests are written in its place.
			resultIndex.clearRankingResult(jobId);

			List<SelectedTest> tests = new ArrayList<>();
			for (PrioritizableTestCluster cluster : result.getTestCluster()) {
				// The clusters are flattened in their returned order, and each test is stored
				// without a ranking but with its duration.
				tests.addAll(CollectionUtils.map(cluster.getTests(),
						test -> SelectedTest.withoutRanking(test.getUniformPath(), test.getPartition(), test.getDurationInMs(0L))));
			}

			appendTests(jobId, projectId, tests);
		}
	}

	private void appendTests(String jobId, InternalProjectId projectId, List<SelectedTest> tests) throws StorageException {
		TestMinimizationJobsIndex jobIndex = openJobIndex(projectId);
		// The job is read afresh on each call, so the helper sees the job state the run has
		// written so far.
		TestMinimizationJobRun job = jobIndex.getJobWithId(jobId);
		if (job == null) {
			throw new StorageException(String.format("Job with id '%s' not found!", jobId));
		}

		TestSelectionStorageUtils.appendTests(job, jobIndex, openJobResultsIndex(projectId), tests);
	}

	private TestMinimizationJobsIndex openJobIndex(InternalProjectId projectId) throws StorageException {
		// Each helper opens the project storage system again and casts the returned index to its
		// type.
		return (TestMinimizationJobsIndex) indexLayer.openProjectStorageSystem(projectId).openProjectIndex(
				TestMinimizationJobsIndex.class, null);
	}

	private TestMinimizationJobOptionsIndex openJobOptionsIndex(InternalProjectId projectId) throws StorageException {
		return (TestMinimizationJobOptionsIndex) indexLayer.openProjectStorageSystem(projectId).openProjectIndex(
				TestMinimizationJobOptionsIndex.class, null);
	}

	private PrioritizedTestListIndex openJobResultsIndex(InternalProjectId projectId) throws StorageException {
		return (PrioritizedTestListIndex) indexLayer.openProjectStorageSystem(projectId).openProjectIndex(
				PrioritizedTestListIndex.class, null);
	}

	@Override
	public boolean shouldRescheduleOnError() {
		// A failed job is not retried automatically; a rerun would find it non-SCHEDULED in any
		// case and do nothing.
		return false;
	}

	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.OUTPUT_ISOLATED;
	}

	@Override
	public Set<String> getWriteStores() {
		// The declared write stores are the three indices this trigger modifies, which the
		// OUTPUT_ISOLATED concurrency setting relies on.
		return ImmutableSet.of(getIndexName(TestMinimizationJobOptionsIndex.class),
				getIndexName(TestMinimizationJobsIndex.class), getIndexName(PrioritizedTestListIndex.class));
	}

	private static <I extends IStorageIndex> String getIndexName(Class<I> indexClass) {
		// The store name is taken from the index class's index annotation.
		return IStorageIndex.getIndexAnnotation(indexClass).name();
	}
}
