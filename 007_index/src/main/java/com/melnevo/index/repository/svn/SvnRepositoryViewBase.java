package com.melnevo.index.repository.svn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.predicate.IPredicateWithException;
import org.solmerio.lib.commons.system.PerformanceMonitor;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNClientManager;

/**
 * Basic implementation of {@link ISvnRepositoryView} that implements
 * functionality that is common between branched and non-branched SVN
 * repositories.
 */
public abstract class SvnRepositoryViewBase implements ISvnRepositoryView {

	/** The Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Contains repositories based on the repository url (i.e.
	 * {@link SVNRepository#getLocation()}). The repositories use the
	 * authentication manager of the main repository.
	 */
	private final Map<String, SVNRepository> repositories = new HashMap<>();

	/**
	 * The main {@link SVNRepository} that is used to obtain information about
	 * the whole repository.
	 */
	protected final SVNRepository mainRepository;

	/** The including filter. @see PathFilter#isPathIncluded(String) */
	protected final IPredicateWithException<String, RepositoryException> isPathIncluded;

	/**
	 * The including filter for subpaths. @see
	 * PathFilter#canSubPathsBeIncluded(String)
	 */
	protected final Predicate<String> canSubPathsBeIncluded;

	/**
	 * Functionality that extracts the branch name from a path. This may return
	 * {@link Optional#empty()}, to denote that this path is below the mainline
	 * (i.e. trunk for branch enabled repositories, or to the non-branch mainline
	 * path).
	 */
	protected final Function<String, Optional<String>> branchNameExtractor;

	/** The index mapping repository paths and revisions to commit info. */
	protected final SvnLogCacheIndex logCacheIndex;

	/**
	 * The client manager is used to retrieve diffs between two revisions, which
	 * is something implemented well in the client manager, but not in the
	 * repository.
	 */
	protected final SVNClientManager clientManager;

	/** The thread pool. */
	protected final SvnRepositoryExecutor repositoryExecutor = new SvnRepositoryExecutor();

	/**
	 * Directory name, in which all branches are contained in the SVN repository
	 */
	protected final String branchesDirectory;

	/** Constructor. */
	protected SvnRepositoryViewBase(SVNRepository repository,
									IPredicateWithException<String, RepositoryException> isPathIncluded,
									Predicate<String> canSubPathsBeIncluded, Function<String, Optional<String>> branchNameExtractor,
									SvnLogCacheIndex logCacheIndex, String branchDirectoryName) {
		this.mainRepository = repository;
		this.isPathIncluded = isPathIncluded;
		this.canSubPathsBeIncluded = canSubPathsBeIncluded;
		this.branchNameExtractor = branchNameExtractor;
		this.logCacheIndex = logCacheIndex;
		this.branchesDirectory = branchDirectoryName;
		clientManager = SVNClientManager.newInstance(null, repository.getAuthenticationManager());
	}

	/**
	 * Gets the {@link SVNRepository} for the given url or generates a new one.
	 * This is propagated to {@link #repositories}.
	 *
	 * @throws RepositoryException if SVNKit can't create an SVNRepository object
	 */
	protected SVNRepository getOrCreateRepository(String repositoryRoot) throws RepositoryException {
		// The map is a plain HashMap and is not synchronized, so this method expects one caller
		// thread at a time. Repeated calls with the same root return the same object.
		SVNRepository result = repositories.get(repositoryRoot);
		if (result == null) {
			try {
				result = SVNUtils.createRepository(repositoryRoot, null, null);
			} catch (SVNException e) {
				throw new RepositoryException(e);
			}
			// New repositories reuse the main repository's authentication so that every URL
			// accessed through this view shares one set of credentials.
			result.setAuthenticationManager(mainRepository.getAuthenticationManager());
			repositories.put(repositoryRoot, result);
		}
		return result;
	}

	@Override
	public SVNClientManager getClientManager() {
		return clientManager;
	}

