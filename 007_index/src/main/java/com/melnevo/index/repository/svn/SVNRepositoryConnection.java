package com.melnevo.index.repository.svn;

import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.ICommitTree;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.index.repository.ERepositoryChangeType;
import com.melnevo.index.repository.RepositoryChangeInfo;
import com.melnevo.index.repository.RepositoryChangeSet;
import com.melnevo.index.repository.base.CommitTreeExpansionResult;
import com.melnevo.index.repository.base.RepositoryConnectionBase;
import com.melnevo.index.repository.base.RepositoryConnectorBaseParameterStep;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.function.Function;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.RegionSet;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNMergeRange;
import org.tmatesoft.svn.core.SVNMergeRangeList;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNDiffClient;
import org.tmatesoft.svn.core.wc.SVNRevision;

/** Extension of {@link RepositoryConnectionBase} for Subversion. */
public class SVNRepositoryConnection extends RepositoryConnectionBase {

	/** {@link Logger} instance. */
	private static final Logger LOGGER = LogManager.getLogger();

	private static final String SEPARATOR = "/";

	/**
	 * Maximum number of relevant log entries added to the commit tree in a single
	 * expansion step, to limit memory consumption.
	 */
	private static final int LOG_QUERY_SIZE = 2000;

	private final String branchesDirectory;

	private final ISvnRepositoryView repositoryView;

	private final SVNRepository repository;

	/** The point in time where we may start analyzing. */
	private final long startTimestamp;

	/** The point in time where we stop analyzing. */
	private final long endTimestamp;

	private final RegionSet ignoredRevisions;

	/**
	 * Static, so it is shared by every connection in the process: the warning is logged once until
	 * some connection finds a dated first commit and resets it.
	 */
	private static boolean noStartTimestampFoundWarningLogged = false;

	/**
	 * Creates a repository connection for Subversion.
	 *
	 * @param parameters    the parameters to use.
	 * @param branchesDirectory The directory that contains the branches.
	 * @param baseUrl The base SVN URL. This is the SVN path to the directory that contains trunk, branches,
	 *                 and possibly tags directories (if they are used/enabled).
	 * @param username      The username used during authentication to the SVN server.
	 * @param password      The password used during authentication to the SVN server.
	 * @param enableExternals If externals support should be enabled.
	 * @param externalsPatternSupport The support object to check for local and remote externals to exclude.
	 * @param logCacheIndex       The cache index to use to speed up the repository operations.
	 * @param ignoredRevisions A set of revisions to suppress.
	 * @throws RepositoryException if the repository initialization fails.
	 */
	public SVNRepositoryConnection(RepositoryConnectorBaseParameterStep parameters, String branchesDirectory, String baseUrl, String username, String password, boolean enableExternals, IncludeExcludeAntPatternSupport externalsPatternSupport, SvnLogCacheIndex logCacheIndex, RegionSet ignoredRevisions) throws RepositoryException {
		super(parameters);
		this.branchesDirectory = branchesDirectory;
		this.ignoredRevisions = ignoredRevisions;

		repository = createRepository(baseUrl, username, password);
		repositoryView = createRepositoryView(enableExternals, externalsPatternSupport, logCacheIndex);

		// The configured start is later raised to the first commit's date if that is later, so
		// startTimestamp never lies before the repository's first dated commit.
		long configuredStartTimestamp = getInstantForStartDateOrRevision(parameters.getStartDateOrRevision(), parameters.getMinimalStartTimestamp()).toEpochMilli();

		// The first log entry is read through a session opened on the repository root, which is
		// closed again below; the session on the base URL is kept for all other calls.
		SVNRepository correctedRepository = getRepositoryWithAccessibleRoot(repository, username, password);
		Optional<SVNLogEntry> firstLogEntry = SVNUtils.getFirstLogEntry(correctedRepository, configuredStartTimestamp);

		Date repositoryStartDate = firstLogEntry.orElseThrow(() -> new RepositoryException("No commits found in repository " + correctedRepository.getLocation().toString()))
				.getDate();

		if (repositoryStartDate == null) {
			if (!noStartTimestampFoundWarningLogged) {
				LOGGER.warn(String.format(
						"No timestamp found on first SVN commit (Revision %d) in repository. Using configured timestamp instead.",
						firstLogEntry.get().getRevision()));
				noStartTimestampFoundWarningLogged = true;
			}
			startTimestamp = configuredStartTimestamp;
		} else {
			startTimestamp = Math.max(configuredStartTimestamp,
					repositoryStartDate.getTime());
			noStartTimestampFoundWarningLogged = false;
		}

		correctedRepository.closeSession();
		endTimestamp = getInstantForEndDateOrRevision(parameters.getEndDateOrRevision()).toEpochMilli();
	}

