package com.melnevo.index.repository.svn;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.solmerio.lib.commons.collections.Pair;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * {@link SVNRepository} accesses such as logs or external property retrievals can be run on separate threads by
 * spawning new sessions for regular accesses. The base manages parallel tasks and implements the task submission and
 * management common to these accesses.
 */
abstract class SvnQueryTaskBase {

	/** The repository. */
	protected final SVNRepository repository;

	/** The revision. */
	protected final long revision;

	/** The repository executor. */
	protected final SvnRepositoryExecutor repositoryExecutor;

	/** A queue of futures for all started tasks. */
	protected final Queue<Future<Pair<Void, SVNException>>> futures = new ConcurrentLinkedQueue<>();

	/** Constructor. */
	protected SvnQueryTaskBase(SVNRepository repository, long revision, SvnRepositoryExecutor repositoryExecutor) {
		this.repository = repository;
		this.revision = revision;
		this.repositoryExecutor = repositoryExecutor;
	}

	/**
	 * Waits until all tasks submitted via {@link #repositoryExecutor} are finished. Throws the first exception that
	 * occurs in any of the running tasks.
	 */
	protected void waitForTasks() throws SVNException {
		// Tasks may add more futures while this loop runs; polling until the queue is empty also
		// picks those up.
		while (!futures.isEmpty()) {
			Future<Pair<Void, SVNException>> future = futures.poll();

			try {
				SVNException exception = future.get().getSecond();

				// Task failures come back as values inside the pair, not as thrown exceptions; the
				// first one found aborts the wait and the remaining futures are not waited for.
				if (exception != null) {
					// rethrow it when it occurs
					throw exception;
				}
			} catch (InterruptedException | ExecutionException e) {
				// The submitted tasks return their SVN errors inside the pair, so an execution
				// exception or interrupt here is treated as a programming error.
				throw new AssertionError("Unexpected exception: " + e.getMessage(), e);
			}
		}

	}
}
