package com.melnevo.index.repository.svn;

import com.melnevo.core.concurrency.WrappedExecutorServiceProducer;

import java.io.Closeable;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.solmerio.lib.commons.cache4j.ThreadLocalCache;
import org.solmerio.lib.commons.cache4j.backend.ECachingStrategy;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Allows to asynchronously execute tasks related to an {@link SVNRepository}. Uses thread local repository objects
 * as the SVNKit repository object is synchronized internally meaning that it is effectively single-threaded.
 * <p>
 * The number of threads is controlled by the system property {@code com.melnevo.svn.thread-count} which is
 * set to four by default. Values larger than 1 result in that many threads, while values of 1 or less result in a
 * single thread.
 */
class SvnRepositoryExecutor implements Closeable {

	/**
	 * Read once when the class loads, so a changed property only applies to executors built after
	 * a restart. A non-numeric value makes class initialisation fail with a NumberFormatException.
	 */
	private static final int THREAD_COUNT = Integer.parseInt(System.getProperty("com.melnevo.svn.thread-count", "4"));

	private final ExecutorService executor;

	/**
	 * Registry containing all {@link SVNRepository} objects ever created by the thread local repository cache. Needed
	 * for cleanup in {@link #close()}.
	 */
	private final Set<SVNRepository> createdRepositories = new IdentityHashSet<>();

	/**
	 * Each pool thread gets its own repository per location, so tasks never contend on one SVNKit
	 * object's internal lock. Every created object goes into createdRepositories so close() can
	 * end its session.
	 */
	private final ThreadLocalCache<SvnRepositoryInformation, SVNRepository, SVNException> repositoryCache = new ThreadLocalCache<>(
			SvnRepositoryExecutor.class.getName(),
			information -> information.createRepository(createdRepositories),
			ECachingStrategy.UNLIMITED.getBackend(0));

	public SvnRepositoryExecutor() {
		if (THREAD_COUNT <= 1) {
			executor = WrappedExecutorServiceProducer.newSingleThreadPool();
		} else {
			executor = WrappedExecutorServiceProducer.newFixedThreadPool(THREAD_COUNT);
		}
	}

	/**
	 * Submits the task for execution on a thread local copy of the given repository. The future's pair holds either
	 * the task's result or the {@link SVNException} it threw.
	 */
	public <T> Future<Pair<T, SVNException>> submit(
			FunctionWithException<SVNRepository, T, SVNException> task,
			SVNRepository repository) {
		// Only the location and authentication manager are captured here. The submitted task then
		// runs against a per-thread copy rather than the caller's repository.
		SvnRepositoryInformation information = new SvnRepositoryInformation(repository);
		return executor.submit(() -> {
			try {
				SVNRepository localRepository = repositoryCache.obtain(information);
				return new Pair<>(task.apply(localRepository), null);
			} catch (SVNException e) {
				// The SVNException is returned inside the pair instead of thrown, so callers get
				// it back directly rather than wrapped in an ExecutionException.
				return new Pair<>(null, e);
			}
		});
	}

	@Override
	public void close() {
		// shutdown() does not wait for running tasks, so a task still in progress may find its
		// session closed by the loop below.
		executor.shutdown();
		for (SVNRepository repository : createdRepositories) {
			repository.closeSession();
		}
	}

	private static class SvnRepositoryInformation {

		private final String location;
		private final ISVNAuthenticationManager authenticationManager;

		public SvnRepositoryInformation(SVNRepository repository) {
			this.location = repository.getLocation().toDecodedString();
			this.authenticationManager = repository.getAuthenticationManager();
		}

		/**
		 * @param repositoryRegistry the collection in which to register the newly created {@link SVNRepository} object.
		 */
		public SVNRepository createRepository(Collection<SVNRepository> repositoryRegistry) throws SVNException {
			// Authentication is set after creation, so the copy uses the original repository's
			// credentials rather than any passed to createRepository.
			SVNRepository repository = SVNUtils.createRepository(location, null, null);
			repository.setAuthenticationManager(authenticationManager);
			repositoryRegistry.add(repository);
			return repository;
		}

		@Override
		public int hashCode() {
			// Equality and hashing use only the location. Two repositories with the same URL but
			// different authentication managers therefore share one cached copy per thread, built
			// with whichever manager came first.
			return location.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof SvnRepositoryInformation)) {
				return false;
			}

			return location.equals(((SvnRepositoryInformation) obj).location);
		}
	}

}
