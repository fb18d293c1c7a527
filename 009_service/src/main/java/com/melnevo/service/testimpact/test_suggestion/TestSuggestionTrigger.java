/*
 * Runs one queued test suggestion job named by the trigger parameter. The job is looked up in the
 * project's jobs index, set to RUNNING, and its stored options pick the processor to run, by the
 * options' runtime type. On success the job is re-stored as DONE with an empty progress stack and
 * the processor's result summary. A job not in SCHEDULED state is never processed and is set to
 * FAILED instead. Progress goes through a callback bound to the job id and the jobs and options
 * indexes, and any exception is reported through it and then rethrown.
 */
package com.melnevo.service.testimpact.test_suggestion;

import com.google.common.collect.ImmutableSet;
import com.melnevo.core.ai.AiModelResolutionException;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;
import com.melnevo.index.testimpact.PrioritizedTestListIndex;
import com.melnevo.index.testimpact.suggestion.ChangeBasedSuggestionJobOptions;
import com.melnevo.index.testimpact.suggestion.ChangeIndependentSuggestionJobOptions;
import com.melnevo.index.testimpact.suggestion.EmbeddingClusteringSuggestionJobOptions;
import com.melnevo.index.testimpact.suggestion.ITestSuggestionJobOptions;
import com.melnevo.index.testimpact.suggestion.ITestSuggestionJobResultSummary;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobOptionsIndex;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobRun;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobsIndex;
import com.melnevo.index.utils.AsyncServiceJobRun.EJobStatus;
import com.melnevo.service.framework.IStorageQueryContext;
import com.melnevo.service.testimpact.JobProgressCallback;
import com.melnevo.service.testimpact.test_suggestion.job_processing.ChangeBasedSuggestionJobProcessor;
import com.melnevo.service.testimpact.test_suggestion.job_processing.ChangeIndependentSuggestionJobProcessor;
import com.melnevo.service.testimpact.test_suggestion.job_processing.EmbeddingClusteringSuggestionJobProcessor;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NonNull;

/**
 * Trigger that handles the different test suggestion strategies. All the
 * different job options are mapped to a processor implementation for that
 * strategy.
 */
public class TestSuggestionTrigger extends PrivilegedTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void execute() throws Exception {
		InternalProjectId projectId = jobDescriptor.getInternalProjectId();
		TestSuggestionJobsIndex jobsIndex = openJobIndex(projectId);
		String jobId = jobDescriptor.getParameter();

		TestSuggestionJobRun<?> job = jobsIndex.getJobWithId(jobId);
		if (job == null) {
			throw new StorageException(String.format("Job with id '%s' not found!", jobId));
		}

		// A job in any state other than SCHEDULED, for example one left RUNNING, is written back
		// as FAILED unless it already is, and execute returns without running it.
		if (job.getStatus() != EJobStatus.SCHEDULED) {
			if (job.getStatus() != EJobStatus.FAILED) {
				jobsIndex.setJob(job.getId(), job.withJobStatus(EJobStatus.FAILED));
				LOGGER.warn(String.format("Unfinished test suggestion job %s set to FAILED.", job.getId()));
			}
			return;
		}

