package com.melnevo.service.testimpact;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Callback interface to report the progress of a job.
 */
public interface JobProgressCallback extends MinimizationProgressCallback {

	/**
	 * Starts a new sub-process with the given description.
	 *
	 * @throws InterruptedException if the job has been cancelled
	 */
	JobProgressCallback processStarts(String processDescription) throws InterruptedException, StorageException;

	/**
	 * Marks the current sub-process as done.
	 *
	 * @throws InterruptedException if the job has been cancelled
	 */
	void processDone() throws InterruptedException, StorageException;

	/**
	 * Sets how many steps need to be reported for the current process to be done.
	 *
	 * @throws InterruptedException if the job has been cancelled
	 */
	void setProcessMaxSteps(int maxSteps) throws InterruptedException, StorageException;

	/**
	 * Reports the progress of the current sub-process.
	 *
	 * @param step    the current step
	 * @param maxStep the maximum step
	 * @throws InterruptedException if the job has been cancelled
	 */
	void reportProgress(int step, int maxStep) throws InterruptedException, StorageException;

	/**
	 * Reports the next step of the current sub-process.
	 *
	 * @throws InterruptedException if the job has been cancelled
	 */
	void reportProgress(int step) throws InterruptedException, StorageException;

	/**
	 * Increments the current step reported step of the current sub-process by 1.
	 *
	 * @throws InterruptedException if the job has been cancelled
	 */
	void reportProgress() throws InterruptedException, StorageException;

	/** Reports a failure with the given message. */
	void reportFailure(String failureMessage) throws StorageException;

	/**
	 * Checks if the job has been cancelled and throws an {@link InterruptedException} if so.
	 *
	 * @throws InterruptedException if the job has been cancelled
	 */
	void interruptIfCancelled() throws InterruptedException, StorageException;

	/**
	 * Closing ends the current sub-process, so a callback from processStarts can be used in
	 * try-with-resources to mark it done.
	 */
	@Override
	default void close() throws InterruptedException, StorageException {
		processDone();
	}

	/** Returns a dummy callback that does nothing. */
	static JobProgressCallback dummy() {
		// The no-op instance keeps prioritization code free of null checks when no job tracks
		// progress; it never reports cancellation.
		return new JobProgressCallback() {
			@Override
			public JobProgressCallback processStarts(String processDescription) {
				// Returns itself so nested sub-processes started on it are no-ops as well.
				return this;
			}

			@Override
			public void processDone() {
				// nothing to do
			}

			@Override
			public void setProcessMaxSteps(int maxSteps) {
				// nothing to do
			}

			@Override
			public void reportProgress(int step, int maxStep) {
				// nothing to do
			}

			@Override
			public void reportProgress(int step) {
				// nothing to do
			}

			@Override
			public void reportProgress() throws InterruptedException, StorageException {
				// nothing to do
			}

			@Override
			public void reportFailure(String failureMessage) throws StorageException {
				// nothing to do
			}

			@Override
			public void interruptIfCancelled() {
				// nothing to do
			}
		};
	}
}