	private static SVNRepository createRepository(String baseUrl, String username, String password) throws RepositoryException {
		try {
			return SVNUtils.createRepository(baseUrl, username, password);
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * If the URL we use is not the repository root, it might not be accessible if its parent directories don't
	 * give access. We can use the SVN API to find the actual root of the repository and create an accessible
	 * repository object for that.
	 */
	private static SVNRepository getRepositoryWithAccessibleRoot(SVNRepository repository, String username, String password) throws RepositoryException {
		try {
			SVNURL url = SVNUtils.determineRepositoryRoot(repository, true);
			return SVNUtils.createRepository(url, username, password);
		} catch (SVNException e) {
			throw new RepositoryException("Could not create repository with corrected root.", e);
		}
	}

	private ISvnRepositoryView createRepositoryView(boolean enableExternals, IncludeExcludeAntPatternSupport externalsPatternSupport, SvnLogCacheIndex logCacheIndex) throws RepositoryException {
		Function<String, Optional<String>> branchNameExtractor = path -> {
			try {
				return Optional.of(splitToBranchNameAndPath(path).getFirst());
			} catch (RepositoryException e) {
				return Optional.empty();
			}
		};

		if (enableExternals) {
			return new ExternalsSvnRepositoryView(repository, this::isPathIncluded, this::canSubPathsBeIncluded,
					branchNameExtractor, logCacheIndex, externalsPatternSupport, branchesDirectory);
		} else {
			return new PlainSvnRepositoryView(repository, this::isPathIncluded, this::canSubPathsBeIncluded,
					branchNameExtractor, logCacheIndex, branchesDirectory);
		}
	}

	@Override
	protected Optional<Long> convertRevisionToTimestamp(String revision) throws RepositoryException {
		return SVNUtils.convertRevisionToTimestamp(revision, repository);
	}

	@Override
	public CommitTreeExpansionResult expandCommitTreeNodes(ICommitTree commitTree)
			throws RepositoryException {
		Map<String, Long> latestContainedTimestampByBranch = buildLatestContainedTimestampByBranch(commitTree);
		Map<String, Long> latestTimestampInRepoByBranch = determineLatestTimestampByBranch(commitTree.getAllKnownBranchNames());

		OptionalLong nextScanTimestampOptional = determineNextScanTimestamp(latestContainedTimestampByBranch, latestTimestampInRepoByBranch);
		// New branches are only searched once every known branch is up to date, so catching up on
		// known branches comes first.
		if (nextScanTimestampOptional.isEmpty()) {
			// We are up to date on all known branches. Now search for new branches.
			nextScanTimestampOptional = scanForNewBranches(latestContainedTimestampByBranch.keySet());
		}

		if (nextScanTimestampOptional.isEmpty()) {
			return CommitTreeExpansionResult.builder().withFullyExpanded(true).withPerformedActualWork(false).build();
		}

		long nextScanTimestamp = nextScanTimestampOptional.getAsLong();

		int maxLogSize = LOG_QUERY_SIZE;
		// An empty tree is expanded by just two nodes at first, keeping the first step small.
		if (commitTree.isEmpty()) {
			// the CommitTree is still empty, let's not expand it much so we don't
			// eat all memory
			maxLogSize = 2;
		}

		return fillCommitTreeFromLog(commitTree, latestContainedTimestampByBranch, nextScanTimestamp, maxLogSize);
	}



	/**
	 * Checks if the repository contains new branches and returns the timestamp of their first commit, if any.
	 */
	private OptionalLong scanForNewBranches(Set<String> knownBranches) throws RepositoryException {
		if (!isBranchingEnabled()) {
			return OptionalLong.empty();
		}

		Set<String> branches = new HashSet<>(repositoryView.listDirectories(branchesDirectory));
		branches.add(getDefaultBranchName());
		branches.removeIf(name -> knownBranches.contains(name) || !isBranchNameIncludedOrDefaultBranch(name));

		if (branches.isEmpty()) {
			return OptionalLong.empty();
		}

		// Branches whose first commit timestamp is not positive are dropped; if none remain, the
		// result is empty.
		return branches.stream()
				.mapToLong(branchName -> repositoryView.getFirstCommitTimestamp(buildBranchAwarePath("", branchName)))
				.filter(timestamp -> timestamp > 0).min();
	}

	private Map<String, Long> buildLatestContainedTimestampByBranch(ICommitTree commitTree) throws RepositoryException {
		Map<String, Long> latestContainedTimestampByBranch = new HashMap<>();
		for (String branchName : commitTree.getAllKnownBranchNames()) {
			// Assumes every known branch has a latest contained revision; get() throws otherwise.
			long timestamp = repositoryView.getLogEntry(commitTree.getLatestContainedRevisionForBranch(branchName).get()).getTimestamp();
			latestContainedTimestampByBranch.put(branchName, timestamp);
		}
		return latestContainedTimestampByBranch;
	}

	/**
	 * Fills the given commit tree with new entries from the log starting at the
	 * given timestamp.
	 */
	private CommitTreeExpansionResult fillCommitTreeFromLog(ICommitTree commitTree,
			Map<String, Long> latestContainedTimestampByBranch, long nextScanTimestamp, int maxLogSize) throws RepositoryException {
		int relevantEntriesFound = 0;
		Set<ICommitTreeNode> addedNodes = new HashSet<>();

		// The limit counts nodes added, not log entries read. One entry can add several nodes, so
		// the count may exceed maxLogSize before the loop ends.
		while (relevantEntriesFound < maxLogSize) {
			List<SvnChangeEntry> logEntries = repositoryView.getNextLogEntries(
					nextScanTimestamp,
					startTimestamp,
					maxLogSize);

			// Only applies before any node exists, i.e. with no known branches and nothing added
			// in this call.
			if (logEntries.isEmpty() && isInitialAnalysis(latestContainedTimestampByBranch, relevantEntriesFound)) {
				// Nothing found from the scan timestamp on the initial analysis; fall back to the
				// first log entries of the repository.
				logEntries = getFirstLogEntries(maxLogSize);
			}

			if (logEntries.isEmpty()) {
				return CommitTreeExpansionResult.builder()
						.withFullyExpanded(true)
						.withPerformedActualWork(true)
						.build();
			}

			for (SvnChangeEntry logEntry : logEntries) {
				// Moves the scan position past every entry seen, including skipped ones, so the
				// next query never returns them again; e.g. an entry at 5000 moves it to at least
				// 5001.
				nextScanTimestamp = Math.max(nextScanTimestamp, logEntry.getTimestamp() + 1);

				// Entries after the end timestamp or in the ignored revision set advance the scan
				// but add no node. The cast to int assumes revision numbers fit in an int.
				if (logEntry.getTimestamp() > endTimestamp || ignoredRevisions.contains((int) logEntry.getRevision())) {
					continue;
				}

				Set<String> branchNames = CollectionUtils.unionSet(logEntry.getBranchNames(),
						CollectionUtils.mapWithException(logEntry.getPaths(),
								path -> splitToBranchNameAndPath(path).getFirst()));

				// On the very first entry of an initial analysis, the default branch gets a node
				// even if that entry did not touch it, so the tree starts with a default branch
				// node.
				if (isInInitialAnalysisAndShouldIncludeDefaultBranch(latestContainedTimestampByBranch, relevantEntriesFound, branchNames)) {
					relevantEntriesFound++;
					addedNodes.add(buildCommitTreeNode(commitTree, logEntry, getDefaultBranchName()));
				}

				for (String branchName : branchNames) {
					if (logEntryWasProcessed(logEntry, branchName, latestContainedTimestampByBranch)) {
						continue;
					}

					relevantEntriesFound++;
					addedNodes.add(buildCommitTreeNode(commitTree, logEntry, branchName));
				}
			}
		}

		return CommitTreeExpansionResult.builder()
				.withFullyExpanded(false)
				.withPerformedActualWork(true)
				.withAddedNodes(addedNodes)
				.build();
	}

	private boolean isInInitialAnalysisAndShouldIncludeDefaultBranch(Map<String, Long> latestContainedTimestampByBranch, int relevantEntriesFound, Set<String> branchNames) {
		return isInitialAnalysis(latestContainedTimestampByBranch, relevantEntriesFound)
				&& isBranchNameIncludedOrDefaultBranch(getDefaultBranchName())
				&& !branchNames.contains(getDefaultBranchName());
	}

	private static boolean isInitialAnalysis(Map<String, Long> latestContainedTimestampByBranch, int relevantEntriesFound) {
		return latestContainedTimestampByBranch.isEmpty() && relevantEntriesFound == 0;
	}

	private List<SvnChangeEntry> getFirstLogEntries(int maxLogSize) throws RepositoryException {
		try {
			Optional<SVNLogEntry> firstLogEntryByRevision = SVNUtils.getFirstLogEntry(repository,
					SVNUtils.updateStartRevisionIfTooLate(repository, startTimestamp)
			);
			if (firstLogEntryByRevision.isEmpty()) {
				return Collections.emptyList();
			}

			long timestamp = firstLogEntryByRevision.get().getDate().getTime();
			return repositoryView.getNextLogEntries(timestamp, timestamp, maxLogSize);
		} catch (SVNException e) {
			throw new RepositoryException("Failed to check if specified revision window contains path suffix and move it if not.", e);
		}
	}

	private ICommitTreeNode buildCommitTreeNode(ICommitTree commitTree, SvnChangeEntry logEntry, String branchName) throws RepositoryException {
		List<CommitTreeRevision> parentRevisions = new ArrayList<>(determineParentRevisions(logEntry, branchName, commitTree));
		addMergeParents(parentRevisions, logEntry, branchName, commitTree);

		CommitTreeRevision revision = new CommitTreeRevision(logEntry.getCompositeRevision(), branchName);
		logYoungerParents(revision, parentRevisions);

		return commitTree.addNode(revision, logEntry.getTimestamp(), parentRevisions, LOGGER::warn);
	}

	/**
	 * Logs an error for all parent revisions of the given child revision that are younger than their respective parent revision.
	 */
	private static void logYoungerParents(CommitTreeRevision revision, List<CommitTreeRevision> parentRevisions) {
		Pair<String, Long> childRev = splitRemoteAndRevision(revision);
		parentRevisions.stream()
				.filter(parentRev -> {
					// The filter re-splits the child revision, not parentRev, so rev always equals
					// childRev and the comparison is never true as written.
					Pair<String, Long> rev = splitRemoteAndRevision(revision);
					boolean remotesMatch = rev.getFirst().equals(childRev.getFirst());
					return remotesMatch && rev.getSecond() < childRev.getSecond();
				}).forEach(youngerParent -> LOGGER.error("Added younger parent {} for revision {} to commit tree.", youngerParent, revision));

	}

	private static Pair<String, Long> splitRemoteAndRevision(CommitTreeRevision commitTreeRevision) {
		String revision = commitTreeRevision.getRevision();
		if (revision.contains("@")) {
			String[] split = revision.split("@", 2);
			return new Pair<>(split[1], Long.parseLong(split[0]));
		}
		return new Pair<>("", Long.parseLong(revision));
	}

	private static boolean logEntryWasProcessed(SvnChangeEntry logEntry, String branchName, Map<String, Long> latestContainedTimestampByBranch) {
		Long timestamp = latestContainedTimestampByBranch.get(branchName);
		return timestamp != null && timestamp >= logEntry.getTimestamp();
	}

	/**
	 * Determines for each of the given branches the timestamp of the latest log entry in the repository, even if it was
	 * not matched by the code pattern.
	 *
	 * @param branchNames the branch names for which the timestamp is to be fetched.
	 */
	private Map<String, Long> determineLatestTimestampByBranch(Collection<String> branchNames) throws RepositoryException {
		List<String> allPaths = CollectionUtils.map(branchNames, branchName -> buildBranchAwarePath("", branchName));
		Map<String, Long> pathToLatestTimestamp = repositoryView.getHeadTimestamp(allPaths);

		Map<String, Long> latestTimestampByBranch = new HashMap<>();
		for (Map.Entry<String, Long> entry : pathToLatestTimestamp.entrySet()) {
			String branchName = splitToBranchNameAndPath(entry.getKey()).getFirst();
			latestTimestampByBranch.put(branchName, entry.getValue());
		}

		return latestTimestampByBranch;
	}

	/**
	 * Determines the next scan timestamp (i.e. the smallest next timestamp we still need to look for commit tree nodes).
	 * If the commit tree does not contain a single node yet, scanning starts at timestamp 1. Otherwise, for every branch
	 * whose repository head is more recent than its latest contained timestamp, scanning must continue right after the
	 * latest contained timestamp. If no branch needs scanning, the result is empty.
	 *
	 * @param latestContainedTimestampByBranch The contained timestamp, i.e. the latest timestamp of a change to the
	 *                                             repository that was matched by the pattern, for each branch.
	 * @param latestTimestampInRepoByBranch The timestamp for the repository head revision on a branch.
	 */
	private static OptionalLong determineNextScanTimestamp(Map<String, Long> latestContainedTimestampByBranch, Map<String, Long> latestTimestampInRepoByBranch) {
		if (latestContainedTimestampByBranch.isEmpty()) {
			return OptionalLong.of(1L);
		}

		List<Long> nextScanTimestamps = new ArrayList<>();
		for (Map.Entry<String, Long> entry : latestContainedTimestampByBranch.entrySet()) {
			long repoHeadTimestamp = latestTimestampInRepoByBranch.get(entry.getKey());

			// Skips a branch only if it holds everything up to the repository head. A head of -1
			// means the head could not be fetched; such a branch is skipped only once its
			// contained timestamp reaches the current time, and otherwise is scanned again.
			if (entry.getValue() >= repoHeadTimestamp && (repoHeadTimestamp != -1L || entry.getValue() >= System.currentTimeMillis())) {
				// The head timestamp being -1 indicates that a HEAD revision could not be fetched
				continue;
			}

			// Scanning resumes 1 ms after the latest contained change, e.g. contained 1000 gives
			// 1001, so that change is not picked up twice.
			nextScanTimestamps.add(entry.getValue() + 1);
		}

		return nextScanTimestamps.stream().mapToLong(x -> x).min();
	}

	/**
	 * Determines the parent revisions of the corresponding commit tree node for the given log entry. Note that this
	 * returned list may be empty (e.g. because the found parents are not contained in the commit tree).
	 */
	private List<CommitTreeRevision> determineParentRevisions(SvnChangeEntry logEntry,
															  String branchName, ICommitTree commitTree) throws RepositoryException {
		Set<String> originBranchNames = new HashSet<>();
		Set<CommitDescriptor> originCommits = new HashSet<>();
		boolean hadEntriesWithoutOrigin = false;
		if (isBranchingEnabled()) {
			for (RepositoryChangeInfo entry : logEntry.getAffectedPaths().extractSecondList()) {
				if (entry.getOriginPath() != null) {
					originCommits.add(entry.getOriginCommit());
					originBranchNames.add(splitToBranchNameAndPath(entry.getOriginPath().toString()).getFirst());
				} else {
					// Deletes do not need an origin, so they do not block treating the commit as a
					// branch copy.
					if (entry.getChangeType() != ERepositoryChangeType.DELETE) {
						hadEntriesWithoutOrigin = true;
					}
				}
			}

			addOriginBranchNamesFromModifiedDirectories(logEntry, originBranchNames);
		}

		// when mentioning another branch for origin, this usually implies a CommitTree parent
		if (isBranchingEnabled() && !hadEntriesWithoutOrigin && originBranchNames.size() == 1
				&& !originBranchNames.contains(branchName) && !originCommits.isEmpty()) {
			return resolveOriginRevision(CollectionUtils.getAny(originBranchNames),
					originCommits.stream().max(CommitDescriptor::compareTo).get(), commitTree);
		}

		Optional<String> latestContained = commitTree.getLatestContainedRevisionForBranch(branchName);
		if (latestContained.isPresent()) {
			return Collections.singletonList(new CommitTreeRevision(latestContained.get(), branchName));
		}

		// for unknown branches, check if origins help us finding a proper parent
		for (String originBranchName : originBranchNames) {
			latestContained = commitTree.getLatestContainedRevisionForBranch(originBranchName);
			if (latestContained.isPresent()) {
				return Collections.singletonList(new CommitTreeRevision(latestContained.get(), originBranchName));
			}
		}

		return Collections.emptyList();
	}

	/**
	 * Adds origin branch names based on the name of directories modified by the log entry.
	 *
	 * @param originBranchNames The list to add the origin branch names to.
	 */
	private void addOriginBranchNamesFromModifiedDirectories(SvnChangeEntry logEntry, Set<String> originBranchNames) {
		for (String directory : logEntry.getRootRepoModifiedDirectories()) {
			// We support either trunk, or a branch in the directory {@link #branchesDirectory}
			if ("trunk".equals(directory)) {
				originBranchNames.add("trunk");
			} else if (directory.startsWith(branchesDirectory + SEPARATOR)) {
				String branchNameFromDirectory = StringUtils.stripPrefix(directory,
						branchesDirectory + SEPARATOR);
				// If the branch name contains more than one directory, we cannot
				// determine the branch name.
				if (!branchNameFromDirectory.contains(SEPARATOR)) {
					originBranchNames.add(branchNameFromDirectory);
				}
			}
		}
	}

	private List<CommitTreeRevision> resolveOriginRevision(String originBranchName,
			CommitDescriptor originCommit, ICommitTree commitTree) {
		Optional<String> originRevision = Optional.empty();
		// Origins before the analysis start have no node in the tree, so no parent is resolved for
		// them.
		if (originCommit.getTimestamp() >= startTimestamp) {
			originRevision = commitTree.resolveLatestRevisionBefore(originBranchName,
					originCommit.getTimestamp());
		}
		return originRevision
				.map(s -> Collections.singletonList(new CommitTreeRevision(s, originBranchName)))
				.orElse(Collections.emptyList());
	}

	/**
	 * Adds parents according to merge info in the given log entry to the parent
	 * revision list.
	 */
	private void addMergeParents(List<CommitTreeRevision> parentRevisions,
						 SvnChangeEntry logEntry, String branchName, ICommitTree commitTree) throws RepositoryException {
		// Merge parents are only added to a node that already has a regular parent; root nodes
		// stay without merge parents.
		if (parentRevisions.isEmpty()) {
			return;
		}

		String workingCopyPath = SvnExternalTarget.trimSlashes(buildBranchAwarePath("", branchName));
		// Merge info is only read when the branch root directory itself was modified, as
		// svn:mergeinfo on that directory changes with a merge.
		if (isBranchingEnabled() && logEntry.getRootRepoModifiedDirectories().contains(workingCopyPath)) {
			SVNDiffClient diffClient = repositoryView.getClientManager().getDiffClient();

			try {
				// The selected path must be a working copy path, thus it will never end with a slash.
				SVNURL path = repository.getLocation().appendPath(workingCopyPath, false);
				Map<SVNURL, SVNMergeRangeList> mergeInfos = diffClient.doGetMergedMergeInfo(path,
						SVNRevision.create(logEntry.getRevision()));

				if (mergeInfos == null) {
					return;
				}

				Map<SVNURL, SVNMergeRangeList> oldMergeInfos = getOldMergeInfos(logEntry, diffClient, path);

				processMergeInfosAndUpdateParentRevisions(mergeInfos, oldMergeInfos, branchName, parentRevisions, commitTree, logEntry);

			} catch (SVNException e) {
				throw new RepositoryException(e);
			}
		} else if (!CollectionUtils.map(parentRevisions, CommitTreeRevision::getBranchName).contains(branchName)) {
			// The branch directory already existed one revision earlier although no parent is on
			// this branch, e.g. after a lateral move; the node is then parented only on the
			// branch's own latest node.
			if (SVNUtils.directoryExists(workingCopyPath, logEntry.getRevision() - 1, repository)) {
				Optional<String> latestContained = commitTree.getLatestContainedRevisionForBranch(branchName);
				if (latestContained.isEmpty()) {
					return;
				}

				CommitTreeRevision latestContainedRevision = new CommitTreeRevision(latestContained.get(),
                        branchName);

				// switching to a git-like model where we turn the laterally moved directory
				// into a new branch. Ensure that lateral moves have only one parent by removing
				// them when we are not referencing another branch
				parentRevisions.clear();
				parentRevisions.add(latestContainedRevision);
			}
		}
	}

	/**
	 * Process the current and old merge infos and update the parent revisions accordingly.
	 *
	 * @param mergeInfos              The current merge information.
	 * @param oldMergeInfos           The old merge information.
	 * @param branchName              The branch name to do merge with.
	 * @param parentRevisions         The list of parent revisions to update.
	 * @param commitTree              The commit tree.
	 * @param logEntry                The change entry from the SVN log.
	 */
	private void processMergeInfosAndUpdateParentRevisions(Map<SVNURL, SVNMergeRangeList> mergeInfos,
								Map<SVNURL, SVNMergeRangeList> oldMergeInfos, String branchName, List<CommitTreeRevision> parentRevisions,
								ICommitTree commitTree, SvnChangeEntry logEntry) throws RepositoryException {
		for (SVNURL url : mergeInfos.keySet()) {
			long currentMaxValue = getMaxRevision(mergeInfos.get(url));
			long oldMaxValue = getMaxRevision(oldMergeInfos.get(url));

			// Only sources whose highest merged revision grew in this commit count as newly
			// merged; e.g. old max 120 and new max 135 means revisions 121 to 135 were merged.
			if (currentMaxValue <= oldMaxValue) {
				continue;
			}

			Optional<String> mergeBranchName = computeMergeBranchName(url, logEntry, branchName);

			if (mergeBranchName.isEmpty() || branchName.equals(mergeBranchName.get())) {
				continue;
			}

			// Walks down from the newest newly merged revision and takes the first one that exists
			// as a node on the merge source branch, so at most one parent per source URL is added.
			for (long svnRevision = currentMaxValue; svnRevision > oldMaxValue; svnRevision--) {
				CommitTreeRevision commitTreeRevision = new CommitTreeRevision(repositoryView.resolveMainRepositoryRevision(svnRevision),
						mergeBranchName.get());

				if (commitTree.nodeExists(commitTreeRevision)) {
					parentRevisions.add(commitTreeRevision);
					break;
				}
			}
		}
	}

	private Optional<String> computeMergeBranchName(SVNURL url, SvnChangeEntry logEntry, String branchName) {
		String decodedLocation = repository.getLocation().toDecodedString();
		String decodedUrlWithPath = url.toDecodedString();
		String relativePath = StringUtils.stripPrefix(decodedUrlWithPath, decodedLocation + "/");
		LOGGER.trace("Stripping repository url prefix '{}' from path '{}' resulted in '{}'.",
				decodedLocation,
				decodedUrlWithPath,
				relativePath);

		try {
			// A trailing slash is appended because splitting needs a separator after the branch
			// name, e.g. "trunk" becomes "trunk/".
			return Optional.of(splitToBranchNameAndPath(relativePath + "/").getFirst());
		} catch (RepositoryException e) {
			// Exclude the URL from merge infos that are invalid paths.
			LOGGER.warn(
					"Encountered invalid merge path '" + url + "' in merge infos on branch "
							+ branchName
							+ " from log entry "
							+ logEntry,
					e);
			return Optional.empty();
		}
	}

	private static Map<SVNURL, SVNMergeRangeList> getOldMergeInfos(SvnChangeEntry logEntry, SVNDiffClient diffClient,
																   SVNURL path) {
		Map<SVNURL, SVNMergeRangeList> oldMergeInfos = null;
		try {
			oldMergeInfos = diffClient.doGetMergedMergeInfo(path,
					SVNRevision.create(logEntry.getRevision() - 1));
		} catch (SVNException e) {
			// Ignored; missing old merge infos are treated as empty.
		}

		// A missing or failing lookup of the earlier merge info counts as empty, so every merged
		// range then looks new.
		if (oldMergeInfos == null) {
			oldMergeInfos = new HashMap<>();
		}
		return oldMergeInfos;
	}

	private static long getMaxRevision(SVNMergeRangeList mergeRangeList) {
		if (mergeRangeList == null) {
			// No range list counts as revision 0, below any real revision.
			return 0;
		}
		return mergeRangeList.getRangesAsList().stream().mapToLong(SVNMergeRange::getEndRevision).max().orElse(0);
	}

	/**
	 * Sets the live branches of the commit tree to the default branch and, if
	 * branching is enabled, all included branches.
	 */
	@Override
	protected void updateLiveBranches(ICommitTree commitTree) throws RepositoryException {
		Set<String> allBranches = new HashSet<>();
		allBranches.add(getDefaultBranchName());

		if (isBranchingEnabled()) {
			try {
				// Include branches only if not excluded by our pattern
				allBranches.addAll(CollectionUtils.filter(determineBranchesOnEndRevisionOrHead(), this::isBranchNameIncluded));
			} catch (SVNException e) {
				throw new RepositoryException(e);
			}
		}

		commitTree.setLiveBranchNames(allBranches);
	}

	/**
	 * Determines the current branches in the {@link #endTimestamp} revision and falls back to the
	 * HEAD revision if not present anymore.
	 */
	private List<String> determineBranchesOnEndRevisionOrHead()
			throws SVNException, RepositoryException {
		List<String> branches = new ArrayList<>();

		// Trunk is listed unless the code pattern explicitly excludes it; branches below the
		// branches directory are filtered by the caller.
		if (!getCodePatternSupport().isExplicitlyExcluded("trunk")) {
			// Include trunk only if not excluded by our pattern
			branches.add("trunk");
		}

		long endRevision = SVNUtils.getEndRevision(repository, endTimestamp);

		try {
			SVNUtils.runWithRetry(() -> {
				List<SVNDirEntry> entries = new ArrayList<>();
				repository.getDir(branchesDirectory, endRevision, null, 1,
						entries);

				branches.addAll(CollectionUtils.filterAndMap(entries,
						entry -> entry.getKind() == SVNNodeKind.DIR,
						SVNDirEntry::getName));
			}, e -> LOGGER.warn("Failed to retrieve branches! Retrying.", e), e -> {
				throw e;
			});
		} catch (SVNException e) {
			// Checks whether the failure comes from the repository URL not existing at the end
			// revision before rethrowing.
			SVNUtils.verifyRepositoryUrlExistsAtRevision(repository, endRevision, e);
			throw new RepositoryException(e);
		}

		return branches;
	}

	@Override
	public String getLocationDescription() {
		return SVNUtils.getSVNRepositoryLocation(repository);
	}

	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision, CommitTreeRevision parentRevision) throws RepositoryException {
		SvnChangeEntry logEntry = repositoryView.getLogEntry(revision.getRevision());
		// A missing log entry is logged and null is returned instead of throwing.
		if (logEntry == null) {
			LOGGER.error("Could not find SvnChangeEntry for revision " + revision);
			return null;
		}
		RepositoryChangeSet changeSet = createChangeSet(revision, logEntry);

		PairList<String, RepositoryChangeInfo> affectedPaths = logEntry.getAffectedPaths();
		for (int i = 0; i < affectedPaths.size(); i++) {
			// filter paths from other branches
			Pair<String, String> branchNameAndPath = splitToBranchNameAndPath(affectedPaths.getFirst(i));

			// With branching enabled only paths of the revision's own branch go into the change
			// set, as one commit can touch several branches.
			if ((!isBranchingEnabled() || branchNameAndPath.getFirst().equals(revision.getBranchName()))) {
				String path = branchNameAndPath.getSecond();
				insertChangeInfo(path, affectedPaths.getSecond(i), changeSet);
			}
		}

		return changeSet;
	}

	@Override
	public boolean supportsSkipping() {
		return false;
	}

	private RepositoryChangeSet createChangeSet(CommitTreeRevision revision, SvnChangeEntry logEntry) {
		return new RepositoryChangeSet(revision.getRevision(), revision.getBranchName(),
				logEntry.getTimestamp(),
				logEntry.getAuthor(), logEntry.getMessage(), getCodePatternSupport(), startTimestamp);
	}

	private void insertChangeInfo(String path, RepositoryChangeInfo changeInfo, RepositoryChangeSet changeSet) throws RepositoryException {
		if (changeInfo.getOriginPath() == null) {
			changeSet.addChange(path, changeInfo.getChangeType());
		} else {
			Pair<String, String> originBranchNameAndPath = splitToBranchNameAndPath(changeInfo.getOriginPath().toString());
			String originPath = originBranchNameAndPath.getSecond();
			CommitDescriptor originCommit = new CommitDescriptor(originBranchNameAndPath.getFirst(),
					changeInfo.getOriginCommit().getTimestamp());
			changeSet.addChange(path, changeInfo.getChangeType(), originPath, originCommit);
		}
	}

	@Override
	public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
		Set<String> paths = repositoryView.crawl(buildBranchAwarePath("", revision.getBranchName()), revision.getRevision());
		return new HashSet<>(CollectionUtils.mapWithException(paths, path -> splitToBranchNameAndPath(path).getSecond()));
	}

