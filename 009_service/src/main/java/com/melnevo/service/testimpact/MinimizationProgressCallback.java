package com.melnevo.service.testimpact;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Callback to report about the progress of the test minimization process.
 */
public interface MinimizationProgressCallback extends AutoCloseable {

	/**
	 * Callback to report that a new process with the given name has started.
	 */
	MinimizationProgressCallback processStarts(String processDescription) throws InterruptedException, StorageException;

	/**
	 * Callback to report that the last process has finished.
	 */
	void processDone() throws InterruptedException, StorageException;

	/**
	 * Callback to report the maximum number of steps of the new process.
	 */
	void setProcessMaxSteps(int maxSteps) throws InterruptedException, StorageException;

	/**
	 * Callback to report about the progress of the current sub process, that currently is at {@code step} out of
	 * {@code max} steps.
	 */
	void reportProgress(int step, int max) throws InterruptedException, StorageException;

	/**
	 * Callback to report about the progress of the current sub process, that is now {@code step} steps advanced compared
	 * to the last update.
	 */
	void reportProgress(int step) throws InterruptedException, StorageException;

	/**
	 * Callback to report about the progress of the current sub process, that is now one step advanced compared
	 * to the last update.
	 */
	void reportProgress() throws InterruptedException, StorageException;

	/**
	 * Callback to report a failure
	 */
	void reportFailure(String failureMessage) throws StorageException;

	/**
	 * Callback to allow the implementation to cancel the process.
	 */
	void interruptIfCancelled() throws InterruptedException, StorageException;


	/**
	 * Closing a callback counts as finishing the current process, so a try-with-resources around
	 * processStarts pairs each start with exactly one processDone.
	 */
	@Override
	default void close() throws InterruptedException, StorageException {
		processDone();
	}

	/**
	 * Returns a no-op callback for callers that need no progress reporting. It never cancels and
	 * never throws.
	 */
	static MinimizationProgressCallback dummy() {
		return new MinimizationProgressCallback() {

			@Override
			public MinimizationProgressCallback processStarts(String processDescription) {
				// Returning the same instance lets the result of processStarts be used in
				// try-with-resources, where closing it calls the no-op processDone.
				return this;
			}

			@Override
			public void processDone() {
				// do nothing
			}

			@Override
			public void setProcessMaxSteps(int maxSteps) {
				// do nothing
			}

			@Override
			public void reportProgress(int step, int max) {
				// do nothing
			}

			@Override
			public void reportProgress(int step) {
				// do nothing
			}

			@Override
			public void reportProgress() throws InterruptedException, StorageException {
				// do nothing
			}

			@Override
			public void reportFailure(String failureMessage) throws StorageException {
				// do nothing
			}

			@Override
			public void interruptIfCancelled() {
				// do nothing
			}
		};
	}
}
