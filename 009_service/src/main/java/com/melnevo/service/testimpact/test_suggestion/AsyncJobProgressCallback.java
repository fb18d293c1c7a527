/*
 * Mirrors the nested processes of a running test-suggestion job onto its record in the job index
 * so that progress can be observed from outside. An in-memory stack of process entries is changed
 * by processStarts, processDone and the reportProgress variants, and the whole stack is written
 * into the stored job record. Each method except reportFailure must run after a matching
 * processStarts, or it throws IllegalStateException. Cancellation is detected in two ways: the job
 * record vanishing from the jobs index, or the job options vanishing from the options index. The
 * options check runs at most once every five seconds.
 */
package com.melnevo.service.testimpact.test_suggestion;

import com.melnevo.index.testimpact.suggestion.ITestSuggestionJobResultSummary;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobOptionsIndex;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobRun;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobsIndex;
import com.melnevo.index.utils.AsyncServiceJobRun;
import com.melnevo.service.testimpact.JobProgressCallback;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.LinkedList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DurationUtils;

/**
 * Reports progress of an asynchronous job (of {@link TestSuggestionJobRun} status) to the job index.
 */
class AsyncJobProgressCallback<S extends ITestSuggestionJobResultSummary> implements JobProgressCallback {

	/**
	 * The interrupted information is not stored in the job index, instead it will be checked whether the job options
	 * still exists every N seconds.
	 */
	private static final Duration INTERRUPT_CHECK_INTERVAL = Duration.ofSeconds(5);

	/**
	 * Minimum interval between writing progress to the job index, to avoid hitting storage too often.
	 */
	private static final Duration PROGRESS_REPORTING_INTERVAL = Duration.ofSeconds(5);

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The head of this list is the innermost running process: push, peek and pop all work on the
	 * head. The full list is stored, so outer processes stay visible while inner ones run.
	 */
	private final LinkedList<AsyncServiceJobRun.ProcessProgress> processStack = new LinkedList<>();
	private final String jobId;
	private final TestSuggestionJobsIndex jobIndex;
	private final TestSuggestionJobOptionsIndex jobOptionsIndex;
	/**
	 * Both timers start at construction, so no throttled storage access happens in the first five
	 * seconds after it.
	 */
	private Instant lastInterruptCheckInStorage = Instant.now();
	private Instant lastProgressReporting = Instant.now();

	AsyncJobProgressCallback(
			String jobId, TestSuggestionJobsIndex jobIndex, TestSuggestionJobOptionsIndex jobOptionsIndex) {
		this.jobId = jobId;
		this.jobIndex = jobIndex;
		this.jobOptionsIndex = jobOptionsIndex;
	}

	@Override
	public AsyncJobProgressCallback<S> processStarts(String processDescription)
			throws InterruptedException, StorageException {
		interruptIfCancelled();
		// A new process starts at step 0 with maxSteps 0 until setProcessMaxSteps or
		// reportProgress replaces the entry.
		processStack.push(new AsyncServiceJobRun.ProcessProgress(processDescription, 0, 0));

		// If the job record is gone, this throws InterruptedException before anything is written.
		TestSuggestionJobRun<?> job = loadCurrentJobAbortIfStopped();
		storeUpdatedJob(job.withDescription(processDescription)
				.withProgressStack(processStack));

		return this;
	}

	@Override
	public void processDone() throws InterruptedException, StorageException {
		if (processStack.isEmpty()) {
			throw new IllegalStateException("Please call `processStarts` before `processDone`.");
		}

		processStack.pop();

		TestSuggestionJobRun<?> job = loadCurrentJobAbortIfStopped();
		storeUpdatedJob(job.withProgressStack(processStack));

		interruptIfCancelled();
	}