	@Override
	public IStreamWithException<byte[], RepositoryException> getContent(List<String> paths,
																CommitTreeRevision revision) throws RepositoryException {
		List<String> branchAwarePaths = CollectionUtils.map(paths, path -> buildBranchAwarePath(path, revision.getBranchName()));
		LOGGER.debug("Retrieving content for paths:\n{}", () -> String.join("\n", branchAwarePaths));
		return IStreamWithException.wrap(repositoryView.getContent(branchAwarePaths, revision.getRevision()).stream(),
				RepositoryException.class);
	}

	/**
	 * Constructs the SVN path representation for the server.
	 *
	 * @param path The path without branch prefix.
	 * @param branchName The name of the branch for which the path is.
	 * @return A full path usable for server communication (i.e. starting after the repository base URL).
	 */
	private String buildBranchAwarePath(String path, String branchName) {
		if (!isBranchingEnabled()) {
			return path;
		}

		if ("trunk".equals(branchName)) {
			return "trunk" + SEPARATOR + path;
		}
		return branchesDirectory + SEPARATOR + branchName + SEPARATOR + path;
	}

	/**
	 * Splits the given path into branch name (first element) and the remaining path (second element).
	 *
	 * @param path A path as returned from the server, i.e. starting after the base repository URL.
	 */
	private Pair<String, String> splitToBranchNameAndPath(String path) throws RepositoryException {
		return splitToBranchNameAndPath(path, isBranchingEnabled(), getDefaultBranchName(), branchesDirectory);
	}

