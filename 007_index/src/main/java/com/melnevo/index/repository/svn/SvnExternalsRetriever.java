package com.melnevo.index.repository.svn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.wc.SVNExternal;
import org.tmatesoft.svn.core.io.SVNRepository;

/** Concurrent svn:external retrieval. Traverses the repository, recursively if requested. */
public class SvnExternalsRetriever extends SvnQueryTaskBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The externals info. */
	private final List<SvnExternalTarget> externals = Collections.synchronizedList(new ArrayList<>());

	/** Working copy root to limit URL mapping. */
	private final String workingCopyPath;

	/** Suffix to be stripped from every query path. */
	private final String pathSuffix;

	/**
	 * Pattern support for all external paths in the repository.
	 */
	private final IncludeExcludeAntPatternSupport externalsPatternSupport;

	/**
	 * Predicate to decide whether a path, that has been determined as included, and possibly its sub paths should be
	 * included in addition.
	 */
	protected final Predicate<String> canSubPathsBeIncluded;

	/** Constructor. */
	private SvnExternalsRetriever(String workingCopyPath, SVNRepository repository, String suffix, long revision,
								  SvnRepositoryExecutor repositoryExecutor, IncludeExcludeAntPatternSupport externalsPatternSupport, Predicate<String> canSubPathsBeIncluded) {
		super(repository, revision, repositoryExecutor);
		this.workingCopyPath = workingCopyPath;
		this.pathSuffix = suffix;
		this.externalsPatternSupport = externalsPatternSupport;
		this.canSubPathsBeIncluded = canSubPathsBeIncluded;
	}

	/**
	 * Returns the svn:external definitions for the given path suffix using remote query. This method may retrieve all
	 * definitions recursively.
	 *
	 * @param workingCopyPath               the working copy root path.
	 * @param repository                    the repository.
	 * @param suffix                        the path suffix within the repository in which to collect svn:externals.
	 * @param revision                      the revision.
	 * @param recursive                     true if definitions from sub-dirs should be included as well.
	 * @param repositoryExecutor            the repository executor.
	 * @param externalsPatternSupport       pattern support for external paths
	 * @param canSubPathsBeIncludedFunction function to determine which path can be included
	 */
	public static List<SvnExternalTarget> getExternalsRemote(String workingCopyPath, SVNRepository repository,
															 String suffix, long revision, boolean recursive, SvnRepositoryExecutor repositoryExecutor,
															 IncludeExcludeAntPatternSupport externalsPatternSupport, Predicate<String> canSubPathsBeIncludedFunction)
			throws SVNException {
		SvnExternalsRetriever retriever = new SvnExternalsRetriever(workingCopyPath, repository, suffix, revision,
				repositoryExecutor, externalsPatternSupport, canSubPathsBeIncludedFunction);

		// Without recursion only the base path's own property is read; its subdirectories are
		// never crawled, because the task stops once the depth is 0.
		int recursionDepth = Integer.MAX_VALUE;
		if (!recursive) {
			recursionDepth = 0;
		}
		retriever.crawlExternals(suffix, recursionDepth);

		// The tasks themselves add further tasks to the futures queue, so this waits for every
		// level of the crawl, not only the first task submitted.
		retriever.waitForTasks();

		// Externals are collected from several threads, so their order depends on task completion
		// and is not stable between runs.
		return retriever.externals;
	}

	/**
	 * Crawls all externals, starting at {@code basePath}. Crawling is done concurrently on separate threads.
	 */
	private void crawlExternals(String basePath, int recursionDepth) {
		// Slashes are trimmed so that joining a child name with "/" below never yields a doubled
		// separator.
		String trimmedBasePath = SvnExternalTarget.trimSlashes(basePath);
		futures.add(repositoryExecutor.submit(
				taskRepository -> crawlExternalsTask((SVNRepository) taskRepository, trimmedBasePath, recursionDepth),
				repository));
	}

	/** Collects the svn:external definitions for {@code basePath} and its subdirs. */
	private Void crawlExternalsTask(SVNRepository repository, String basePath, int recursionDepth)
			throws SVNException {
		List<SVNDirEntry> entries = new ArrayList<>();
		SVNProperties properties = new SVNProperties();
		try {
			// Depth 1 lists only the direct children; deeper levels are reached by separate tasks,
			// one per subdirectory.
			repository.getDir(basePath, revision, properties, 1, entries);
		} catch (SVNException e) {
			// may occur with technical failure at repository or if external refers to invalid path
			// or an external refers to a revision in which the path did not exist yet or already not anymore
			LOGGER.warn("Found non existing external: " + basePath + " in "
					+ repository.getLocation().toDecodedString() + " for revision " + revision);
			// A missing path is logged and skipped rather than failing the whole crawl, so one
			// broken external does not stop the others.
			return null;
		}

		// Externals are read before the depth and pattern checks, so a directory's own definitions
		// are kept even when its subdirectories are pruned.
		processExternals(properties.getStringValue("svn:externals"), basePath, repository);

		String workingCopyBasePath = convertToWorkingCopyPath(basePath);
		if (recursionDepth <= 0 || !externalsPatternSupport.canSubPathsBeIncluded(workingCopyBasePath)
				|| !canSubPathsBeIncluded.test(workingCopyBasePath)) {
			return null;
		}

		for (SVNDirEntry entry : entries) {
			String path = entry.getName();
			// An empty base path means the repository location itself; prefixing there would give
			// a leading slash.
			if (!StringUtils.isEmpty(basePath)) {
				path = basePath + "/" + path;
			}
			if (entry.getKind() != SVNNodeKind.DIR) {
				continue;
			}
			// Each subdirectory becomes its own task with one less depth; the integer maximum
			// never runs out in practice.
			crawlExternals(path, recursionDepth - 1);
		}
		return null;
	}

	/** Adds a svn:external if needed */
	private void processExternals(String externals, String basePath, SVNRepository repository)
			throws SVNException {
		String workingCopyBasePath = convertToWorkingCopyPath(basePath);
		if (workingCopyBasePath.isEmpty()) {
			// The repository-root base maps to an empty path, which is replaced by "." so the
			// include patterns have a path to match.
			workingCopyBasePath = ".";
		}
		if (StringUtils.isEmpty(externals) || !externalsPatternSupport.isIncluded(workingCopyBasePath)
				|| !canSubPathsBeIncluded.test(workingCopyBasePath)) {
			return;
		}
		SVNURL containingUrl = repository.getLocation().appendPath(basePath, false);
		try {
			parseExternals(containingUrl, externals, repository);
		} catch (SVNException e) {
			// A malformed property value only drops this directory's externals; the crawl
			// continues.
			LOGGER.warn("Ignoring invalid svn:externals properties at " + containingUrl.toDecodedString()
					+ " in revision " + revision + ".");
		}
	}

	/** Converts a SVN path to a working copy path. */
	private String convertToWorkingCopyPath(String serverPath) {
		// For example, with suffix "trunk", server path "trunk/lib" becomes "lib" and is then
		// placed under the working copy root.
		String uniformPath = StringUtils.stripPrefix(StringUtils.stripPrefix(serverPath, pathSuffix), "/");
		return UniformPathUtils.concatenate(workingCopyPath, uniformPath);
	}

	/** Parses the external definitions */
	private void parseExternals(SVNURL propertyContainingUrl, String value, SVNRepository repository)
			throws SVNException {
		// The first argument of parseExternals is passed as null and is not read.
		for (SVNExternal svnExternal : SVNExternal.parseExternals(null /* unused parameter */, value)) {
			// Each definition gets its own retry, so a failure that keeps happening skips only
			// that one external.
			SVNUtils.runWithRetry(() -> {
						parseExternal(svnExternal, propertyContainingUrl, repository);
					},
					failure -> LOGGER.warn("Had error while resolving external '" + svnExternal + "' in "
							+ propertyContainingUrl + " at revision " + revision
							+ ". Retrying to see if this is a temporary failure."),
					failure -> LOGGER.warn("Had error while resolving external '" + svnExternal + "' in "
							+ propertyContainingUrl + " at revision " + revision + ". Skipping external."));
		}
	}

	/** Parses one external definition */
	private void parseExternal(SVNExternal svnExternal, SVNURL propertyContainingUrl,
							   SVNRepository repository) throws SVNException {
		SVNURL resolvedUrl = svnExternal.resolveURL(repository.getLocation(), propertyContainingUrl);
		String localPath = UniformPathUtils
				.concatenate(propertyContainingUrl.toString(), svnExternal.getPath())
				.replace(repository.getLocation().appendPath(pathSuffix, false).toDecodedString(), "");

		String externalRootUrl = getRepositoryRootUrl(repository.getAuthenticationManager(), resolvedUrl);
		String repositorySuffix = resolvedUrl.toString().replace(externalRootUrl, "");

		long fixedRevision = svnExternal.getPegRevision().getNumber();
		if (fixedRevision < 0) {
			// unspecified revision (HEAD)
			fixedRevision = 0;
		}

		externals.add(new SvnExternalTarget(localPath, externalRootUrl, repositorySuffix, fixedRevision));
	}

	/** Determines the root URL via a newly created repository object. */
	private static String getRepositoryRootUrl(ISVNAuthenticationManager authManager, SVNURL repositoryUrl)
			throws SVNException {
		// A separate session is opened because the external may point into a different repository
		// than the one being crawled.
		SVNRepository repository = SVNUtils.createRepository(repositoryUrl, null, null);
		try {
			repository.setAuthenticationManager(authManager);
			return SVNUtils.determineRepositoryRoot(repository, true).toDecodedString();
		} finally {
			// The session is closed even when finding the root fails, so failed lookups do not
			// leave sessions open.
			repository.closeSession();
		}
	}
}