	@Override
	public void setProcessMaxSteps(int maxSteps) throws InterruptedException, StorageException {
		if (processStack.isEmpty()) {
			throw new IllegalStateException("Please call `processStarts` before `processDone`.");
		}

		// Keeps the current step and changes only maxSteps, through the throttled write.
		AsyncServiceJobRun.ProcessProgress process = processStack.peek();
		reportProgress(process.step(), maxSteps);
	}

	@Override
	public void reportProgress(int step, int maxSteps) throws InterruptedException, StorageException {
		if (processStack.isEmpty()) {
			throw new IllegalStateException("Please call `processStarts` before `reportProgress`.");
		}

		// Only the top entry is replaced, with a new record, so outer processes keep their values.
		AsyncServiceJobRun.ProcessProgress process = processStack.pop();
		processStack.push(new AsyncServiceJobRun.ProcessProgress(process.processDescription(), step, maxSteps));

		// The in-memory stack is updated on every call, but storage is written only when five
		// seconds have passed since the last write. For example, with a write at t=0, calls at t=1
		// and t=3 change memory only, and a call at t=6 stores the latest state.
		if (DurationUtils.hasElapsed(PROGRESS_REPORTING_INTERVAL, lastProgressReporting.toEpochMilli())) {
			lastProgressReporting = Instant.now();

			TestSuggestionJobRun<?> job = loadCurrentJobAbortIfStopped();
			storeUpdatedJob(job.withProgressStack(processStack));
		}
	}

	@Override
	public void reportProgress(int step) throws InterruptedException, StorageException {
		if (processStack.isEmpty()) {
			throw new IllegalStateException("Please call `processStarts` before `processDone`.");
		}

		AsyncServiceJobRun.ProcessProgress process = processStack.peek();
		reportProgress(step, process.maxSteps());
	}

	@Override
	public void reportProgress() throws InterruptedException, StorageException {
		if (processStack.isEmpty()) {
			throw new IllegalStateException("Please call `processStarts` before `processDone`.");
		}

		AsyncServiceJobRun.ProcessProgress process = processStack.peek();
		// Advances by one and keeps the maximum, so step 3 of 10 becomes 4 of 10.
		reportProgress(process.step() + 1, process.maxSteps());
	}

	@Override
	public void reportFailure(String failureMessage) throws StorageException {
		// Reads the index directly instead of through loadCurrentJobAbortIfStopped, so a missing
		// job makes this a no-op rather than an exception. The stored stack is emptied, but the
		// in-memory processStack is left unchanged.
		TestSuggestionJobRun<?> job = jobIndex.getJobWithId((jobId));
		if (job != null) {
			storeUpdatedJob(job.withJobStatus(AsyncServiceJobRun.EJobStatus.FAILED)
					.withDescription(failureMessage)
					.withProgressStack(Collections.emptyList()));
		}
	}

	@Override
	public void interruptIfCancelled() throws InterruptedException, StorageException {
		if (DurationUtils.hasElapsed(INTERRUPT_CHECK_INTERVAL, lastInterruptCheckInStorage.toEpochMilli())) {
			lastInterruptCheckInStorage = Instant.now();

			checkJobStillExists();
		}
	}

	private TestSuggestionJobRun<?> loadCurrentJobAbortIfStopped() throws InterruptedException, StorageException {
		TestSuggestionJobRun<?> result = jobIndex.getJobWithId(jobId);
		if (result == null) {
			throw new InterruptedException("The job is no longer scheduled. Aborting.");
		}
		return result;
	}

	/**
	 * A failed write is logged and swallowed, so progress reporting never fails the job because of
	 * storage errors.
	 */
	private void storeUpdatedJob(TestSuggestionJobRun<?> jobRun) {
		try {
			jobIndex.setJob(jobRun.getId(), jobRun);
		} catch (StorageException e) {
			LOGGER.error("Failed storing updated job info", e);
		}
	}

	private void checkJobStillExists() throws InterruptedException, StorageException {
		if (jobOptionsIndex.getJobOptionsFor(jobId) == null) {
			throw new InterruptedException("The job is no longer scheduled. Aborting.");
		}
	}
}