	/**
	 * Splits the given path into branch name (first element) and the remaining path (second element).
	 *
	 * @param path A path as returned from the server, i.e. starting after the base repository URL.
	 */
	@VisibleForTesting
	/* package */ static Pair<String, String> splitToBranchNameAndPath(String path, boolean branchingEnabled,
			String defaultBranchName, String branchesDirectory) throws RepositoryException {
		LOGGER.traceEntry(null, path, branchingEnabled, defaultBranchName, branchesDirectory);

		if (!branchingEnabled) {
			return LOGGER.traceExit(new Pair<>(defaultBranchName, path));
		}

		int index = path.indexOf(SEPARATOR);
		if (index < 0) {
			throw LOGGER.throwing(Level.TRACE,
					new RepositoryException("Invalid branching path (missing separator): " + path));
		}

		String trunkPrefix = "trunk" + SEPARATOR;
		if (path.startsWith(trunkPrefix)) {
			return LOGGER.traceExit(new Pair<>("trunk", path.substring(trunkPrefix.length())));
		}

		String branchesPrefix = branchesDirectory + SEPARATOR;
		if (!path.startsWith(branchesPrefix)) {
			throw LOGGER.throwing(Level.TRACE, new RepositoryException(
					String.format("Invalid branching path (must start with %2$s or %3$s): %1$s", path,
							"trunk", branchesDirectory)));
		}

		// The search starts one past the prefix, so a branch name is at least one character long;
		// for "branches/b1/src/A.java" the branch is "b1" and the path "src/A.java".
		int endOfBranchNameIndex = path.indexOf(SEPARATOR, branchesPrefix.length() + 1);
		if (endOfBranchNameIndex < 0) {
			// A path that ends right after the branch name, e.g. "branches/b1", yields that branch
			// with an empty path.
			return LOGGER.traceExit(new Pair<>(path.substring(branchesPrefix.length()), ""));
		}

		return LOGGER.traceExit(new Pair<>(path.substring(branchesPrefix.length(), endOfBranchNameIndex),
				path.substring(endOfBranchNameIndex + 1)));
	}

