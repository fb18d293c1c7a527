package com.melnevo.index.repository.svn;

import com.melnevo.index.repository.ERepositoryChangeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.StringLengthComparator;
import org.solmerio.lib.commons.predicate.IPredicateWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Queue for Subversion log entries. If the queue does not contain any entries in the in-memory queue at the time of
 * polling, several log entries are requested from Subversion at once. They are then internally converted to
 * {@link SvnChangeEntry}s and inserted in a database table for repeated querying. Cached log entries are reused and
 * new ones are retrieved incrementally.
 */
public class SvnLogQueue {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Number of log entries we query at once. */
	private static final int LOG_QUERY_SIZE = 200;

	private static final Pattern FILE_NOT_FOUND_PATH_PATTERN = Pattern.compile("path '([^']*)'");

	/** Repository root which should be used in the root repository. */
	private final String repositoryRoot;

	/** Root repository */
	private final SVNRepository rootRepository;

	/** Files are considered to be located in a sub-repository if their path starts with this prefix. */
	private final String pathCutOffPrefix;

	/** List of external targets */
	private final List<SvnExternalTarget> externalTargets;

	/** All external working copy paths. Used to calculate the cleared external paths of a change entry. */
	private final List<String> allExternalWcPaths;

	/** Cache for Svn log entries. */
	private final SvnLogCacheIndex logCacheIndex;
	/** Indicates whether a path is included in the analysis or should be excluded (based on the filters). */
	private final IPredicateWithException<String, RepositoryException> isPathIncluded;
	private final Function<String, Optional<String>> branchNameExtractor;
	/** Indicates whether sub-paths of a working copy path might be included. Only used as optimization. */
	private final Predicate<String> canSubPathsBeIncluded;
	/** Path to the directory in which branches exist. */
	private final String branchesDirectory;

	/** Indicates whether there are no more log entries that we could potentially retrieve. */
	private boolean logExhausted = false;
	/** Last revision we retrieved from the repository. */
	private long lastRevision;
	/** Holds the Svn log entries internally. */
	private final Deque<SvnChangeEntry> entries = new LinkedList<>();
	/**
	 * Holds unprocessed log entries from Subversion. When the {@link #entries} queue is empty, we retrieve new log
	 * entries from Subversion. Such an unprocessed log entry is then removed from this queue, processed, converted to
	 * entries and finally moved to the filled {@link #entries} queue one at a time.
	 */
	private final Deque<SVNLogEntry> unprocessedEntries = new LinkedList<>();

	private final IncludeExcludeAntPatternSupport externalsPatternSupport;

	/** {@link SvnRepositoryExecutor} used to run SvnKit calls in parallel. */
	private final SvnRepositoryExecutor repositoryExecutor;

	/**
	 * Creates a new SVN log queue. Cached log entries after the specified timestamp are loaded immediately, further
	 * ones are retrieved from Subversion on demand.
	 */
	public SvnLogQueue(String repositoryRoot, SVNRepository rootRepository, List<SvnExternalTarget> externalTargets,
					   List<String> allExternalWcPaths, SvnLogCacheIndex logCacheIndex, long timestamp,
					   IncludeExcludeAntPatternSupport externalsPatternSupport,
					   SvnRepositoryExecutor repositoryExecutor,
					   IPredicateWithException<String, RepositoryException> isPathIncluded,
					   Predicate<String> canSubPathsBeIncluded, Function<String, Optional<String>> branchNameExtractor, String branchesDirectory)
			throws RepositoryException {
		this.repositoryRoot = repositoryRoot;
		this.rootRepository = rootRepository;
		this.pathCutOffPrefix = determinePathCutOffPrefix();
		this.externalTargets = externalTargets;
		this.allExternalWcPaths = allExternalWcPaths;
		this.logCacheIndex = logCacheIndex;
		this.lastRevision = loadCachedEntriesAndGetLastRevision(repositoryRoot, rootRepository, logCacheIndex,
				timestamp);
		this.externalsPatternSupport = externalsPatternSupport;
		this.repositoryExecutor = repositoryExecutor;
		this.isPathIncluded = isPathIncluded;
		this.canSubPathsBeIncluded = canSubPathsBeIncluded;
		this.branchNameExtractor = branchNameExtractor;
		this.branchesDirectory = branchesDirectory;
	}