		// Marking the job RUNNING only after the SCHEDULED check matters: a second run of the same
		// job id then finds RUNNING and takes the FAILED branch above.
		JobProgressCallback callback = setupProgressReporting(jobsIndex, job, projectId);
		try {
			// The try-with-resources closes the "Overall Progress" step before the outer catch
			// runs, so a failure is reported after that step has ended.
			try (JobProgressCallback ignored = callback.processStarts("Overall Progress")) {
				UserIndex userIndex = indexLayer.openGlobalIndex(UserIndex.class);
				User user = userIndex.getUserOrTemporaryUser(job.getUsername());
				IStorageQueryContext storageQueryContext = IStorageQueryContext.create(indexLayer, projectId, user);
				ITestSuggestionJobResultSummary resultSummary =
						processJob(projectId, job, storageQueryContext, callback);

				// The job is read again from the index instead of reusing `job`, so the DONE write
				// starts from the stored record, not the copy read at the start; requireNonNull
				// throws if the job is gone by then.
				jobsIndex
						.setJob(jobId, Objects.requireNonNull(jobsIndex.getJobWithId(jobId)).withJobStatus(EJobStatus.DONE)
								.withProgressStack(Collections.emptyList()).withResultSummary(resultSummary));
			}
		} catch (Exception e) {
			// Every exception, including the missing-options StorageException, is reported to the
			// job's progress callback before being rethrown to the trigger framework.
			callback.reportFailure(e.getMessage());
			throw e;
		}
	}

	private ITestSuggestionJobResultSummary processJob(@NonNull InternalProjectId projectId,
			@NonNull TestSuggestionJobRun<?> job,
			@NonNull IStorageQueryContext storageQueryContext, @NonNull JobProgressCallback callback)
			throws StorageException, AiModelResolutionException, InterruptedException {
		ITestSuggestionJobOptions jobOptions = loadJobOptions(projectId, job.getId());

		// There is no default branch, so this switch compiles only while the three cases cover
		// every permitted options type; a new options type needs a case here.
		return switch (jobOptions) {
			case ChangeBasedSuggestionJobOptions options ->
				new ChangeBasedSuggestionJobProcessor(storageQueryContext, callback).process(job, options);
			case ChangeIndependentSuggestionJobOptions options ->
				new ChangeIndependentSuggestionJobProcessor(storageQueryContext, callback).process(job, options);
			// Only the embedding clustering processor is given the trigger's parallel task
			// executor.
			case EmbeddingClusteringSuggestionJobOptions options ->
				new EmbeddingClusteringSuggestionJobProcessor(storageQueryContext, callback, getParallelTaskExecutor())
						.process(job, options);
		};
	}

	private @NonNull ITestSuggestionJobOptions loadJobOptions(@NonNull InternalProjectId projectId,
			@NonNull String jobId) throws StorageException {
		TestSuggestionJobOptionsIndex jobOptionsIndex = openJobOptionsIndex(projectId);
		ITestSuggestionJobOptions options = jobOptionsIndex.getJobOptionsFor(jobId);
		// Missing options fail the job through the catch in execute rather than being processed
		// with defaults.
		if (options == null) {
			throw new StorageException(String.format("No options for job with id '%s' found!", jobId));
		}
		return options;
	}

	private @NonNull JobProgressCallback setupProgressReporting(@NonNull TestSuggestionJobsIndex jobsIndex,
			@NonNull TestSuggestionJobRun<?> job, @NonNull InternalProjectId projectId) throws StorageException {
		// The progress stack is emptied together with the RUNNING status, so the callback starts
		// from no recorded steps.
		jobsIndex.setJob(job.getId(),
				job.withJobStatus(EJobStatus.RUNNING).withProgressStack(Collections.emptyList()));

		return createMinimizationProgressCallback(projectId, job);
	}

	private JobProgressCallback createMinimizationProgressCallback(
			@NonNull InternalProjectId projectId,
			@NonNull TestSuggestionJobRun<?> initialJob
	) throws StorageException {
		// The callback gets its own index handles opened here, not the jobsIndex instance used by
		// execute.
		TestSuggestionJobsIndex jobIndex = openJobIndex(projectId);
		TestSuggestionJobOptionsIndex jobOptionsIndex = openJobOptionsIndex(projectId);
		return new AsyncJobProgressCallback<>(initialJob.getId(), jobIndex, jobOptionsIndex);
	}

	private TestSuggestionJobsIndex openJobIndex(InternalProjectId projectId) throws StorageException {
		return (TestSuggestionJobsIndex) indexLayer.openProjectStorageSystem(projectId)
				.openProjectIndex(TestSuggestionJobsIndex.class, null);
	}

	private TestSuggestionJobOptionsIndex openJobOptionsIndex(InternalProjectId projectId) throws StorageException {
		return (TestSuggestionJobOptionsIndex) indexLayer.openProjectStorageSystem(projectId)
				.openProjectIndex(TestSuggestionJobOptionsIndex.class, null);
	}

	/**
	 * Returning false tells the framework not to reschedule this trigger after an error.
	 */
	@Override
	public boolean shouldRescheduleOnError() {
		return false;
	}

	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.OUTPUT_ISOLATED;
	}

	@Override
	public Set<String> getWriteStores() {
		// PrioritizedTestListIndex is never written in this class, but it is listed because the
		// stored test lists, such as those written by TestSelectionStorageUtils.appendTests, go to
		// that index.
		return ImmutableSet.of(
				getIndexName(TestSuggestionJobOptionsIndex.class),
				getIndexName(TestSuggestionJobsIndex.class),
				getIndexName(PrioritizedTestListIndex.class));
	}

	private static <I extends IStorageIndex> String getIndexName(Class<I> indexClass) {
		// Store names come from each index class's index annotation, not from the class name.
		return IStorageIndex.getIndexAnnotation(indexClass).name();
	}
}