	/**
	 * A path is included if it matches the include/exclude patterns and it either belongs to {@link #branchesDirectory} for
	 * an included branch or to trunk.
	 *
	 * @param path The full path containing branch prefix.
	 */
	private boolean isPathIncluded(String path) throws RepositoryException {
		if (!isBranchingEnabled()) {
			return isIncluded(path);
		}

		if (isNotBranchRelevantPath(path)) {
			return false;
		}

		Pair<String, String> parts = splitToBranchNameAndPath(path);
		return isBranchNameIncludedOrDefaultBranch(parts.getFirst()) && isIncluded(parts.getSecond());
	}

	private boolean canSubPathsBeIncluded(String path) {
		if (!isBranchingEnabled()) {
			return getCodePatternSupport().canSubPathsBeIncluded(path);
		}

		// A path without a separator is a top-level entry, which may be trunk or the branches
		// directory, so it must be crawled.
		if (!path.contains(SEPARATOR)) {
			// we are on the initial directory somewhere; this path may contain branches/... or trunk or other
			// files / directories. We must always crawl it.
			return true;
		}

		if (isNotBranchRelevantPath(path)) {
			return false;
		}

		// path starts with any branches/
		try {
			Pair<String, String> parts = splitToBranchNameAndPath(path);
			return isBranchNameIncludedOrDefaultBranch(parts.getFirst())
					&& getCodePatternSupport().canSubPathsBeIncluded(parts.getSecond());
		} catch (RepositoryException e) {
			// obtained path cannot be split; this means that this path cannot be matched and thus we do not
			// crawl it (it may be files next to the trunk or branches directory)
			LOGGER.debug("Obtained invalid path which we do not crawl deeper: " + path, e);
			return false;
		}
	}