	/** Returns the sub-path prefix for paths found in the log. */
	private String determinePathCutOffPrefix() throws RepositoryException {
		try {
			SVNURL realRepositoryRoot = rootRepository.getRepositoryRoot(false);
			if (realRepositoryRoot == null) {
				// The cached root may be unknown; passing true forces a server round trip to
				// obtain it.
				realRepositoryRoot = rootRepository.getRepositoryRoot(true);
			}
			String rootRepositoryLocation = rootRepository.getLocation().toDecodedString();
			String realRepositoryRootLocation = realRepositoryRoot.toDecodedString();
			if (realRepositoryRootLocation.equals(rootRepositoryLocation)) {
				// When the path of the root repository of the project equals the real repository root,
				// the repository already contains the path we analyze. No paths have to stripped away.
				return null;
			}
			return StringUtils.stripPrefix(rootRepositoryLocation, realRepositoryRootLocation);
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}
	}

	/** Loads cached log entries and returns the last revision we can start retrieving uncached entries from. */
	private long loadCachedEntriesAndGetLastRevision(String repositoryRoot, SVNRepository rootRepository,
			SvnLogCacheIndex logCacheIndex, long timestamp)
			throws RepositoryException {
		try {
			// A negative origin revision from the cache is clamped to 0, which is also taken below
			// to mean no mapping is stored yet.
			long lastKnownRevision = Math.max(0,
					logCacheIndex.getOriginRevisionForTimestamp(repositoryRoot, timestamp));
			entries.addAll(CollectionUtils
					.filter(logCacheIndex.getLogEntriesAfter(repositoryRoot, lastKnownRevision),
							entry -> entry.getTimestamp() > timestamp));
			if (!entries.isEmpty()) {
				// take last added revision if cached entries exist
				return entries.getLast().getRevision();
			}
			// if no cached entries exist, first reverse engineer timestamp to revision mapping
			long lastRevision = SVNUtils.getRevisionForTimestamp(rootRepository, timestamp);

			// The mapping is stored only when none existed, so an existing origin revision is
			// never overwritten.
			if (lastKnownRevision == 0) {
				logCacheIndex.insertTimestampToRevisionMapping(timestamp, lastRevision, repositoryRoot);
			}
			return lastRevision;
		} catch (StorageException | SVNException e) {
			throw new RepositoryException(e);
		}
	}

	/** Returns whether the queue is empty. */
	public boolean isEmpty() throws RepositoryException {
		ensureEntries();
		return entries.isEmpty();
	}

	/** Returns the first log entry without removing it. */
	public SvnChangeEntry peekEntry() throws RepositoryException {
		ensureEntries();
		return entries.peek();
	}

	/** Returns the first log entry and removes it from the queue. */
	public SvnChangeEntry pollEntry() throws RepositoryException {
		ensureEntries();
		return entries.poll();
	}

	private void ensureEntries() throws RepositoryException {
		// Entries are converted one at a time, so each poll converts and caches at most one log
		// entry and the in-memory queue rarely holds more than one fresh entry.
		if (!entries.isEmpty() || logExhausted) {
			return;
		}
		ensureUnprocessedEntries();
		if (!unprocessedEntries.isEmpty()) {
			SvnChangeEntry newEntry = convertLogEntryToChangeEntry(unprocessedEntries.poll());
			entries.add(newEntry);
			try {
				// Each converted entry is written to the cache immediately, so a later queue with
				// an earlier timestamp can reuse it instead of asking Subversion again.
				logCacheIndex.insertLogEntries(Collections.singletonList(newEntry));
			} catch (StorageException e) {
				throw new RepositoryException(e);
			}
		}
	}

	private void ensureUnprocessedEntries() throws RepositoryException {
		if (!unprocessedEntries.isEmpty()) {
			return;
		}

		long startRevision = lastRevision + 1;
		try {
			long latestRevision = rootRepository.getLatestRevision();
			while (startRevision <= latestRevision) {
				// The window spans LOG_QUERY_SIZE + 1 revisions, e.g. start 1 gives [1:201] when
				// the head is higher; the next window starts at 202, so no revision is skipped or
				// repeated.
				long endRevision = Math.min(startRevision + LOG_QUERY_SIZE, latestRevision);

				String[] allSubPaths = CollectionUtils.toArray(
						CollectionUtils.map(externalTargets, SvnExternalTarget::getRepositorySuffix), String.class);
				List<SVNLogEntry> svnEntries = new ArrayList<>();

				// The returned end may be lower than requested when a sub-path vanishes inside the
				// window; the next window then starts right after it, so later revisions are still
				// searched.
				endRevision = collectLogEntries(startRevision, endRevision, allSubPaths, svnEntries);
				if (!svnEntries.isEmpty()) {
					// We have a result. We are done.
					unprocessedEntries.addAll(svnEntries);
					lastRevision = unprocessedEntries.getLast().getRevision();
					return;
				}

				startRevision = endRevision + 1;
			}
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}

		// Reached only when every window up to the head was empty; from then on ensureEntries
		// returns at once and no further revisions are requested.
		logExhausted = true;
	}