	@Override
	public List<byte[]> getContent(List<String> paths, String revision)
			throws RepositoryException {
		PerformanceMonitor monitor = PerformanceMonitor.create(false);
		LOGGER.debug("Starting getContent on " + paths.size() + " files in revision " + revision);
		try {
			List<Future<Pair<byte[], SVNException>>> futures = new ArrayList<>();

			// All tasks are submitted before any result is awaited, so content for several paths
			// is fetched in parallel across the executor threads.
			for (String path : paths) {
				BinaryContentAccessor contentAccessor = getBinaryContentAccessor(path, revision);
				futures.add(repositoryExecutor.submit(
						contentAccessor::getContentWithRetry,
						contentAccessor.executionRepository));
			}

			List<byte[]> result = new ArrayList<>();
			// Results are collected in submission order, so result.get(i) belongs to paths.get(i).
			// The first failed path aborts the call, and later futures are left unread.
			for (Future<Pair<byte[], SVNException>> future : futures) {
				// this get() needs to happen in a way that allows throwing an exception here
				Pair<byte[], SVNException> resultAndException = future.get();
				if (resultAndException.getSecond() != null) {
					throw resultAndException.getSecond();
				}
				result.add(resultAndException.getFirst());
			}
			LOGGER.debug("Finished getContent (" + monitor.stop() + "ms)");
			return result;
		} catch (SVNException | InterruptedException | ExecutionException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Returns the binary content accessor that should be used to get the
	 * content for the given path in the given revision.
	 */
	protected abstract BinaryContentAccessor getBinaryContentAccessor(String path, String revision)
			throws RepositoryException;

	/**
	 * Due to the fact that multiple repositories might be opened while parsing a single directory and that
	 * we don't close sessions, we need to explicitly close the repositories.
	 */
	@Override
	public void close() {
		// The executor is closed before the sessions of the per-URL repositories and the main
		// repository. The executor's own thread-local copies are closed inside
		// repositoryExecutor.close().
		clientManager.dispose();
		repositoryExecutor.close();
		for (SVNRepository repository : repositories.values()) {
			repository.closeSession();
		}
		mainRepository.closeSession();
	}

	/**
	 * Recursively crawls through the given directory and extracts all files
	 * that pass the given {@link PathFilter}. Turns
	 * {@link SVNDirEntry#getRelativePath()} into an absolute path with the
	 * repository.
	 * <p>
	 * This does not contains the base path itself.
	 */
	protected static Set<String> crawl(SVNRepository repository, String basePath, long revision,
									   SvnRepositoryExecutor repositoryExecutor,
									   IPredicateWithException<String, RepositoryException> isPathIncluded,
									   Predicate<String> canSubPathsBeIncluded) throws SVNException {
		// If no path below basePath can be included, the crawl is skipped without any server
		// request.
		if (!canSubPathsBeIncluded.test(basePath)) {
			return Collections.emptySet();
		}

		try {
			// first check whether the path actually exists. Some externals might lead to
			// paths that do not exist (because they point to an invalid repository path)
			repository.info(basePath, revision);
		} catch (SVNException e) {
			LOGGER.warn("Attempted to crawl non-existing directory " + basePath + " in " + repository.getLocation()
					.toDecodedString() + " at revision " + revision + ". Might be caused by invalid externals.");
			return Collections.emptySet();
		}

		SvnCrawlHelper crawlHelper = new SvnCrawlHelper(repository, revision, repositoryExecutor, isPathIncluded,
				canSubPathsBeIncluded);
		crawlHelper.crawl(basePath);

		// Waiting here guarantees that the returned paths set is complete once the asynchronous
		// subtasks have added their entries.
		crawlHelper.waitForTasks();

		return crawlHelper.paths;
	}

	@Override
	public long getFirstCommitTimestamp(String path) {
		try {
			SVNRepository repository = getOrCreateRepository(mainRepository.getLocation().appendPath(path, false).toDecodedString());
			// Looks up the log from revision 1 on, so the result is the oldest entry for this
			// path. It returns -1 when there is no entry, no date, or an error.
			Optional<SVNLogEntry> entry = SVNUtils.getFirstLogEntryByRevision(repository, 1);
			if (entry.isEmpty() || entry.get().getDate() == null) {
				return -1;
			}
			return entry.get().getDate().getTime();

		} catch (SVNException | RepositoryException e) {
			LOGGER.warn("Had exception during timestamp resolution of " + path + ": " + e.getMessage(), e);
			return -1;
		}
	}

	@Override
	public List<String> listDirectories(String path) throws RepositoryException {
		PerformanceMonitor monitor = PerformanceMonitor.create(false);
		LOGGER.debug("Starting listDirectories on " + path);

		List<SVNDirEntry> entries = new ArrayList<>();
		try {
			// Revision -1 means HEAD, so directories are listed as of the latest revision only.
			mainRepository.getDir(path, -1, null, SVNDirEntry.DIRENT_KIND, entries);
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}
		LOGGER.debug("Finished listDirectories (" + monitor.stop() + "ms)");

		return CollectionUtils.filterAndMap(entries, entry -> entry.getKind() == SVNNodeKind.DIR,
				SVNDirEntry::getName);
	}

	/**
	 * Allows easy content retrieval.
	 */
	protected class BinaryContentAccessor {

		private final SVNRepository executionRepository;

		private String resolvedPath;

		private long resolvedRevision;

		public BinaryContentAccessor(SVNRepository executionRepository, String resolvedPath, long resolvedRevision) {
			super();
			this.executionRepository = executionRepository;
			this.resolvedPath = resolvedPath;
			this.resolvedRevision = resolvedRevision;
		}

		/**
		 * Tries to retrieve the binary contents. If it fails, the call is retried
		 * via {@link SVNUtils#runWithRetry}.
		 */
		public final byte[] getContentWithRetry(SVNRepository repository) throws SVNException {
			// Collects the result through a list because the lambda cannot assign a local
			// variable. get(0) only succeeds if at least one attempt completed.
			List<byte[]> result = new ArrayList<>(1);
			SVNUtils.runWithRetry(
					() -> result.add(SVNUtils.getBinaryContent(resolvedPath, resolvedRevision, repository)),
					e -> LOGGER.warn("Failed to retrieve content of " + resolvedPath + " at revision " + resolvedRevision
							+ ". Retrying!", e),
					e -> {
						// Rethrowing the final failure ends the retries and passes the exception
						// to the executor, which wraps it in the pair.
						throw e;
					});
			return result.get(0);
		}
	}

}
