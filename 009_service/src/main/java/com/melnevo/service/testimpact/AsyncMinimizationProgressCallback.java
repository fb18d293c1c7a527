/*
 * Writes the progress of a running minimization job into its stored job run, and stops the job
 * with InterruptedException once the job is deleted. Callers open nested steps with processStarts
 * and close them with processDone. The innermost step sits at the head of processStack, and the
 * reportProgress variants only rewrite that entry. Each write first reloads the job run from
 * jobIndex and aborts if it is gone, while interruptIfCancelled checks jobOptionsIndex, at most
 * once per INTERRUPT_CHECK_INTERVAL.
 */
package com.melnevo.service.testimpact;

import com.melnevo.index.testimpact.TestMinimizationJobOptionsIndex;
import com.melnevo.index.testimpact.TestMinimizationJobRun;
import com.melnevo.index.testimpact.TestMinimizationJobsIndex;
import com.melnevo.index.utils.AsyncServiceJobRun;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.LinkedList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DurationUtils;

/** The progress callback for asynchronous minimization jobs. */
class AsyncMinimizationProgressCallback implements MinimizationProgressCallback {

	/** Defines how often the underlying storage is checked for the job to be aborted. */
	private static final Duration INTERRUPT_CHECK_INTERVAL = Duration.ofSeconds(5);

	/**
	 * Minimum gap between two storage writes from reportProgress; the in-memory stack is still
	 * updated on every call.
	 */
	private static final Duration PROGRESS_REPORTING_INTERVAL = Duration.ofSeconds(5);

	private static final Logger LOGGER = LogManager.getLogger();

	private final String jobId;
	private final TestMinimizationJobsIndex jobIndex;
	private final TestMinimizationJobOptionsIndex jobOptionsIndex;

	/**
	 * Holds the nested processes with the innermost first, because LinkedList push, pop and peek
	 * all work on the head element.
	 */
	private final LinkedList<AsyncServiceJobRun.ProcessProgress> processStack = new LinkedList<>();
	/**
	 * Starts at creation time, so the first throttled check is measured from construction rather
	 * than happening at once.
	 */
	private Instant lastInterruptCheckInStorage = Instant.now();
	private Instant lastProgressReporting = Instant.now();

	AsyncMinimizationProgressCallback(
			String jobId,
			TestMinimizationJobsIndex jobIndex,
			TestMinimizationJobOptionsIndex jobOptionsIndex
	) {
		this.jobId = jobId;
		this.jobIndex = jobIndex;
		this.jobOptionsIndex = jobOptionsIndex;
	}

	/**
	 * Checks for cancellation before pushing, so a deleted job stops before a new level is added.
	 * The new process starts at step 0 of 0, and its description also becomes the job description.
	 * Returns this so calls can be chained.
	 */
	@Override
	public AsyncMinimizationProgressCallback processStarts(String processDescription)
			throws InterruptedException, StorageException {
		interruptIfCancelled();
		processStack.push(new AsyncServiceJobRun.ProcessProgress(processDescription, 0, 0));

		TestMinimizationJobRun job = loadCurrentJobAbortIfStopped();
		storeUpdatedJob(job.withDescription(processDescription).withProgressStack(processStack));
		return this;
	}

	@Override
	public void processDone() throws InterruptedException, StorageException {
		// An empty stack is rejected here with IllegalStateException, before pop could throw
		// NoSuchElementException.
		if (processStack.isEmpty()) {
			throw new IllegalStateException("Please call `processStarts` before `processDone`.");
		}
		processStack.pop();

		TestMinimizationJobRun job = loadCurrentJobAbortIfStopped();
		storeUpdatedJob(job.withProgressStack(processStack));

		// The cancellation check comes after the shorter stack is stored, so the closed level is
		// recorded even if the job is then aborted.
		interruptIfCancelled();
	}

	@Override
	public void setProcessMaxSteps(int maxSteps) throws InterruptedException, StorageException {
		if (processStack.isEmpty()) {
			throw new IllegalStateException("Please call `processStarts` before `processDone`.");
		}
		var process = processStack.peek();
		// Keeps the current step and only replaces the maximum: step 3 of 0 becomes step 3 of 10.
		// Storage follows the throttle in reportProgress(int, int).
		reportProgress(process.step(), maxSteps);
	}