	/**
	 * Collects the {@link SVNLogEntry}s for the given subpaths and reivions into the svnEntries list. This methods also
	 * takes care of possible
	 * errors like subpaths which are missing in a given range of revision.
	 *
	 * @return The end revision up to which log entries were searched. The search continues after this revision.
	 */
	private long collectLogEntries(long startRevision, long endRevision, String[] allSubPaths,
			List<SVNLogEntry> svnEntries) throws SVNException {
		try {
			svnEntries.addAll(CollectionUtils
					.filter(rootRepository.log(allSubPaths, null, startRevision, endRevision, true, false),
							SvnLogQueue::isCompleteEntry));
			return endRevision;
		} catch (SVNException e) {
			// On errors (e.g. missing subpaths), we retry with the existing subpaths and a possibly smaller upper bound
			return collectLogEntriesWithTimestampAdjustment(startRevision, endRevision, allSubPaths, svnEntries);
		}
	}

	private static boolean isCompleteEntry(SVNLogEntry entry) {
		return entry != null && entry.getAuthor() != null && entry.getDate() != null;
	}

	/**
	 * Collect log entries if the current startRevision to endRevision timespan has missing subpaths.
	 * <p>
	 * This is a very comlicated task since the the logging api of SvnKit is not very flexible. If a subpath is missing
	 * in a given timespan, a
	 * FILE_NOT_FOUND error is thrown. Since there is no way to know which subpaths actually exist in this timespan, we
	 * have to find out by our
	 * own.
	 * <p>
	 * In this method we do the following chain:
	 * <ol>
	 * <li>for every given subpath, determine the head revision
	 * <li>adjust the endRevision with the minimum of head revisions
	 * <li>search svn log entries for all subpaths which are not outdated (have a smaller head revision than the
	 * startRevision
	 * </ol>
	 *
	 * @return The end revision from which onwards we should continue searching for svn log entries.
	 */
	private long collectLogEntriesWithTimestampAdjustment(long startRevision, long endRevision, String[] allSubPaths,
			List<SVNLogEntry> svnEntries) throws AssertionError, SVNException {
		List<String> subPaths = new ArrayList<>();
		List<Future<Pair<Long, SVNException>>> headRevisionFutures = new ArrayList<>();

		// We instantly reset endRevision each time. If we did not, we might shift the upper revision too far already.
		// For example consider we have two subpaths a and b and the rage [1:10]. Here subpath a only exist in revision
		// [1:5] and subpath b only in revision [3:10].
		// When we first compute the head revision of a we get 5 and then update the end revision to [1:5]. When we do
		// the same for b we would get 3 and update the end revision
		// to [1:3] which would be wrong and we would never be able to detect any change in 4 at all.
		long queryEndRevision = endRevision;
		for (String subPath : allSubPaths) {
			headRevisionFutures.add(repositoryExecutor.submit(
					repo -> determineHeadRevision(subPath, startRevision, queryEndRevision, repo), rootRepository));
		}

		for (int i = 0; i < allSubPaths.length; i++) {
			Pair<Long, SVNException> headRevisionAndException;
			try {
				// Results are read in submission order, so index i matches allSubPaths[i].
				headRevisionAndException = headRevisionFutures.get(i).get();
			} catch (InterruptedException | ExecutionException e1) {
				// Both interruption and a failed task surface as an AssertionError, so callers
				// catching only SVNException or RepositoryException will not catch it.
				throw new AssertionError("Unexpected interruption: " + e1.getMessage(), e1);
			}

			if (headRevisionAndException.getSecond() != null) {
				// If we got an exception, we rethrow it
				throw headRevisionAndException.getSecond();
			}

			long headRevision = headRevisionAndException.getFirst();
			if (headRevision >= startRevision) {
				// Only paths that exist at the start revision are queried; the others are outdated.
				endRevision = Math.min(endRevision, headRevision);
				subPaths.add(allSubPaths[i]);
			}
		}

		// With no surviving sub-paths the list is empty; the log call then runs once without paths
		// and its result is accepted.
		retrieveAndFillSVNLogEntriesForSubPaths(startRevision, endRevision, svnEntries, subPaths);

		return endRevision;
	}