	/**
	 * Returns true if the given path is <i>not</i> relevant if branching is enabled.
	 */
	private boolean isNotBranchRelevantPath(String path) {
		return !path.startsWith("trunk" + SEPARATOR) && !path.startsWith(branchesDirectory + SEPARATOR);
	}

	@Override
	public void close() throws RepositoryException {
		try {
			repositoryView.close();
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
		repository.closeSession();
	}

	@Override
	public Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision revision,
			List<CommitTreeRevision> parentRevisions) throws RepositoryException {
		SvnChangeEntry logEntry = repositoryView.getLogEntry(revision.getRevision());
		return new Pair<>(logEntry.getAuthor(), logEntry.getMessage());
	}

	@Override
	public String getEmail(CommitTreeRevision revision, List<CommitTreeRevision> parentRevisions) {
		return null;
	}

	@Override
	public boolean shouldCacheContent() {
		return true;
	}

	@Override
	public String getRevisionIdentifier(CommitTreeRevision revision) {
		return SVNUtils.getSVNRepositoryLocation(repository) + revision.toString();
	}


	public Set<String> getMergedRevisions(ICommitTreeNode commitTreeNode) throws RepositoryException {
		// Only the numeric revision part of the composite revision is used for the log query.
		Long mergeRevision = SvnChangeEntry.parseCompositeRevision(commitTreeNode.getRevision().getRevision()).getFirst();
		Set<String> mergedRevisions = new HashSet<>();
		try {
			repository.log(null, mergeRevision,
					mergeRevision, false, false, 0,
					true, null, svnLogEntry -> {
						String newRevision = String.valueOf(svnLogEntry.getRevision());
						// The merge revision itself and the -1 marker the log may deliver are left
						// out, so the set holds only revisions merged by it.
						if (!newRevision.equals(mergeRevision.toString()) && !newRevision.equals("-1")) {
							mergedRevisions.add(newRevision);
						}
					});
		} catch (SVNException svnException) {
			throw new RepositoryException(svnException);
		}
		return mergedRevisions;
	}