	@Override
	public void reportProgress(int step, int maxSteps) throws InterruptedException, StorageException {
		if (processStack.isEmpty()) {
			throw new IllegalStateException("Please call `processStarts` before `reportProgress`.");
		}
		// ProcessProgress is replaced, not mutated: the top entry is popped and a new one with the
		// same description is pushed, so outer levels stay untouched.
		var process = processStack.pop();
		processStack.push(new AsyncServiceJobRun.ProcessProgress(process.processDescription(), step, maxSteps));
		// Only update the stored job once per reporting interval
		if (DurationUtils.elapsed(PROGRESS_REPORTING_INTERVAL, lastProgressReporting.toEpochMilli())) {
			// Reset before loading, so a store that fails and is only logged still counts as a
			// write for throttling.
			lastProgressReporting = Instant.now();

			TestMinimizationJobRun job = loadCurrentJobAbortIfStopped();
			storeUpdatedJob(job.withProgressStack(processStack));
		}
	}

	@Override
	public void reportProgress(int step) throws InterruptedException, StorageException {
		if (processStack.isEmpty()) {
			throw new IllegalStateException("Please call `processStarts` before `processDone`.");
		}
		var process = processStack.peek();
		reportProgress(step, process.maxSteps());
	}

	@Override
	public void reportProgress() throws InterruptedException, StorageException {
		if (processStack.isEmpty()) {
			throw new IllegalStateException("Please call `processStarts` before `processDone`.");
		}
		var process = processStack.peek();
		// Advances by one: 4 of 10 becomes 5 of 10. The step is not capped at maxSteps.
		reportProgress(process.step() + 1, process.maxSteps());
	}

	/**
	 * Never throws InterruptedException. It marks the job FAILED, uses the message as its
	 * description and stores an empty progress stack; the in-memory stack is left as it is.
	 */
	@Override
	public void reportFailure(String failureMessage) throws StorageException {
		TestMinimizationJobRun job = jobIndex.getJobWithId(jobId);
		if (job != null) {
			// the job can be null if it has been deleted in the meantime
			storeUpdatedJob(job
					.withJobStatus(AsyncServiceJobRun.EJobStatus.FAILED)
					.withDescription(failureMessage)
					.withProgressStack(Collections.emptyList()));
		}
	}

	@Override
	public void interruptIfCancelled() throws InterruptedException, StorageException {
		if (DurationUtils.elapsed(INTERRUPT_CHECK_INTERVAL, lastInterruptCheckInStorage.toEpochMilli())) {
			lastInterruptCheckInStorage = Instant.now();
			// Only the options index is consulted here, so deleting a job's options cancels it
			// even while its job run still exists.
			checkJobStillExists();
		}
	}

	/**
	 * Turns a missing job run into InterruptedException, so the worker unwinds as it would on a
	 * thread interrupt.
	 */
	private TestMinimizationJobRun loadCurrentJobAbortIfStopped() throws InterruptedException, StorageException {
		TestMinimizationJobRun result = jobIndex.getJobWithId(jobId);
		if (result == null) {
			throw new InterruptedException("The job is no longer scheduled. Aborting.");
		}
		return result;
	}

	/**
	 * Storage errors are logged and swallowed, so a failed progress write never fails the job;
	 * only the loads before it can throw.
	 */
	private void storeUpdatedJob(TestMinimizationJobRun jobRun) {
		try {
			jobIndex.setJob(jobRun.getId(), jobRun);
		} catch (StorageException e) {
			LOGGER.error("Failed storing updated job info", e);
		}
	}

	private void checkJobStillExists() throws InterruptedException, StorageException {
		// Checking if the options for this ID have been deleted.
		if (jobOptionsIndex.getJobOptionsFor(jobId) == null) {
			throw new InterruptedException("The job is no longer scheduled. Aborting.");
		}
	}
}