	/**
	 * Retrieves and fills all log entries for the given subpaths and revision timespan. If there are any missing
	 * subpaths in this timespan, we
	 * remove them from the subpaths list and continue.
	 *
	 * @throws SVNException If we cannot handle any of the given SVNExceptions
	 */
	private void retrieveAndFillSVNLogEntriesForSubPaths(long startRevision, long endRevision,
			List<SVNLogEntry> svnEntries, List<String> subPaths) throws SVNException {
		boolean wasExecutedWithEmptyPaths = false;
		// Each FS_NOT_FOUND removes one path and retries; the loop ends on success, on an
		// unhandled error, or after one attempt with an empty path list.
		while (!wasExecutedWithEmptyPaths) {
			try {
				// Very special case, when we don't have any subPaths left anymore
				if (subPaths.isEmpty()) {
					// Set before the call so a failure with no paths left cannot loop forever; a
					// second FS_NOT_FOUND then fails in removeUnknownSubPathIfPossible.
					wasExecutedWithEmptyPaths = true;
				}

				List<SVNLogEntry> result = CollectionUtils
						.filter(rootRepository.log(CollectionUtils.toArray(subPaths, String.class), null, startRevision,
								endRevision, true, false), SvnLogQueue::isCompleteEntry);
				svnEntries.addAll(result);
				return;
			} catch (SVNException e) {
				if (e.getErrorMessage().getErrorCode() == SVNErrorCode.FS_NOT_FOUND) {
					removeUnknownSubPathIfPossible(subPaths, e);
				} else {
					// We cannot handle this kind of exception
					throw e;
				}
			}
		}
	}

	private static void removeUnknownSubPathIfPossible(List<String> subPaths, SVNException e) throws SVNException {
		// The missing path is read from the message text "path '...'"; if the text has no such
		// part the error is rethrown rather than retried blindly.
		Matcher matcher = FILE_NOT_FOUND_PATH_PATTERN.matcher(e.getErrorMessage().getFullMessage());
		if (!matcher.find()) {
			LOGGER.error(
					"File not found at revision, but could not match the path in the error description. Bailing out!",
					e);
			throw e;
		}

		String path = matcher.group(1);
		String trimmedPath = SvnExternalTarget.trimSlashes(path);
		// The path must match a remaining entry after trimming slashes; otherwise removal would
		// make no progress and the loop would not end, so the error is rethrown.
		if (!subPaths.remove(trimmedPath)) {
			LOGGER.error("Could not find " + trimmedPath + " in subpaths: " + subPaths, e);
			throw e;
		}
		LOGGER.warn("File not found at revision, skipping!", e);
	}

	/** Determines the highest revision in a given timespan for a given path. */
	private static long determineHeadRevision(String path, long startRevision, long endRevision,
			SVNRepository repository) throws SVNException {
		if (repository.info(path, startRevision) == null) {
			// -1 lies below any start revision, so the caller treats a path missing at the start
			// as outdated.
			return -1;
		}
		long result = endRevision;
		// This performs a binary search to find the maximum
		while (result > startRevision) {
			if (repository.info(path, result) != null) {
				return result;
			}
			long delta = (result - startRevision) / 2;
			result -= Math.max(1, delta);
		}
		// The path was confirmed to exist at startRevision above.
		return startRevision;
	}

