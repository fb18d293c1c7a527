package com.melnevo.index.repository.svn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.predicate.IPredicateWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Helper for crawling an SVN repository at a given revision. The helper
 * recursively updates a list of paths that were known to exist in a given
 * revision.
 */
/* package */class SvnCrawlHelper extends SvnQueryTaskBase {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Decides whether a file path is included. May throw an exception, e.g. in case the
	 * argument is outside the repository root.
	 */
	private final IPredicateWithException<String, RepositoryException> isPathIncluded;

	/**
	 * If returns true, the folder is crawled further and its files are passed to
	 * {@link #isPathIncluded}. Otherwise this path and all its subfolders are excluded.
	 */
	private final Predicate<String> canSubPathsBeIncluded;

	/**
	 * All paths that have been found. Synchronized for thread safety.
	 */
	final Set<String> paths = Collections.synchronizedSet(new HashSet<>());

	/** For all parameters see the fields. */
	public SvnCrawlHelper(SVNRepository repository, long revision, SvnRepositoryExecutor repositoryExecutor, IPredicateWithException<String, RepositoryException> isPathIncluded, Predicate<String> canSubPathsBeIncluded) {
		super(repository, revision, repositoryExecutor);
		this.isPathIncluded = isPathIncluded;
		this.canSubPathsBeIncluded = canSubPathsBeIncluded;
	}

	/**
	 * Starts asynchronous crawling with the given directory as one starting
	 * point.
	 * 
	 * @param basePath the directory to process, relative to the repository root
	 *                 with slash-separated components. The root directory may be
	 *                 indicated by a null or empty string.
	 */
	public void crawl(String basePath) {
		String trimmedBasePath = SvnExternalTarget.trimSlashes(basePath);
		// Each directory becomes its own task on the executor, so subdirectories are crawled in
		// parallel and results go into the synchronized set.
		futures.add(repositoryExecutor.submit(repository -> crawlTask(repository, trimmedBasePath), repository));
	}

	/**
	 * The task that visits one directory. All parameters are the same in
	 * {@link #crawl(String)} above.
	 */
	private Void crawlTask(SVNRepository repository, String basePath) throws SVNException {
		// Failures are retried by runWithRetry; the first callback logs each retried failure and
		// the second logs the final one.
		SVNUtils.runWithRetry(() -> crawlTaskInternal(repository, basePath),
				exception -> LOGGER.warn("Had error during crawl in " + basePath + " at revision " + revision + " in " +
						repository.getLocation().toDecodedString() + ": " + exception.getMessage() + ". " +
						"Performing retry!", exception),
				exception -> LOGGER.error("Had fatal error during crawl in " + basePath + " at revision " + revision + " in " +
						repository.getLocation().toDecodedString() + ": " + exception.getMessage(), exception));
		// The return value is only there so the lambda fits a callable that returns Void.
		return null;
	}

	/**
	 * The internal task that visits one directory. All parameters are the same in
	 * {@link #crawl(String)} above.
	 */
	private void crawlTaskInternal(SVNRepository repository, String basePath) throws SVNException {
		List<SVNDirEntry> children = new ArrayList<>();
		// Depth 1 lists only the direct children; deeper levels come from the recursive crawl
		// calls.
		repository.getDir(basePath, revision, null, 1, children);

		for (SVNDirEntry child : children) {
			String childPath = child.getName();
			// At the repository root the base path is empty, so the child name is used alone and
			// no leading slash is added.
			if (!StringUtils.isEmpty(basePath)) {
				childPath = basePath + "/" + childPath;
			}
			// A directory rejected by canSubPathsBeIncluded is skipped together with its whole
			// subtree; it falls through, because the else branch only handles files.
			if (child.getKind() == SVNNodeKind.DIR && canSubPathsBeIncluded.test(childPath)) {
				crawl(childPath);
			} else if (child.getKind() == SVNNodeKind.FILE) {
				crawlFileEntry(child, repository);
			}
		}
	}

	/** Adds the path of the given file entry if it is included. */
	private void crawlFileEntry(SVNDirEntry child, SVNRepository repository) throws SVNException {
		String childPath;
		// The file path is rebuilt from its URL rather than from basePath, so it can be made
		// relative to the repository root and not to where the crawl started.
		childPath = child.getURL().toDecodedString();
		// make the path relative to the repository location
		childPath = childPath.substring(SVNUtils.getSVNRepositoryLocation(repository).length());

		// strip leading path if we started the crawl from a path below the repository root
		String rootPath = SVNUtils.getSVNRepositoryLocation(repository);
		// Stripping the root URL plus "/" from the location leaves the sub-path the connection
		// points at, which is then removed from the child path.
		String rootPathPrefix = SVNUtils.determineRepositoryRoot(repository, false).toDecodedString() + "/";
		String location = StringUtils.stripPrefix(rootPath, rootPathPrefix);
		childPath = StringUtils.stripPrefix(childPath, location);

		try {
			// Only included files are collected; directories are never added to the set.
			if (isPathIncluded.test(childPath)) {
				paths.add(childPath);
			}
		} catch (RepositoryException exception) {
			// rethrow as SVNException because it can be handled by the executor
			throw new SVNException(SVNErrorMessage.UNKNOWN_ERROR_MESSAGE, exception);
		}
	}

}