	public String getLatestRevisionForDefaultBranch() throws SVNException, RepositoryException {
		List<SVNLogEntry> latest = SVNUtils
				.getLatestLogEntries(getBranchPath(), repository, 1);

		if (latest.isEmpty()) {
			return null;
		}
		return Long.toString(latest.get(0).getRevision());
	}

	/**
	 * Returns the SVN path for the branch to be analyzed. If the layout uses a pattern, this is the full URL of
	 * the trunk or branches folder relative to the root URL of the SVN repository. If the layout is incompatible with
	 * the patterns, this may be an empty String.
	 */
	private String getBranchPath() throws RepositoryException {
		String defaultBranchName = getDefaultBranchName();

		if (baseParameters.isBranchingEnabled()) {
			// either trunk/ or branches/[default branch]
			return SVNUtils.createBranchUri(repository.getLocation().toDecodedString(), branchesDirectory, defaultBranchName);
		} else {
			// check if trunk/ exists at that URL
			Set<String> firstLevelDirs = new HashSet<>(repositoryView.listDirectories(""));
			if ("trunk".equals(defaultBranchName)) {
				if (firstLevelDirs.contains("trunk")) {
					return SVNUtils.createBranchUri(repository.getLocation().toDecodedString(), branchesDirectory, defaultBranchName);
				} else {
					// The connection uses a pattern which is incompatible with the FS layout
					return "";
				}
			} else {
				if (firstLevelDirs.contains(branchesDirectory)) {
					Set<String> branches = new HashSet<>(repositoryView.listDirectories(branchesDirectory));
					if (branches.contains(defaultBranchName)) {
						// The given default branch is present here
						return SVNUtils.createBranchUri(repository.getLocation().toDecodedString(), branchesDirectory, defaultBranchName);
					} else {
						// The given default branch is not present
						return "";
					}
				} else {
					// The connection uses a pattern which is incompatible with the FS layout (or this is an empty/new repo)
					return "";
				}
			}
		}
	}
}