	private SvnChangeEntry convertLogEntryToChangeEntry(SVNLogEntry logEntry) throws RepositoryException {
		SvnChangeEntry changeEntry = new SvnChangeEntry(logEntry.getRevision(), repositoryRoot,
				logEntry.getDate().getTime(), logEntry.getAuthor(), StringUtils.emptyIfNull(logEntry.getMessage()));
		Map<?, ?> changedPaths = logEntry.getChangedPaths();
		try {
			// Longer paths are handled first, so children come before their parents.
			for (String changedPath : getSortedChangedPaths(changedPaths)) {

				attachPathToChangeSet(changeEntry, logEntry,
						adjustLogEntryPath((SVNLogEntryPath) changedPaths.get(changedPath)));
			}

			return changeEntry;
		} catch (SVNException | StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * While creating the repositories root, we had to compute the longest common prefix of all externals. Depending on
	 * whether the root was based
	 * on the commonPrefix or only a part of it, we have to strip this prefix from all known paths in the {@link
	 * SVNLogEntry}s.
	 */
	private SVNLogEntryPath adjustLogEntryPath(SVNLogEntryPath logEntryPath) {
		if (pathCutOffPrefix == null) {
			return logEntryPath;
		}

		String copyPath = null;
		if (logEntryPath.getCopyPath() != null) {
			copyPath = StringUtils.stripPrefix(logEntryPath.getCopyPath(), pathCutOffPrefix);
		}
		return new SVNLogEntryPath(StringUtils.stripPrefix(logEntryPath.getPath(), pathCutOffPrefix),
				logEntryPath.getType(), copyPath, logEntryPath.getCopyRevision(), logEntryPath.getKind());
	}

	/**
	 * The SVN log splits directory deletions and additions due to copies into multiple entries. The order in the log
	 * messages itself is not defined
	 * though so we cannot rely on its order. Instead, we sort the paths by their length which prevents some invalid
	 * history due to branch copies.
	 */
	private static List<String> getSortedChangedPaths(Map<?, ?> changedPaths) {
		List<String> stringPaths = CollectionUtils.map(changedPaths.keySet(), String::valueOf);
		// Reversed length order puts the deepest paths first; paths of equal length keep no
		// guaranteed order.
		return CollectionUtils.sort(stringPaths, new StringLengthComparator().reversed());
	}

	private void attachPathToChangeSet(SvnChangeEntry changeEntry, SVNLogEntry logEntry,
			SVNLogEntryPath logEntryPath) throws SVNException, StorageException, RepositoryException {
		long revision = logEntry.getRevision();
		char change = logEntryPath.getType();

		String serverPath = logEntryPath.getPath();
		// A deleted directory no longer exists at this revision, so its kind is checked one
		// revision earlier.
		if (change == SVNLogEntryPath.TYPE_DELETED && isDirectory(logEntryPath, revision - 1)) {
			// Directories whose sub-paths can never be included are skipped before any crawl or
			// externals lookup.
			if (!isServerSubPathIncluded(serverPath)) {
				return;
			}

			attachPathsFromDirectoryDelete(serverPath, logEntry, changeEntry);
			updateExternalsForDeletedDirectory(changeEntry, serverPath);
		} else if (change == SVNLogEntryPath.TYPE_ADDED && isDirectory(logEntryPath, revision)) {
			if (!isServerSubPathIncluded(serverPath)) {
				return;
			}

			if (logEntryPath.getCopyPath() != null) {
				attachPathsFromDirectoryAdd(logEntry, logEntryPath, changeEntry);
				updateExternalsForAddedDirectory(changeEntry, serverPath, revision);
			} else {
				// If an empty directory was added
				handleModifiedDirectory(changeEntry, serverPath, revision, true);
			}
		} else if (change == SVNLogEntryPath.TYPE_MODIFIED && isDirectory(logEntryPath, revision)) {
			if (!isServerSubPathIncluded(serverPath)) {
				return;
			}

			handleModifiedDirectory(changeEntry, serverPath, revision, false);
		} else if (change == SVNLogEntryPath.TYPE_REPLACED && isDirectory(logEntryPath, revision)) {
			if (!isServerSubPathIncluded(serverPath)) {
				return;
			}

			// First the old directory/file is deleted, then it is replaced by new one
			handleReplacedDirectory(changeEntry, serverPath, revision, logEntry, logEntryPath);
		} else {
			handleFile(changeEntry, revision, logEntryPath, rootRepository);
		}
	}

	private boolean isDirectory(SVNLogEntryPath logEntryPath, long revision) {
		return SVNUtils.isDirectory(logEntryPath, revision, rootRepository);
	}

	/** Handles a search paths which is replaced by another directory or file. */
	private void handleReplacedDirectory(SvnChangeEntry changeEntry, String serverPath, long revision,
			SVNLogEntry logEntry, SVNLogEntryPath logEntryPath)
			throws SVNException, StorageException, RepositoryException {

		// The old contents are crawled one revision earlier, before the replacement.
		Set<String> serverPaths = crawl(serverPath, revision - 1);
		addAllPaths(changeEntry, serverPaths, null, null, ERepositoryChangeType.DELETE, -1);
		updateExternalsForDeletedDirectory(changeEntry, serverPath);

		// Only a copied replacement brings new contents; without a copy source nothing is added
		// back.
		if (logEntryPath.getCopyPath() != null) {
			attachPathsFromDirectoryAdd(logEntry, logEntryPath, changeEntry);
			updateExternalsForAddedDirectory(changeEntry, serverPath, revision);
		}
	}

	/** Checks for externals that have been deleted and updates the {@link SvnChangeEntry}. */
	private void updateExternalsForDeletedDirectory(SvnChangeEntry changeEntry, String serverPath) {
		if (!handleExternals()) {
			return;
		}
		for (SvnExternalTarget target : externalTargets) {
			if (!target.containsServerPath(serverPath)) {
				continue;
			}
			String wcPath = target.resolveServerToWcPath(serverPath);
			for (String externalWcPath : allExternalWcPaths) {
				// An external is removed if the directory itself is an external or one of its sub-paths is.
				if (externalWcPath.startsWith(wcPath)) {
					changeEntry.addClearedExternalPath(externalWcPath);
				}
			}
		}
	}

	/** Handles all new or changed externals. */
	private void updateExternalsForAddedDirectory(SvnChangeEntry changeEntry, String serverPath, long revision)
			throws SVNException {
		if (!handleExternals()) {
			return;
		}
		for (SvnExternalTarget target : externalTargets) {
			if (!target.containsServerPath(serverPath)) {
				continue;
			}

			String wcPath = target.resolveServerToWcPath(serverPath);

			List<SvnExternalTarget> externals = SvnExternalsRetriever
					.getExternalsRemote(wcPath, rootRepository, serverPath, revision, true,
							repositoryExecutor, externalsPatternSupport, canSubPathsBeIncluded);
			for (SvnExternalTarget external : externals) {
				changeEntry.addAddedExternalTarget(external.copyWithPrefixedLocalPath(wcPath));
			}
		}
	}

	/** Checks whether a modified or added directory contains new or modified externals or is a root repo directory. */
	private void handleModifiedDirectory(SvnChangeEntry changeEntry, String serverPath, long revision, boolean isAdd)
			throws SVNException {
		String trimmedServerPath = SvnExternalTarget.trimSlashes(serverPath);
		// First check if directory is contained into root repository
		Optional<SvnExternalTarget> rootTarget = externalTargets.stream().filter(
						target -> target.getLocalPath().isEmpty() && target
								.containsServerPath(trimmedServerPath))
				.findFirst();
		rootTarget.ifPresent(
				target -> changeEntry.addRootRepoModifiedDirectory(target.resolveServerToWcPath(trimmedServerPath)));

		// Check for addes/changed externals
		if (handleExternals()) {
			handleExternalsForModifiedDirectory(changeEntry, trimmedServerPath, revision, isAdd);
		}
	}

	/** Checks for remote changes on the {@code serverPath} to detect new or changed externals. */
	private void handleExternalsForModifiedDirectory(SvnChangeEntry changeEntry, String serverPath, long revision,
			boolean isAdd) throws SVNException {
		for (SvnExternalTarget target : externalTargets) {
			if (!target.containsServerPath(serverPath)) {
				continue;
			}

			String modifiedWcPath = target.resolveServerToWcPath(serverPath);
			// prepare input differences for set operations
			Map<String, SvnExternalTarget> newExternals = getExternals(modifiedWcPath, serverPath, revision);
			Map<String, SvnExternalTarget> oldExternals = new HashMap<>();
			if (!isAdd) {
				// For an added directory no old externals exist, so everything found counts as
				// added.
				oldExternals = getExternals(modifiedWcPath, serverPath, revision - 1);
			}

			Set<String> deletedKeys = CollectionUtils.differenceSet(oldExternals.keySet(), newExternals.keySet());
			// Keys present in both revisions count as changed and are re-added, because their
			// definitions may differ.
			Set<String> addedOrChangedKeys = CollectionUtils.differenceSet(newExternals.keySet(), deletedKeys);

			for (String addedOrChanged : addedOrChangedKeys) {
				changeEntry.addAddedExternalTarget(
						newExternals.get(addedOrChanged).copyWithPrefixedLocalPath(modifiedWcPath));
			}

			updateClearedExternalPaths(changeEntry, modifiedWcPath, deletedKeys);
		}
	}

	/**
	 * Updates all the cleared external paths. If they are contained in a deleted path, then it and all sub-elements are
	 * counted as cleared.
	 */
	private void updateClearedExternalPaths(SvnChangeEntry changeEntry, String modifiedWorkingCopyPath,
			Set<String> deletedKeys) {
		for (String deleted : deletedKeys) {
			String workingCopyPath = UniformPathUtils.concatenate(modifiedWorkingCopyPath, deleted);
			// An external is removed if the directory itself is an external or one of its sub-paths is.
			for (String externalWorkingCopyPath : allExternalWcPaths) {
				if (externalWorkingCopyPath.startsWith(workingCopyPath)) {
					changeEntry.addClearedExternalPath(externalWorkingCopyPath);
				}
			}
		}
	}

	/** Returns the map of external targets (localWcPath → target) for a given path at a specific revision. */
	private Map<String, SvnExternalTarget> getExternals(String wcPath, String serverPath, long revision)
			throws SVNException {

		Set<String> seenLocalPaths = new HashSet<>();

		return SvnExternalsRetriever
				.getExternalsRemote(wcPath, rootRepository, serverPath, revision, false,
						repositoryExecutor, externalsPatternSupport, canSubPathsBeIncluded)
				.stream().filter(target -> {
					// The first external per local path wins; Collectors.toMap would otherwise
					// throw on duplicate keys.
					boolean result = seenLocalPaths.add(target.getLocalPath());
					if (!result) {
						LOGGER.warn("Had duplicate externals " + target.getLocalPath() + " for " + wcPath + "@"
								+ revision + ". Ignoring second one!");
					}
					return result;
				}).collect(Collectors.toMap(SvnExternalTarget::getLocalPath, Function.identity()));
	}

	/** Checks whether we have a non-null externalsPatternSupport. */
	private boolean handleExternals() {
		return externalsPatternSupport != null;
	}

	/** Adds all given paths a modified paths (paths themselves are provided relative to the repository root). */
	private void addAllPaths(SvnChangeEntry changeEntry, Set<String> serverPaths, String newPrefix, String originPrefix,
			ERepositoryChangeType changeType, long originRevision)
			throws StorageException, RepositoryException, SVNException {
		newPrefix = SvnExternalTarget.trimSlashes(newPrefix);
		originPrefix = SvnExternalTarget.trimSlashes(originPrefix);

		for (String serverPath : serverPaths) {
			String serverOrigin = null;
			// The origin is rebuilt only for paths below the new prefix. Example: new prefix
			// branches/x, origin trunk, path branches/x/a.txt gives origin trunk/a.txt.
			if (newPrefix != null && originPrefix != null && serverPath.startsWith(newPrefix)) {
				serverOrigin = UniformPathUtils.concatenate(originPrefix,
						SvnExternalTarget.trimSlashes(StringUtils.stripPrefix(serverPath, newPrefix)));
			}
			addEntry(changeEntry, changeType, serverPath, serverOrigin, originRevision);
		}
	}

	/** Handles a path which is associated with a single file (instead of a directory). */
	private void handleFile(SvnChangeEntry changeEntry, long revision, SVNLogEntryPath logEntryPath,
			SVNRepository repository) throws StorageException, RepositoryException, SVNException {
		String serverPath = logEntryPath.getPath();
		char change = logEntryPath.getType();

		if (change == SVNLogEntryPath.TYPE_DELETED && SVNUtils.isFile(logEntryPath, revision - 1, repository)) {
			addEntry(changeEntry, ERepositoryChangeType.DELETE, serverPath, null, -1);
		} else if (SVNUtils.isFile(logEntryPath, revision, repository)) {

			ERepositoryChangeType changeType = ERepositoryChangeType.EDIT;
			// && binds tighter than ||: any add counts as ADD, but a replace counts as ADD only if
			// no file existed there in the previous revision.
			if (change == SVNLogEntryPath.TYPE_ADDED || change == SVNLogEntryPath.TYPE_REPLACED &&
					!SVNUtils.fileExists(logEntryPath.getPath(), revision - 1, rootRepository)) {
				changeType = ERepositoryChangeType.ADD;
			}

			String serverOrigin = logEntryPath.getCopyPath();
			long originRevision = -1;
			if (serverOrigin != null) {
				originRevision = logEntryPath.getCopyRevision();
			}
			addEntry(changeEntry, changeType, serverPath, serverOrigin, originRevision);
		}
	}

	/** Adds a single modified path. */
	private void addEntry(SvnChangeEntry changeEntry, ERepositoryChangeType changeType, String serverPath,
			String serverOrigin, long originRevision) throws StorageException, RepositoryException, SVNException {
		serverPath = SvnExternalTarget.trimSlashes(serverPath);
		serverOrigin = SvnExternalTarget.trimSlashes(serverOrigin);
		// Set once the origin log cannot be found, so later targets in this loop do not repeat the
		// failed lookup.
		boolean originLogMissing = false;
		// find the one target that contains this path.
		for (SvnExternalTarget target : externalTargets) {
			if (!target.containsServerPath(serverPath)) {
				continue;
			}

			String localPath = target.resolveServerToWcPath(serverPath);
			// The branch name is recorded even when the path itself is excluded by the filters.
			branchNameExtractor.apply(localPath).ifPresent(changeEntry::addBranchName);
			if (!isPathIncluded.test(localPath)) {
				continue;
			}

			String localOrigin = null;
			CommitDescriptor originCommit = null;

			// if we have the origin in the same repo, copy relevant info
			if (serverOrigin != null && serverOrigin.startsWith(target.getRepositorySuffix()) && !originLogMissing) {
				SvnChangeEntry originLog = ensureLogInCacheIndex(repositoryRoot, originRevision);
				if (originLog != null && isPathIncluded.test(target.resolveServerToWcPath(serverOrigin))) {
					localOrigin = target.resolveServerToWcPath(serverOrigin);
					originCommit = CommitDescriptor.createUnbranchedDescriptor(originLog.getTimestamp());
				} else if (originLog == null) {
					originLogMissing = true;
				}
			}
			changeEntry.addChange(localPath, changeType, localOrigin, originCommit);
		}
	}

	/**
	 * Ensures that the cache index contains the change entry for the given origin revision. It does so by reading it
	 * from the repository, if the
	 * existing mapping is missing.
	 */
	private SvnChangeEntry ensureLogInCacheIndex(String repositoryRoot, long originRevision)
			throws StorageException, SVNException, RepositoryException {
		SvnChangeEntry originLog = logCacheIndex.getRepositoryLog(repositoryRoot, originRevision);
		if (originLog != null) {
			return originLog;
		}

		List<SVNLogEntry> logEntries = new ArrayList<>();
		// An empty path array queries the root repository for just that one revision.
		collectLogEntries(originRevision, originRevision, new String[0], logEntries);
		if (logEntries.isEmpty()) {
			LOGGER.warn("Could not find SVNLogEntry for revision {}", originRevision);
			return null;
		}

		originLog = convertLogEntryToChangeEntry(logEntries.get(0));
		// The fetched origin entry is cached so later copies from the same revision skip the
		// repository call.
		logCacheIndex.insertLogEntries(Collections.singletonList(originLog));
		return originLog;
	}

	/**
	 * Handles a deletion of a directory or removes the addition event that indicate a new branch by replacing the copy
	 * path with itself.
	 */
	private void attachPathsFromDirectoryDelete(String deletedServerPath, SVNLogEntry logEntry,
			SvnChangeEntry changeEntry) throws SVNException, StorageException, RepositoryException {

		// Deleting a whole branch directory records no file deletions.
		if (isBranchDeletion(deletedServerPath)) {
			return;
		}

		// The deleted paths are determined by crawling the directory at the previous revision.
		Set<String> serverPaths = crawl(deletedServerPath, logEntry.getRevision() - 1);
		addAllPaths(changeEntry, serverPaths, null, null, ERepositoryChangeType.DELETE, -1);
	}

	/**
	 * Checks whether a deleted path is a branch deletion (in the given path, there must exist a folder in {@code
	 * <branchesDirectory>/<branch-name>}.
	 *
	 * @param deletedServerPath Path deleted.
	 * @return Whether the path is a branch.
	 */
	private boolean isBranchDeletion(String deletedServerPath) {
		// Trim any leading "/" of the path.
		deletedServerPath = StringUtils.stripPrefix(deletedServerPath, "/");

		Optional<String> branchName = branchNameExtractor.apply(deletedServerPath);
		if (branchName.isEmpty()) {
			return false;
		}
		String branchDirectory = StringUtils.ensureEndsWith(branchesDirectory, "/") + branchName.get();
		// Only the branch directory itself counts, not a folder inside it. Example: with
		// branchesDirectory "branches", "branches/x" matches but "branches/x/src" does not.
		return deletedServerPath.equals(branchDirectory);
	}

	/** Handles the add event of a directory which orders the crawler to copy all files of its parent. */
	private void attachPathsFromDirectoryAdd(SVNLogEntry logEntry, SVNLogEntryPath logEntryPath,
			SvnChangeEntry changeEntry) throws SVNException, StorageException, RepositoryException {
		Set<String> serverPaths = crawl(logEntryPath.getPath(), logEntry.getRevision());
		addAllPaths(changeEntry, serverPaths, logEntryPath.getPath(), logEntryPath.getCopyPath(),
				ERepositoryChangeType.ADD, logEntryPath.getCopyRevision());
	}

	/**
	 * Runs the crawler on the rootRepository and only iterates
	 * on sub-repositories for which we have a valid mapping.
	 */
	private Set<String> crawl(String serverPath, long revision) throws SVNException {
		// Deliberately shadows the field: every sub-directory is crawled, and only the files are
		// filtered by isServerPathIncluded.
		Predicate<String> canSubPathsBeIncluded = x -> true;
		return SvnRepositoryViewBase.crawl(rootRepository, serverPath, revision,
				repositoryExecutor, this::isServerPathIncluded, canSubPathsBeIncluded);
	}

	/** Checks whether a given server side path belongs to one of the external targets. */
	private boolean isServerPathIncluded(String serverPath) throws RepositoryException {
		for (SvnExternalTarget target : externalTargets) {
			if (target.containsServerPath(serverPath)) {
				if (isPathIncluded.test(target.resolveServerToWcPath(serverPath))) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean isServerSubPathIncluded(String serverDirectoryPath) {
		String trimmedServerPath = SvnExternalTarget.trimSlashes(serverDirectoryPath);
		for (SvnExternalTarget target : externalTargets) {
			if (target.containsServerPath(trimmedServerPath)) {
				// The untrimmed path is resolved here while the trimmed one is used for the
				// containment check.
				if (canSubPathsBeIncluded.test(target.resolveServerToWcPath(serverDirectoryPath))) {
					return true;
				}
			}
		}
		return false;
	}
}
