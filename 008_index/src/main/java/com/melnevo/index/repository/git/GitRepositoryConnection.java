package com.melnevo.index.repository.git;

import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.ECommitTreeNodeState;
import com.melnevo.core.committree.IChangeRetrieverCommitTree;
import com.melnevo.core.committree.ICommitTree;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.core.utils.XXHashUtils;
import com.melnevo.index.repository.CommitInformation;
import com.melnevo.index.repository.RepositoryChangeSet;
import com.melnevo.index.repository.base.BranchPointerHistoryIndex;
import com.melnevo.index.repository.base.CommitTreeExpansionResult;
import com.melnevo.index.repository.base.RepositoryConnectionBase;
import com.melnevo.index.repository.base.RepositoryConnectorBaseParameterStep;
import com.melnevo.index.repository.committree.BranchRenamingCommitTreeFacade;
import com.melnevo.index.repository.committree.NopBranchRenameHandler;
import com.melnevo.index.repository.git.common.SystemPropertyUtils;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranch;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranchesIndex;
import com.melnevo.index.repository.git.debug_dump.dump.EGitRepositoryDumpState;
import com.melnevo.index.repository.git.debug_dump.dump.GitRepositoryDebugDumperFactory;
import com.melnevo.index.repository.git.debug_dump.dump.IGitRepositoryDebugDumper;
import com.melnevo.index.repository.git.debug_dump.replay.GitMainRepositoryMock;
import com.melnevo.index.repository.git.labeling.GitBranchPrioritizer;
import com.melnevo.index.repository.git.labeling.PathBuildingBranchLabeler;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.jpountz.xxhash.StreamingXXHash64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.core.cancel.RateLimitedAccessException;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.GitRefUtils;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.date.DurationUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.CommitTimeRevFilter;
import org.eclipse.jgit.transport.RefSpec;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Connects to a Git repository.
 */
public class GitRepositoryConnection extends RepositoryConnectionBase {

	protected GitRepositoryConnectorParameterStep gitParameters;

	/** {@link Logger} used to print out messages */
	private static final Logger LOGGER = LogManager.getLogger();

	/** JVM property determining the number of failed fetches after which a ref spec is no longer fetched. */
	private static final String FAILED_FETCH_LIMIT_PROPERTY_NAME = "com.melnevo.failed-fetch-limit";

	private static final int FAILED_FETCH_LIMIT_DEFAULT_VALUE = 5;

	@VisibleForTesting
	static final String MERGE_REQUEST_HEAD_REFS_PATTERN = "refs/remotes/merge-requests/*/head";

	protected Boolean keepResurrectedBranchHistory = (Boolean) MelnevoSystemProperties.GIT_KEEP_RESURRECTED_BRANCH_HISTORY.getValue();

	/**
	 * The maximum timespan between two commit tree expansions. After that duration passes, we always perform a commit
	 * tree expansion.
	 * <p>
	 * Even if no new commits were found, this ensures that the path building algorithm is still invoked e.g. if new
	 * branches were filtered or other configuration parameters changed that affect the path building result.
	 */
	private static final Duration MAXIMUM_TIME_BETWEEN_COMMIT_TREE_EXPANSIONS = DurationUtils.ONE_HOUR;

	/** The credentials provider to authenticate to the git server. */
	private final MelnevoGitCredentialsProvider credentials;

	private final Instant analysisStart;

	private final Instant analysisEnd;

	/**
	 * The <b>local</b> directory to which the git repository is cloned.
	 */
	private final Path cloneDirectory;

	/**
	 * The main git repository of this connection.
	 */
	protected final GitMainRepository repository;

	/**
	 * The revision that the last {@link #synchronizeIfNecessary} (invoked by most convenience methods) call
	 * synchronized to.
	 */
	private String lastSynchronizedRevision = null;

	/** Do not perform commit tree expansion requests before this time. */
	private @Nullable Instant requestedRetryAfter;

	private final GitBranchPrioritizer branchPrioritizer;
	private PathBuildingBranchLabeler branchLabeler;
	private final IGitRepositoryDebugDumper repoDumper;
	private final GitPreStartCommitsSupport preStartCommitsSupport;


	/** Whether SSH URLs of submodules are converted to https:// URLs. */
	protected boolean convertSubmoduleSshToHttpsUrl;

	/**
	 * @param connectorBaseParameterStep parameters specific to repositories.
	 * @param gitParameterStep           parameters specific to git repositories.
	 * @param gitCredentials             credentials to access the repository.
	 * @param cancelable                 already cancels this indexing run when manually aborting.
	 */
	public GitRepositoryConnection(
			RepositoryConnectorBaseParameterStep connectorBaseParameterStep,
			GitRepositoryConnectorParameterStep gitParameterStep,
			GitCredentials gitCredentials,
			ICancelable cancelable) throws RepositoryException {
		this(connectorBaseParameterStep, gitParameterStep, gitCredentials, cancelable, false, false);
	}

	/**
	 * @param connectorBaseParameterStep     parameters specific to repositories.
	 * @param gitParameterStep               parameters specific to git repositories.
	 * @param gitCredentials                 credentials to access the repository.
	 * @param cancelable                     already cancels this indexing run when manually aborting.
	 * @param convertSubmoduleSshToHttpsUrls flag for creating URLs in https:// format, see documentation of
	 *                                       {@link GitRepositoryConnection#convertSubmoduleSshToHttpsUrl}.
	 */
	public GitRepositoryConnection(
			RepositoryConnectorBaseParameterStep connectorBaseParameterStep,
			GitRepositoryConnectorParameterStep gitParameterStep,
			GitCredentials gitCredentials,
			ICancelable cancelable,
			boolean convertSubmoduleSshToHttpsUrls) throws RepositoryException {
		this(connectorBaseParameterStep, gitParameterStep, gitCredentials, cancelable, convertSubmoduleSshToHttpsUrls,
				false);
	}

	/**
	 * @param connectorBaseParameterStep     parameters specific to repositories.
	 * @param gitParameterStep               parameters specific to git repositories.
	 * @param gitCredentials                 credentials to access the repository.
	 * @param cancelable                     already cancels this indexing run when manually aborting.
	 * @param convertSubmoduleSshToHttpsUrls flag for creating URLs in https:// format, see documentation of
	 *                                       {@link GitRepositoryConnection#convertSubmoduleSshToHttpsUrl}.
	 * @param mockGitMainRepository          if the {@link GitMainRepository} should be mocked.
	 */
	public GitRepositoryConnection(
			RepositoryConnectorBaseParameterStep connectorBaseParameterStep,
			GitRepositoryConnectorParameterStep gitParameterStep,
			GitCredentials gitCredentials,
			ICancelable cancelable,
			boolean convertSubmoduleSshToHttpsUrls,
			boolean mockGitMainRepository) throws RepositoryException {
		super(connectorBaseParameterStep);
		this.repoDumper = GitRepositoryDebugDumperFactory.createDebugDumper(connectorBaseParameterStep,
				gitParameterStep);
		this.gitParameters = gitParameterStep;
		this.credentials = new MelnevoGitCredentialsProvider(gitCredentials.username(),
				gitCredentials.password(), gitCredentials.privateKeyOption());
		this.convertSubmoduleSshToHttpsUrl = convertSubmoduleSshToHttpsUrls;
		this.cloneDirectory = gitParameterStep.getRepositoryCloneDirectory();
		if (mockGitMainRepository) {
			this.repository = new GitMainRepositoryMock(this);
		} else {
			this.repository = new GitMainRepository(this, gitCredentials.repositoryPath(), cancelable);
		}
		this.branchPrioritizer = new GitBranchPrioritizer(connectorBaseParameterStep.getDefaultBranchName(),
				gitParameterStep.getImportantBranchPatterns());
		this.analysisStart = computeAnalysisStartInSecondPrecision(connectorBaseParameterStep);
		this.analysisEnd = getInstantForEndDateOrRevision(connectorBaseParameterStep.getEndDateOrRevision());
		this.preStartCommitsSupport = new GitPreStartCommitsSupport(this.gitParameters.getGitInfoIndex(),
				getDefaultBranchName());
	}

	private Instant computeAnalysisStartInSecondPrecision(
			RepositoryConnectorBaseParameterStep connectorBaseParameterStep) throws RepositoryException {
		Instant analysisStart = getInstantForStartDateOrRevision(
				connectorBaseParameterStep.getStartDateOrRevision(),
				connectorBaseParameterStep.getMinimalStartTimestamp());
		// Instants with a nonzero millisecond part are truncated to the whole second. For example,
		// epoch millis 1700000000123 has an offset of 123 and becomes 1700000000000. This keeps
		// the start aligned with commit times, which git stores in whole seconds, and with the
		// CommitTimeRevFilter used in loadRevCommitsAfterAnalysisStart.
		long millisOffset = analysisStart.toEpochMilli() % 1000;
		if (millisOffset == 0) {
			return analysisStart;
		}
		Instant analysisStartInSeconds = analysisStart.minusMillis(millisOffset);
		LOGGER.warn("Analysis start {} is in millisecond precision but will be rounded down to {}.", analysisStart,
				analysisStartInSeconds);
		return analysisStartInSeconds;
	}

	/** Returns the clone directory. */
	public Path getCloneDirectory() {
		return cloneDirectory;
	}

	/** Returns the credentials provider for this connection. */
	public MelnevoGitCredentialsProvider getCredentials() {
		return credentials;
	}

	/**
	 * Returns the {@link Repository} that will be read from for indexing.
	 */
	Repository getRepository() {
		return repository.getRepository();
	}

	/** Returns the {@link GitMainRepository} for this connection. */
	public GitMainRepository getMainRepository() {
		return repository;
	}

	/** Returns the instant of the analysis start. */
	public Instant getAnalysisStart() {
		return analysisStart;
	}

	protected Instant getAnalysisEnd() {
		return analysisEnd;
	}

	/** Returns the branch prioritizer to determine which branch name relationships should be preferred. */
	public GitBranchPrioritizer getBranchPrioritizer() {
		return branchPrioritizer;
	}

	@Override
	protected Optional<Long> convertRevisionToTimestamp(String revision) throws RepositoryException {
		synchronizeIfNecessary(revision);
		return repository.convertRevisionToTimestamp(revision);
	}

	@Override
	public String getLocationDescription() throws RepositoryException {
		return repository.getLocationDescription();
	}

	@Override
	public CommitTreeExpansionResult expandCommitTreeNodes(
			IChangeRetrieverCommitTree commitTree) throws RepositoryException, RescheduleRequestedException {
		LOGGER.traceEntry("Expanding commit nodes for {}.", commitTree);

		// Synchronization runs first so the ref hash and the commit graph reflect the freshly
		// fetched remote state. On rate limiting this throws before any index is touched.
		doSynchronizeAndRescheduleIfNecessary();

		try {
			// This must run before the skip check, because clearing the store drops the ref hash
			// and the expansion timestamp, which forces an expansion.
			clearGitInfoIndexIfDefaultBranchChanged();

			if (shouldSkipCommitTreeExpansion(commitTree)) {
				return LOGGER.traceExit("Skipped commit tree expansion for {}.",
						CommitTreeExpansionResult.builder()
								.withFullyExpanded(true)
								.withPerformedActualWork(false)
								.build());
			}

			// With an empty tree, the stored initial root revision of the default branch is reset
			// so that labeling starts from scratch.
			if (commitTree.getAllNodes().isEmpty()) {
				gitParameters.getGitInfoIndex().resetInitialDefaultBranchRootRevision();
			}

			// The order is fixed. The graph is labeled on the unfiltered graph, then excluded
			// branches and commits after the analysis end are removed. The consistency check
			// against the tree then runs, and may throw a rollback before any node is inserted.
			// Submodules are synchronized only after insertion succeeds.
			Map<String, CommitGraphNode> nodesByName = runPathBuildingAlgorithmAndPersistResults(commitTree);
			onPreFilterGitTree(nodesByName);
			filterExcludedBranches(nodesByName);
			filterNodesAfterAnalysisEnd(nodesByName);
			onPostFilterGitTree(nodesByName);

			Set<ICommitTreeNode> addedNodes = insertNewNodesIntoCommitTree(commitTree, nodesByName,
					getExistingCommitsOrRaiseRollbackException(commitTree, nodesByName));
			synchronizeSubModules(nodesByName);

			updateBranchPointerIndexFromGitRepository(nodesByName);

			// The timestamp is stored only after a successful expansion, so a failed run is
			// retried without waiting for the hour to pass.
			storeLastExpansionTimestamp();
			performDebugDumpIfRequested();

			return LOGGER.traceExit("Expanded commit tree {}.",
					CommitTreeExpansionResult.builder()
							.withFullyExpanded(true)
							.withPerformedActualWork(true)
							.withAddedNodes(addedNodes)
							.build());
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	private void performDebugDumpIfRequested() throws StorageException {
		GitRepositoryInfoIndex gitInfoIndex = gitParameters.getGitInfoIndex();
		if (gitInfoIndex.isDebugDumpRequested()) {
			LOGGER.info("Performing a full git debug dump due to user request");
			repoDumper.performDump();
			// The request flag is cleared only after the dump succeeds, so a failed dump is tried
			// again on the next expansion.
			gitInfoIndex.setDebugDumpRequested(false);
		}
	}

	/**
	 * Filters away all nodes on excluded branches, also rewiring the links between parents and children so that no
	 * deleted nodes are referenced.
	 *
	 * @param nodesByName a map of {@link CommitGraphNode}s that may get modified as nodes are removed
	 */
	protected void filterExcludedBranches(Map<String, CommitGraphNode> nodesByName) throws StorageException {
		int totalNodesBefore = nodesByName.size();
		LOGGER.trace("Filter {} node(s) to only contain commits on not excluded branches.", totalNodesBefore);

		// Nodes are deleted in topological order, and deleteNode rewires parent and child links.
		// This way later deletions see a consistent graph. topSort yields a separate list, so
		// removing entries from nodesByName during forEach does not disturb the iteration.
		CommitGraphNode.topSort(nodesByName.values()).stream()
				.filter(node -> !isBranchNameIncludedOrDefaultBranch(node.getBranchName()))
				.forEach(node -> {
					LOGGER.trace("Deleting node on excluded branch: {}", node);
					deleteNode(nodesByName, node);
				});
		LOGGER.trace("Filtered out {} nodes on excluded branches.", () -> totalNodesBefore - nodesByName.size());
	}

	/** Removes all nodes that are after the analysis end timestamp, walking down from the head nodes. */
	private void filterNodesAfterAnalysisEnd(Map<String, CommitGraphNode> nodesByName) {
		int totalNodesBefore = nodesByName.size();
		LOGGER.trace("Filter {} node(s) to only contain commits before the analysis end at {}.", nodesByName::size,
				this::getAnalysisEnd);

		Set<CommitGraphNode> visitedNodes = new HashSet<>();
		ArrayDeque<CommitGraphNode> queuedNodes = new ArrayDeque<>();
		nodesByName.values().stream().filter(CommitGraphNode::isHead).forEach(queuedNodes::add);

		long analysisEndTimestamp = analysisEnd.toEpochMilli();
		while (!queuedNodes.isEmpty()) {
			CommitGraphNode node = queuedNodes.pop();
			boolean isNew = visitedNodes.add(node);
			// Traversal continues only through nodes that are deleted. It stops at the first
			// ancestor at or before the end, so older commits below a newer one are kept. A node
			// reached twice is handled once because of visitedNodes.
			if (isNew && node.getCommitTimestamp() > analysisEndTimestamp) {
				queuedNodes.addAll(node.getParents());
				deleteNode(nodesByName, node);
			}
		}
		LOGGER.trace("Filtered out {} nodes after the analysis end.", () -> totalNodesBefore - nodesByName.size());
	}

	private void synchronizeSubModules(Map<String, CommitGraphNode> nodesByName) throws RepositoryException {
		if (gitParameters.isIncludeSubModules()) {
			repository.initAndSynchronizeSubModules(nodesByName.keySet(), gitParameters.getSubModuleRecursionDepth());
		}
	}

	/**
	 * Checks if the default branch name of the git repository changed since the last expansion. If it did, we wipe all
	 * data from the git info index.
	 */
	private void clearGitInfoIndexIfDefaultBranchChanged() throws StorageException {
		LOGGER.traceEntry();

		Optional<String> previousDefaultBranchName = gitParameters.getGitInfoIndex().getPreviousDefaultBranchName();
		if (previousDefaultBranchName.isPresent()) {
			if (previousDefaultBranchName.get().equals(getDefaultBranchName())) {
				LOGGER.traceExit("Nothing changed");
				return;
			}
			LOGGER.trace("Clearing git info index");
			gitParameters.getGitInfoIndex().clearStore();
		}

		LOGGER.trace("Previous default branch name: {}", getDefaultBranchName());
		gitParameters.getGitInfoIndex().setPreviousDefaultBranchName(getDefaultBranchName());
		LOGGER.traceExit();
	}

	/**
	 * @return true if the locally stored hash of all repository refs matches the hash of the currently checked out git
	 * repository. In this case nothing has changed, and we can skip the commit tree expansion.
	 */
	private boolean shouldSkipCommitTreeExpansion(ICommitTree commitTree)
			throws StorageException, RepositoryException {
		LOGGER.traceEntry();
		// Without a git info index there is nowhere to store the last expansion time or the ref
		// hash, so an expansion always runs.
		if (gitParameters.getGitInfoIndex() == null) {
			return LOGGER.traceExit(false);
		}

		boolean shouldExpandBasedOnTimePassed = shouldExpandBasedOnPassedTimeSinceLastExpansion();
		if (shouldExpandBasedOnTimePassed) {
			return LOGGER.traceExit(false);
		}

		if (gitParameters.getGitInfoIndex().isDebugDumpRequested()) {
			return LOGGER.traceExit(false);
		}

		// for safety, re-expand if the commit tree is empty
		return LOGGER.traceExit((!commitTree.getAllNodes().isEmpty() &&
				gitParameters.getCrossRepositoryMergeRequestSourceBranchesIndex().computeWithLock(
						lockedIndexAccess -> hasAllCrossRepositoryBranches(commitTree, lockedIndexAccess) &&
								areRepositoryRefsStillTheSame(getRelevantCrossRepoRefs(lockedIndexAccess)))));
	}

	private boolean hasAllCrossRepositoryBranches(ICommitTree commitTree,
												  CrossRepositoryMergeRequestSourceBranchesIndex.LockedIndexAccess lockedIndexAccess)
			throws StorageException {
		Set<String> missingCrossRepositoryBranches = CollectionUtils.differenceSet(
				CollectionUtils.map(lockedIndexAccess.readAllBranches(),
						CrossRepositoryMergeRequestSourceBranch::localBranchName),
				commitTree.getLiveBranchNames());
		if (!missingCrossRepositoryBranches.isEmpty()) {
			LOGGER.info("Scheduling commit tree expansion due to missing cross-repository branches {}.",
					missingCrossRepositoryBranches);
		}
		return missingCrossRepositoryBranches.isEmpty();
	}

	private boolean areRepositoryRefsStillTheSame(
			PairList<CrossRepositoryMergeRequestSourceBranch, Ref> relevantCrossRepoRefs) throws RepositoryException {
		try {
			List<Ref> allRefs = repository.getRepository().getRefDatabase().getRefs();

			StreamingXXHash64 refHash = XXHashUtils.streamingHash64();
			for (Ref ref : allRefs) {
				// Excluded refs are left out of the hash, so changes to branches that are not
				// analyzed never trigger an expansion.
				if (isExcluded(ref, relevantCrossRepoRefs.getSecondList())) {
					continue;
				}

				XXHashUtils.updateHash(refHash, ref.getName());
				XXHashUtils.updateHash(refHash, ref.getObjectId().getName());
			}
			byte[] newRefHash = ByteArrayUtils.longToByteArray(refHash.getValue());
			byte[] previousRefHash = gitParameters.getGitInfoIndex().getRefsHash();
			// A missing stored hash (first run or cleared index) always counts as changed. On any
			// mismatch the new hash is stored before returning false. As a result, a call with the
			// same refs afterwards would return true even if that expansion later fails.
			if (previousRefHash != null && Arrays.equals(newRefHash, previousRefHash)) {
				return true;
			}

			gitParameters.getGitInfoIndex().setRefsHash(newRefHash);
			return false;
		} catch (IOException | StorageException e) {
			throw new RepositoryException("Problem comparing previous ref md5 against current ref md5.", e);
		}
	}

	public Map<String, CommitGraphNode> runPathBuildingAlgorithmAndPersistResults(
			IChangeRetrieverCommitTree commitTree) throws StorageException, RepositoryException {
		LOGGER.traceEntry("Expanding commit tree {}.", commitTree::getCommitTreeDump);
		RawCommitGraph rawCommitGraph =
				gitParameters.getCrossRepositoryMergeRequestSourceBranchesIndex().computeWithLock(
						lockedIndexAccess -> {
							return buildCommitGraph(commitTree.getAllNodes(), lockedIndexAccess);
						}
				);
		onCommitGraphCreated(rawCommitGraph);
		Map<String, CommitGraphNode> nodesByName = rawCommitGraph.nodesByName();

		Map<String, String> branchNamesByCommitName = gitParameters.getGitInfoIndex().getBranchNamesByCommitName();
		setBranchNameRecommendations(nodesByName, branchNamesByCommitName);

		// For an empty tree, stored labels are still applied to nodes as recommendations (above).
		// They are not treated as fixed, so the labeler may relabel every commit.
		if (commitTree.isEmpty()) {
			branchNamesByCommitName = new HashMap<>();
			LOGGER.trace("Running path building algorithm for an empty commit tree.");
		} else {
			LOGGER.trace("Running path building algorithm for a non-empty commit tree.");
		}

		/*
		 * Create fixed nodes, starting from processed or scheduled nodes. Fixed nodes
		 * will have a branch name and all of their parents.
		 */
		Map<String, String> oldFixedNodes = new HashMap<>(branchNamesByCommitName);
		onPreLabel(commitTree, branchNamesByCommitName,
				gitParameters.getGitInfoIndex().getInitialDefaultBranchRootRevision().orElse(""));

		LOGGER.trace("Branch labeling for {} new commits.", nodesByName.size());
		branchLabeler = createBranchLabeler(
				branchNamesByCommitName,
				commitTree,
				nodesByName,
				rawCommitGraph.branchHeadRefs());
		branchLabeler.setBranchLabelsForCommits();
		processLabeledNodes(nodesByName, commitTree);
		// This must run before anonymous labeling. It drops stale index entries for unlabeled head
		// lines, which then receive fresh anonymous names below.
		removeAllHeadCommitsAndParentsWithoutBranchName(nodesByName, branchNamesByCommitName);
		handleResurrectedBranches(nodesByName, oldFixedNodes, branchNamesByCommitName);
		labelCommitsWithAnonymousBranchNames(nodesByName, branchNamesByCommitName);
		// Persisting happens after the anonymous names are assigned, so the next run sees them as
		// recommendations.
		gitParameters.getGitInfoIndex().persistBranchNamesByCommitName(branchNamesByCommitName);

		onPostLabel(commitTree, branchNamesByCommitName);
		return LOGGER.traceExit("Found and labeled " + nodesByName.size() + " nodes.", nodesByName);
	}

	/**
	 * Finds branches that have been deleted and resurrected (i.e., created again with the same name) and either
	 * creates artificial connections between the commits to avoid rollbacks ("keep resurrected branch history") or
	 * erases these branch labels from all previously fixed nodes so that they will be on a new, anonymous branch
	 * instead.
	 *
	 * @param nodesByName       A map of all commit nodes that were found in the git repository since the last commit
	 *                          tree expansion.
	 * @param oldFixedNodes     A map of all commit names fixed to branch names by the commit tree prior to the current
	 *                          commit tree expansion.
	 * @param currentFixedNodes The map of all commit names fixed to branch names computed by the path building
	 *                          algorithm, including ones that are pre-fixed by the commit tree.
	 */
	private void handleResurrectedBranches(
			Map<String, CommitGraphNode> nodesByName,
			Map<String, String> oldFixedNodes,
			Map<String, String> currentFixedNodes
	) throws IllegalStateException {
		Map<String, Long> smallestTimestampsByBranch = computeSmallestTimestampsByBranch(nodesByName);
		// Topological order matters because connectResurrectedBranch changes the parents of nodes
		// that are visited later.
		for (CommitGraphNode node : CommitGraphNode.topSort(nodesByName.values())) {
			if (!node.hasBranchNameSet() || GitRefUtils.isAnonymousBranchName(node.getBranchName())) {
				continue;
			}
			// A non-fork node (one child at most) is skipped as it cannot start a resurrected line
			// of the same branch.
			if (!node.isFork()) {
				// if the node is not a fork, it cannot have a closest child commit from the same branch
				continue;
			}
			CommitGraphNode closestReachableNodeWithSameBranch =
					getClosestReachableNodeFromSameBranch(
							node,
							smallestTimestampsByBranch.get(node.getBranchName())
					);
			// A match that is already a direct parent needs no virtual link. A missing match means
			// the branch has no earlier commit reachable within its time range.
			if (closestReachableNodeWithSameBranch == null || node.getParents().contains(closestReachableNodeWithSameBranch)) {
				continue;
			}
			if (keepResurrectedBranchHistory) {
				connectResurrectedBranch(node, closestReachableNodeWithSameBranch);
			} else {
				eraseOldBranchFromFixedNodes(
						node.getBranchName(),
						nodesByName,
						oldFixedNodes,
						currentFixedNodes
				);
			}
		}
	}

	private static Map<String, Long> computeSmallestTimestampsByBranch(Map<String, CommitGraphNode> nodesByName) {
		return nodesByName.values().stream().collect(Collectors.toMap(
				CommitGraphNode::getBranchName,
				CommitGraphNode::getCommitTimestamp,
				Math::min
		));
	}

	/**
	 * Erases the label of the given old branch from all previously fixed nodes that had the old branch label before
	 * the current commit tree expansion and still carry it.
	 *
	 * @param branchToErase     The branch name to erase from all previously fixed nodes.
	 * @param nodesByName       A map of all commit nodes that were found in the git repository since the last commit
	 *                          tree expansion.
	 * @param oldFixedNodes     A map of all commit names fixed to branch names by the commit tree prior to the current
	 *                          commit tree expansion.
	 * @param currentFixedNodes The map of all commit names fixed to branch names computed by the path building
	 *                          algorithm, including ones that are pre-fixed by the commit tree.
	 */
	private static void eraseOldBranchFromFixedNodes(
			String branchToErase,
			Map<String, CommitGraphNode> nodesByName,
			Map<String, String> oldFixedNodes,
			Map<String, String> currentFixedNodes
	) {
		Set<String> nodesWithErasedBranches = new HashSet<>();
		oldFixedNodes.forEach((commitName, oldFixedBranchName) -> {
			if (eraseBranchFromFixedNode(branchToErase, nodesByName, currentFixedNodes, commitName,
					oldFixedBranchName)) {
				nodesWithErasedBranches.add(commitName);
			}
		});
		if (!nodesWithErasedBranches.isEmpty()) {
			LOGGER.warn(
					"Erased branch name '{}' from {} previously fixed node(s), "
					+ "because the branch was resurrected, i.e., the old branch was deleted and a "
					+ "new one with the same name was created. These nodes will "
					+ "be on a different (likely anonymous) branch from now on, which will cause a "
					+ "rollback. If you prefer a looser alignment with the actual git repository "
					+ "history, set the system property \"{}=true\". In these cases, an "
					+ "artificial merge will be created to connect the commits from the old deleted "
					+ "branch to the new fork. This avoids a rollback, but may result in Melnevo "
					+ "displaying inaccurate change sets for commits on the affected branch.\n"
					+ "Reset node(s): {}",
					branchToErase, nodesWithErasedBranches.size(),
					MelnevoSystemProperties.GIT_KEEP_RESURRECTED_BRANCH_HISTORY.getName(),
					String.join(", ", nodesWithErasedBranches));
		}
	}

	private static boolean eraseBranchFromFixedNode(
			String branchToErase,
			Map<String, CommitGraphNode> nodesByName,
			Map<String, String> currentFixedNodes,
			String commitName,
			String oldFixedBranchName
	) {
		if (!branchToErase.equals(oldFixedBranchName)) {
			return false;
		}

		CommitGraphNode node = nodesByName.get(commitName);
		if (node == null) {
			LOGGER.warn("Commit '{}' on branch '{}' is no longer part of the graph, skipping branch erasure.",
					commitName, branchToErase);
			return false;
		}

		if (!branchToErase.equals(node.getBranchName())) {
			LOGGER.info(
					"Did not reset node '{}' on branch '{}' because it was labeled to a different branch than '{}'."
					,
					commitName,
					node.getBranchName(), branchToErase);
			return false;
		}

		currentFixedNodes.remove(commitName);
		node.setBranchName(null);
		return true;
	}

	private static void setBranchNameRecommendations(Map<String, CommitGraphNode> nodesByName,
													 Map<String, String> branchNamesByCommitName) {
		branchNamesByCommitName.forEach((commitName, branchName) -> {
			CommitGraphNode node = nodesByName.get(commitName);
			if (node != null) {
				node.setBranchName(branchName);
			}
		});
	}

	/**
	 * Builds a complete and resolved {@link CommitGraphNode} graph from all {@link RevCommit}s relevant for the
	 * analysis scope.
	 */
	public RawCommitGraph buildCommitGraph(
			List<? extends ICommitTreeNode> oldNodes,
			CrossRepositoryMergeRequestSourceBranchesIndex.LockedIndexAccess crossRepositoryIndexAccess
	) throws RepositoryException {
		Pair<Set<RevCommit>, List<BranchHeadRef>> relevantRevCommitsAndHeadRefs =
				collectRelevantRevCommits(oldNodes, crossRepositoryIndexAccess);

		Map<String, CommitGraphNode> nodesByName = new HashMap<>();
		relevantRevCommitsAndHeadRefs.getFirst().forEach(commit -> addCommit(nodesByName, commit));

		// Parent references are resolved only after all nodes are known
		CollectionUtils.sort(nodesByName.values()).forEach(node -> resolveNode(nodesByName, node));
		return new RawCommitGraph(nodesByName, relevantRevCommitsAndHeadRefs.getSecond());
	}

	private Pair<Set<RevCommit>, List<BranchHeadRef>> collectRelevantRevCommits(
			List<? extends ICommitTreeNode> oldNodes,
			CrossRepositoryMergeRequestSourceBranchesIndex.LockedIndexAccess crossRepositoryIndexAccess
	) throws RepositoryException {
		LOGGER.traceEntry("Collecting RevCommits in analysis scope.");
		Pair<Set<RevCommit>, List<BranchHeadRef>> commitsAndHeadRefs =
				loadRevCommitsAfterAnalysisStart(crossRepositoryIndexAccess);
		LOGGER.debug("Found {} RevCommit(s) in the analysis scope.", commitsAndHeadRefs.getFirst()::size);

		// Commits from before the start are added after the time-filtered walk. This keeps the
		// parents of already known tree nodes resolvable.
		preStartCommitsSupport.addPreStartCommits(commitsAndHeadRefs.getFirst(), getRepository(), oldNodes);

		return LOGGER.traceExit("All RevCommits relevant for the analysis scope (before branch labeling): {}",
				commitsAndHeadRefs);
	}

	/**
	 * Create a {@link PathBuildingBranchLabeler} instance.
	 * <p>
	 * Subclasses may override to return an extended labeler.
	 */
	protected PathBuildingBranchLabeler createBranchLabeler(
			Map<String, String> branchByCommitFromGitInfoIndex,
			ICommitTree commitTree,
			Map<String, CommitGraphNode> nodesByName,
			Collection<BranchHeadRef> branchHeadRefs
	) {
		LOGGER.traceEntry();
		Map<String, String> fixedCommitsToBranchName = fixScheduledAndProcessedCommits(commitTree, nodesByName);

		LOGGER.trace(fixedCommitsToBranchName);

		// Pass on the branch rename handler if the commit tree renames branches
		if (commitTree instanceof BranchRenamingCommitTreeFacade
				&& !(((BranchRenamingCommitTreeFacade<?>) commitTree).getBranchRenameHandler()
				instanceof NopBranchRenameHandler)) {
			return new PathBuildingBranchLabeler(branchByCommitFromGitInfoIndex, fixedCommitsToBranchName, nodesByName,
					branchHeadRefs,
					branchPrioritizer,
					this::isBranchNameIncludedOrDefaultBranch,
					((BranchRenamingCommitTreeFacade<?>) commitTree).getBranchRenameHandler());

		}

		return new PathBuildingBranchLabeler(branchByCommitFromGitInfoIndex, fixedCommitsToBranchName, nodesByName,
				branchHeadRefs,
				branchPrioritizer,
				this::isBranchNameIncludedOrDefaultBranch);
	}

	/** Fix the branch name of all scheduled or processed commits and all their parents in the commit tree. */
	private static Map<String, String> fixScheduledAndProcessedCommits(
			ICommitTree commitTree,
			Map<String, CommitGraphNode> nodesByName
	) {
		LOGGER.traceEntry();
		Map<String, String> fixedCommitsToBranchName = new HashMap<>();
		for (ICommitTreeNode node : commitTree.getAllNodes()) {
			// Unscheduled nodes are not fixed themselves. They can still be fixed as parents of a
			// scheduled or processed node.
			if (ECommitTreeNodeState.isUnScheduledState(node.getState())) {
				// Not yet analyzed will not be fixed
				continue;
			}
			fixNodeAndParents(node, fixedCommitsToBranchName, commitTree, nodesByName);
		}
		return LOGGER.traceExit(fixedCommitsToBranchName);
	}

	private static void fixNodeAndParents(
			ICommitTreeNode startNode,
			Map<String, String> fixedCommitsToBranchName,
			ICommitTree commitTree,
			Map<String, CommitGraphNode> nodesByName
	) {
		Stack<ICommitTreeNode> nodesToFix = new Stack<>();
		nodesToFix.push(startNode);
		while (!nodesToFix.isEmpty()) {
			ICommitTreeNode node = nodesToFix.pop();
			// This guard stops revisits in merge-heavy histories. Parents outside nodesByName,
			// such as commits before the start, end the walk on that path.
			if (fixedCommitsToBranchName.containsKey(node.getRevision().getRevision())) {
				continue;
			}
			if (!nodesByName.containsKey(node.getRevision().getRevision())) {
				continue;
			}
			fixedCommitsToBranchName.put(node.getRevision().getRevision(), node.getRevision().getBranchName());

			for (CommitTreeRevision parentRevision : node.getParentRevisions()) {
				nodesToFix.push(commitTree.getNodeByRevision(parentRevision));
			}
		}
	}

	/**
	 * The results of the path building algorithm (i.e. the labeled nodes) are processed.
	 */
	protected void processLabeledNodes(Map<String, CommitGraphNode> nodesByName,
									   ICommitTree commitTree) throws RepositoryException, StorageException {
		// no-op
	}

	/**
	 * Returns the {@link RefSpec}s that should be used for that repository.
	 *
	 * To be overridden by subclasses if needed.
	 */
	protected UnmodifiableSet<RefSpec> getRefSpecs() throws RepositoryException {
		return CollectionUtils.emptySet();
	}

	/** Returns the refs with the given prefix from the ref database of {@link #getRepository()}. */
	public List<Ref> getRefsByPrefix(String prefix) throws RepositoryException {
		try {
			return getRepository().getRefDatabase().getRefsByPrefix(prefix);
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/** Adds a node for the given commit to the map of nodes. */
	private static void addCommit(Map<String, CommitGraphNode> nodesByName, RevCommit commit) {
		CommitGraphNode node = new GitCommitGraphNode(commit);
		LOGGER.trace("Adding node to nodesByName: {} -> {}", commit.getName(), node);
		nodesByName.put(commit.getName(), node);
	}

	/** Resolves the node within the commit graph. */
	private static void resolveNode(
			Map<String, CommitGraphNode> nodesByName,
			CommitGraphNode node
	) {
		node.resolve(nodesByName);
		LOGGER.trace("Resolved node: {}", node);
	}

	private Pair<Set<RevCommit>, List<BranchHeadRef>> loadRevCommitsAfterAnalysisStart(
			CrossRepositoryMergeRequestSourceBranchesIndex.LockedIndexAccess crossRepositoryIndexAccess
	) throws RepositoryException {
		LOGGER.traceEntry("Loading all commits after analysis start {}.", analysisStart);
		try (RevWalk revWalk = new RevWalk(getRepository())) {
			// Combined with the start point rounded to the second, this filter bounds the walk.
			// Parents older than the start are not emitted.
			revWalk.setRevFilter(CommitTimeRevFilter.after(Date.from(analysisStart)));
			List<BranchHeadRef> headRefs = setStartPoints(revWalk, crossRepositoryIndexAccess);
			Set<RevCommit> commits = new HashSet<>();
			revWalk.forEach(commits::add);
			return LOGGER.traceExit(Pair.createPair(commits, headRefs));
		}
	}

	/**
	 * Sets start points on the {@link RevWalk} based on all refs in {@link #getRepository} that are not excluded and
	 * returns the branch head refs among them.
	 */
	private List<BranchHeadRef> setStartPoints(
			RevWalk revWalk,
			CrossRepositoryMergeRequestSourceBranchesIndex.LockedIndexAccess crossRepositoryIndexAccess
	) throws RepositoryException {
		List<BranchHeadRef> headRefs = new ArrayList<>();
		try {
			Set<RevCommit> startPoints = new HashSet<>();
			PairList<CrossRepositoryMergeRequestSourceBranch, Ref> relevantCrossRepoRefs =
					getRelevantCrossRepoRefs(crossRepositoryIndexAccess);
			for (Ref ref : getRepository().getRefDatabase().getRefs()) {
				if (isExcluded(ref, relevantCrossRepoRefs.getSecondList())) {
					continue;
				}
				Optional<RevCommit> commit = determineCommitFromRef(ref, revWalk);
				if (commit.isEmpty()) {
					continue;
				}
				startPoints.add(commit.get());

				if (GitRefUtils.isBranchHead(ref.getName())) {
					headRefs.add(new BranchHeadRef(ref, commit.get()));
				} else if (isRelevantCrossRepoRef(ref, relevantCrossRepoRefs.getSecondList())) {
					Pair<CrossRepositoryMergeRequestSourceBranch, Ref> pair =
							relevantCrossRepoRefs.stream().filter(
									p -> ref.getName().equals(p.getSecond().getName())).findFirst().get();
					// Cross-repository refs get the local branch name from the index rather than
					// their merge-request ref name.
					headRefs.add(new BranchHeadRef(pair.getFirst().localBranchName(), commit.get()));
				}
			}

			// Without any start point the walk would be empty. An empty result is taken as a
			// broken local clone rather than an empty repository.
			if (startPoints.isEmpty()) {
				throw new RepositoryException(
						"No head references found. A previous clone may have failed. Please clean the " +
								"working directory: " + repository.getLocalDirectory());
			}

			LOGGER.trace("Setting RevWalk start points to [{}].",
					() -> startPoints.stream().map(AnyObjectId::getName).collect(Collectors.joining(", ")));
			revWalk.markStart(startPoints);
			return headRefs;
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	private PairList<CrossRepositoryMergeRequestSourceBranch, Ref> getRelevantCrossRepoRefs(
			CrossRepositoryMergeRequestSourceBranchesIndex.LockedIndexAccess crossRepositoryIndexAccess)
			throws RepositoryException {
		List<CrossRepositoryMergeRequestSourceBranch> crossRepositoryMergeRequestSourceBranches =
				getCrossRepositoryMergeRequestSourceBranches(crossRepositoryIndexAccess);
		PairList<CrossRepositoryMergeRequestSourceBranch, Ref> relevantCrossRepoRefs = new PairList<>();
		try {
			for (CrossRepositoryMergeRequestSourceBranch activeCrossRepositoryBranch :
					crossRepositoryMergeRequestSourceBranches) {
				// For example, merge request id 42 resolves to
				// "refs/remotes/merge-requests/42/head". This matches where
				// getCrossRepoSourceBranchRefs fetches to.
				String rawRef = MERGE_REQUEST_HEAD_REFS_PATTERN.replace("*",
						Long.toString(activeCrossRepositoryBranch.mergeRequestId()));
				Ref reference = repository.getRepository().exactRef(rawRef);
				if (reference != null) {
					relevantCrossRepoRefs.add(activeCrossRepositoryBranch, reference);
				} else {
					LOGGER.error("No head commit found for cross-repository merge request '{}'.",
							activeCrossRepositoryBranch.mergeRequestId());
				}
			}
			return relevantCrossRepoRefs;
		} catch (IOException e) {
			throw new RepositoryException("Could not retrieve relevant cross repo refs.");
		}
	}

	private static List<CrossRepositoryMergeRequestSourceBranch> getCrossRepositoryMergeRequestSourceBranches(
			CrossRepositoryMergeRequestSourceBranchesIndex.LockedIndexAccess crossRepositoryIndexAccess) {
		List<CrossRepositoryMergeRequestSourceBranch> crossRepositoryMergeRequestSourceBranches = new ArrayList<>();
		try {
			crossRepositoryMergeRequestSourceBranches = crossRepositoryIndexAccess.readAllBranches();
		} catch (StorageException e) {
			LOGGER.error("Failed to load cross-repository merge request heads. Those branches will not be updated.", e);
		}
		return crossRepositoryMergeRequestSourceBranches;
	}

	/**
	 * Determine the {@link RevCommit} a given {@link Ref} points to, peeling the ref if necessary. Returns an empty
	 * optional if this fails.
	 */
	private Optional<RevCommit> determineCommitFromRef(
			Ref ref,
			RevWalk revWalk
	) {
		try {
			if (!ref.isPeeled()) {
				ref = getRepository().getRefDatabase().peel(ref);
			}

			// An annotated tag peels to its target commit. Plain refs have no peeled id and use
			// their own object id.
			ObjectId objectId = ref.getPeeledObjectId();
			if (objectId == null) {
				objectId = ref.getObjectId();
			}
			return Optional.of(revWalk.parseCommit(objectId));
		} catch (IOException e) {
			LOGGER.atError().withThrowable(e)
					.log("Failed to peel ref '{}'.", ref);
			return Optional.empty();
		}
	}

	/**
	 * Returns whether the given {@link Ref} is excluded from being considered in a currently running branch
	 * determination. Overwrite this in special subclasses to configure your custom refs.
	 */
	protected boolean isExcluded(Ref ref, List<Ref> relevantCrossRepoRefs) {
		// HEAD refs and relevant cross-repository refs are never excluded. Refs that are not
		// branches are always excluded. The default branch is kept even when branching is
		// disabled.
		if (GitRefUtils.isHeadRef(ref.getName())) {
			return false;
		}
		if (isRelevantCrossRepoRef(ref, relevantCrossRepoRefs)) {
			return false;
		}

		Optional<String> branchNameFromRef = GitRefUtils.getBranchNameFromRef(ref.getName());
		if (branchNameFromRef.isEmpty()) {
			return true;
		}
		String branchName = branchNameFromRef.get();
		if (getDefaultBranchName().equals(branchName)) {
			return false;
		}

		return !isBranchingEnabled() || !getBranchPatternSupport().isIncluded(branchName);
	}

	private static boolean isRelevantCrossRepoRef(Ref ref, List<Ref> relevantCrossRepoRefs) {
		return relevantCrossRepoRefs.stream().anyMatch(r -> r.getName().equals(ref.getName()));
	}

	/**
	 * Starting at the head commits, removes all commits without a branch name, along with their parents without a
	 * branch name, from the given branch names by commit name.
	 */
	private static void removeAllHeadCommitsAndParentsWithoutBranchName(
			Map<String, CommitGraphNode> nodesByName,
			Map<String, String> branchNamesByCommitName) {
		List<CommitGraphNode> headNodes = nodesByName.values().stream().filter(CommitGraphNode::isHead).toList();

		ArrayDeque<CommitGraphNode> nodesToProcess = new ArrayDeque<>(headNodes);
		Set<CommitGraphNode> processedNodes = new HashSet<>();
		while (!nodesToProcess.isEmpty()) {
			CommitGraphNode node = nodesToProcess.pop();
			boolean isNewNode = processedNodes.add(node);
			// Walking stops at the first labeled ancestor. Labeled history below an unlabeled head
			// keeps its index entries.
			if (isNewNode && !node.hasBranchNameSet()) {
				nodesToProcess.addAll(node.getParents());

				branchNamesByCommitName.remove(node.getName());
			}
		}
	}

	@Override
	protected void updateLiveBranches(IChangeRetrieverCommitTree commitTree) throws RepositoryException {
		commitTree.setLiveBranchNames(CollectionUtils.filter(
				branchLabeler.extractBranchesWithHeadCommit().values(),
				this::isBranchNameIncludedOrDefaultBranch));
	}

	/**
	 * When no branch name could be determined, we will traverse the graph to name all nodes belonging to the same
	 * commit line. And when we encounter a node where we already know the branch name, we will end traversal and start
	 * at a new branch head node.
	 * <p>
	 * For a graph with nodes NodeA, NodeB, NodeC that have the branch "anonymous-NodeA", we would name them as follows:
	 * <pre>
	 *   (NodeA, NodeB, NodeC) <---
	 *            |
	 *   00-------a-------00-------
	 * </pre>
	 */
	private static void labelCommitsWithAnonymousBranchNames(
			Map<String, CommitGraphNode> nodesByName,
			Map<String, String> branchNamesByCommitName) {
		List<CommitGraphNode> nodesWithoutBranch =
				CollectionUtils.filter(nodesByName.values(), Predicate.not(CommitGraphNode::hasBranchNameSet));

		// we only want to start naming at the end of such a "line" to avoid repeatedly naming
		// nodes, which happens if we start labeling at each of the nodes.
		Set<CommitGraphNode> isFirstParentOfUnlabeled = new HashSet<>();
		for (CommitGraphNode node : nodesWithoutBranch) {
			// A null first parent means a root commit or a node whose parents were filtered away.
			// Such a node cannot extend a chain.
			CommitGraphNode firstParent = node.getFirstParent();
			if (firstParent != null && !firstParent.hasBranchNameSet()) {
				isFirstParentOfUnlabeled.add(firstParent);
			}
		}

		nodesWithoutBranch.removeIf(isFirstParentOfUnlabeled::contains);

		for (CommitGraphNode node : nodesWithoutBranch) {
			String branchName = GitRefUtils.createAnonymousBranchName(node.getName());
			CommitGraphNode nextNodeToLabel = node;
			// Labeling stops at the first node that already has a name, including one named
			// earlier in this loop. Each node therefore gets exactly one anonymous name.
			while (nextNodeToLabel != null && nextNodeToLabel.getBranchName() == null) {
				nextNodeToLabel.setBranchName(branchName);
				branchNamesByCommitName.put(nextNodeToLabel.getName(), branchName);
				logAnonymousHeadNode(nextNodeToLabel);

				nextNodeToLabel = nextNodeToLabel.getFirstParent();
			}
		}
	}

	@SuppressWarnings("MelnevoAllowWarnOrError")
	private static void logAnonymousHeadNode(CommitGraphNode nextNodeToLabel) {
		try {
			if (nextNodeToLabel.getSuccessors().isEmpty()
					&& GitRefUtils.isAnonymousBranchName(nextNodeToLabel.getBranchName())) {
				LOGGER.atError().log(
						"Head node '{}' was labeled to anonymous branch '{}'. This is unexpected, as we only "
								+ "walk over head nodes if they had a head ref pointing to them. Hence, they should "
								+ "always get the name of their head ref over any anonymous name.",
						nextNodeToLabel.getName(),
						nextNodeToLabel.getBranchName());
			}
		} catch (Exception e) {
			LOGGER.error("Failed to log anonymous head and request debug dump.", e);
		}
	}

	/** Deletes the given {@link CommitGraphNode} including all links and references. */
	private static void deleteNode(Map<String, CommitGraphNode> nodesByName, CommitGraphNode node) {
		node.remove();
		// Removing the node from the map alone would leave dangling links, so node.remove()
		// detaches it from its neighbors first.
		nodesByName.remove(node.getName());
	}

	/**
	 * Collects the commits that already exist in the commit tree.
	 * <p>
	 * If a previously known commit is no longer consistent with the git repository, it will throw a
	 * {@link RepositoryNeedsRollbackException}.
	 *
	 * @param commitTree The current commit tree.
	 * @param nodesByName A map of all commit nodes that were found in the git repository since the last commit tree
	 *                    expansion.
	 * @return all commit hashes that already exist in the commit tree.
	 */
	private Set<String> getExistingCommitsOrRaiseRollbackException(
			ICommitTree commitTree,
			Map<String, CommitGraphNode> nodesByName
	) throws RepositoryNeedsRollbackException, StorageException {
		Map<String, Long> rollbackTo = new HashMap<>();
		Map<String, String> warningsByBranch = new HashMap<>();
		Set<String> existingCommits = new HashSet<>();
		Set<String> noLongerExistingCommits = new HashSet<>();
		for (ICommitTreeNode commitNode : commitTree.getAllNodes()) {
			String commitName = commitNode.getRevision().getRevision();
			existingCommits.add(commitName);
			CommitNodeConsistencyCheck consistencyCheckResult =
					isConsistent(commitNode, nodesByName.get(commitName));
			// An inconsistent commit without an adjusted timestamp is ignored entirely. It
			// triggers neither a rollback nor a revision removal.
			if (!consistencyCheckResult.isConsistent && commitNode.getAdjustedTimestamp().isPresent()) {
				String branchName = commitNode.getRevision().getBranchName();
				// Each branch rolls back to just before its earliest inconsistent commit. For
				// example, an adjusted timestamp of 1000 yields 999, and Math::min keeps the
				// smallest value across all inconsistent commits of that branch. Commits without
				// an adjusted timestamp never trigger a rollback.
				rollbackTo.merge(
						branchName,
						commitNode.getAdjustedTimestamp().getAsLong() - 1,
						Math::min
				);
				// The warning is kept only for the commit that set the branch's current minimum
				// rollback point. With adjusted timestamps 500 and 300 on one branch, rollbackTo
				// ends at 299 and the reported warning is the one from the commit at 300. Ties
				// overwrite the earlier warning.
				if (rollbackTo.get(branchName) ==
						commitNode.getAdjustedTimestamp().getAsLong() - 1) {
					warningsByBranch.put(branchName, consistencyCheckResult.warning);
				}

				if (!consistencyCheckResult.existsInGitRepo) {
					noLongerExistingCommits.add(commitName);
				}
			}
		}

		if (!noLongerExistingCommits.isEmpty()) {
			// Revisions that vanished from git are removed from the revision index before the
			// rollback is thrown, so the removal takes effect even though the method then throws.
			gitParameters.getRepositoryRevisionIndex().removeRevisions(noLongerExistingCommits);
		}

		if (!rollbackTo.isEmpty()) {
			raiseRollbackException(rollbackTo, warningsByBranch);
		}

		return existingCommits;
	}

	private void raiseRollbackException(
			Map<String, Long> rollbackTo,
			Map<String, String> warningsByBranch
	) throws StorageException, RepositoryNeedsRollbackException {
		StringBuilder builder =
				new StringBuilder("Performing rollback to compensate for changed git structure. Reasons:");
		for (String warning : warningsByBranch.values()) {
			builder.append("\n").append(warning);
		}
		String rollbackReason = builder.toString();
		RepositoryNeedsRollbackException repositoryNeedsRollbackException =
				new RepositoryNeedsRollbackException(
						rollbackReason,
						rollbackTo
				);
		onRepositoryNeedsRollbackException(repositoryNeedsRollbackException);
		// The warning is logged only once per distinct reason. A rollback that is already
		// postponed for the same message stays quiet, but it is still dumped and thrown.
		if (!gitParameters.getPostponedRollbackIndex()
				.hasEntryWithSameReason(repositoryNeedsRollbackException.getMessage())) {
			LOGGER.warn(rollbackReason);
		}
		throw repositoryNeedsRollbackException;
	}

	/**
	 * Compares the given {@link ICommitTreeNode} and its parents with the result provided by the git repository via the
	 * {@link CommitGraphNode}.
	 */
	private CommitNodeConsistencyCheck isConsistent(ICommitTreeNode commitNode,
													CommitGraphNode gitNode) {
		if (gitNode == null) {
			return new CommitNodeConsistencyCheck(
					false,
					false,
					"Encountered commit that is not present in the git repository any more: " + commitNode
							+ ". This was likely removed by a rebase or force push operation."
			);
		}
		String commitTreeBranchName = commitNode.getRevision().getBranchName();
		if (!commitTreeBranchName.equals(gitNode.getBranchName())) {
			// The importance comparison only tells apart the warning wording. Both branches report
			// the node as inconsistent and trigger a rollback.
			if (branchLabeler.getSuggestions().hasHigherImportance(gitNode.getBranchName(), commitTreeBranchName)) {
				return new CommitNodeConsistencyCheck(
						false,
						true,
						"Overwritten branch " + commitTreeBranchName + " with " + gitNode.getBranchName()
								+ " likely caused by a fast-forward merge."
				);
			}

			return new CommitNodeConsistencyCheck(
					false,
					true,
					"Branch name inconsistent between commit tree and git:\n"
							+ "\tCommit Tree: " + commitNode.getRevision() + "\n"
							+ "\tGit:         " + gitNode.getName() + "@" + gitNode.getBranchName());
		}

		Set<String> commitParents = CollectionUtils.mapToSet(commitNode.getParentRevisions(), CommitTreeRevision::getRevision);
		List<String> gitParents = CollectionUtils.map(gitNode.getParents(), CommitGraphNode::getName);

		// The node is consistent if the parents in the commit tree include all parents known from git.
		boolean parentListsEqual = commitParents.containsAll(gitParents);

		String warning = "";
		if (!parentListsEqual) {
			warning = "Parent commits in commit tree do not match parents in git.\n"
					+ "\tCommit Tree: " + commitNode + "\n"
					+ "\tGit:         " + gitParents;
		}
		return new CommitNodeConsistencyCheck(parentListsEqual, true, warning);
	}

	/**
	 * Inserts all {@link CommitGraphNode}s from the built commit graph that are not yet part of the commit tree into
	 * the commit tree.
	 *
	 * @param commitTree      the commit tree to insert the nodes into.
	 * @param nodesByName     all nodes of the commit graph.
	 * @param existingCommits the commits that already exist in the commit tree.
	 * @return the set of nodes that were added to the commit tree.
	 */
	private Set<ICommitTreeNode> insertNewNodesIntoCommitTree(
			IChangeRetrieverCommitTree commitTree,
			Map<String, CommitGraphNode> nodesByName,
			Set<String> existingCommits
	) throws StorageException {
		Set<ICommitTreeNode> addedNodes = new HashSet<>();
		// Topological order ensures parents are added before their children, so addNode can
		// resolve the parent revisions.
		for (CommitGraphNode node : CommitGraphNode.topSort(nodesByName.values())) {
			if (existingCommits.contains(node.getName())) {
				continue;
			}

			List<CommitTreeRevision> parentRevisions = CollectionUtils.map(
					node.getParents(),
					parent -> new CommitTreeRevision(parent.getName(), parent.getBranchName())
			);

			addedNodes.add(commitTree.addNode(
					new CommitTreeRevision(node.getName(), node.getBranchName()),
					node.getCommitTimestamp(),
					parentRevisions,
					LOGGER::warn
			));
		}
		onPostInsertCommitTreeNodes(commitTree);
		return CollectionUtils.asUnmodifiable(addedNodes);
	}

	/**
	 * Adds the given reachable node as first parent of the current node and logs a warning.
	 * This should only be called if the {@link #keepResurrectedBranchHistory} flag is set, so that the warning
	 * is triggered if and only if this is expected behavior.
	 *
	 * @param currentNode   The current node of the resurrected branch.
	 * @param reachableNode The closest reachable node on the same branch, which becomes the first parent of the current
	 *                      node.
	 */
	private static void connectResurrectedBranch(CommitGraphNode currentNode, CommitGraphNode reachableNode) {
		LOGGER.warn("While processing commit {}, a virtual parent reference to commit {} was created,"
						+ " since they belong to the same branch ({}) but do not yet share an ancestor relation.\n"
						+ "This will affect the change set and findings of this commit, but in cases of "
						+ "resurrected branches, it is necessary in order to keep the history of the previously "
						+ "deleted branch around and to avoid rollbacks.\n"
						+ "If you prefer a stricter alignment with the actual git repository history,"
						+ " set the system property \"{}=false\"."
						+ " In these cases, a rollback will then occur which will remove the old branch reference.",
				currentNode.getName(), reachableNode.getName(), currentNode.getBranchName(),
				MelnevoSystemProperties.GIT_KEEP_RESURRECTED_BRANCH_HISTORY.getName());
		currentNode.addAsFirstParent(reachableNode);
	}

	/**
	 * Finds the closest reachable node on the same branch as the given node by a breadth-first search over the
	 * parents. Nodes with a timestamp smaller than the given one are not followed.
	 *
	 * @param node                      The node to start the search at. The node itself must have a branch name set.
	 * @param smallestPossibleTimestamp the smallest possible timestamp for any reachable node.
	 *                                  Nodes with a smaller timestamp will be ignored.
	 * @return The closest reachable node on the same branch as the given node, or null if there is none.
	 */
	private static @Nullable CommitGraphNode getClosestReachableNodeFromSameBranch(
			@NonNull CommitGraphNode node,
			long smallestPossibleTimestamp
	) {
		Queue<CommitGraphNode> queue = new ArrayDeque<>(node.getParents());
		Set<CommitGraphNode> queuedNodes = new HashSet<>();

		while (!queue.isEmpty()) {
			CommitGraphNode reachableNode = queue.poll();
			// Skipped nodes are not expanded. Their older ancestors are never reached through
			// them.
			if (reachableNode.getCommitTimestamp() < smallestPossibleTimestamp) {
				continue;
			}

			if (Objects.equals(reachableNode.getBranchName(), node.getBranchName())) {
				return reachableNode;
			}
			for (CommitGraphNode parent : reachableNode.getParents()) {
				// queuedNodes only tracks parents that were added later. Direct parents of the
				// start node are not in the set, so one may be polled twice, which is harmless.
				if (queuedNodes.add(parent)) {
					queue.add(parent);
				}
			}
		}

		return null;
	}

	@Override
	public RepositoryChangeSet getChangeSet(
			CommitTreeRevision revision, CommitTreeRevision parentRevision) throws RepositoryException {
		synchronizeIfNecessary(revision.getRevision());
		RevCommit commit = repository.getCommit(revision.getRevision());
		long commitTimestamp = new GitCommitGraphNode(commit).getCommitTimestamp();
		RepositoryChangeSet changes = new RepositoryChangeSet(revision.getRevision(), new CommitDescriptor(
				revision.getBranchName(), commitTimestamp), commit.getAuthorIdent().getName(),
				commit.getFullMessage(), getCodePatternSupport(), analysisStart.toEpochMilli());

		repository.createChangeEntries(commit, repository.getCommit(parentRevision.getRevision()),
				changes, parentRevision.getBranchName(), "", gitParameters.getSubModuleRecursionDepth());
		return changes;
	}

	@Override
	public boolean supportsSkipping() {
		return true;
	}

	@Override
	public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
		synchronizeIfNecessary(revision.getRevision());
		return crawl(repository.getCommit(revision.getRevision()));
	}

	/**
	 * Synchronizes the repository if the passed revision is different from {@link #lastSynchronizedRevision} and not
	 * yet known locally.
	 */
	private void synchronizeIfNecessary(@Nullable String revision) throws RepositoryException {
		// A repeat request for the last revision, or a revision already present locally, causes no
		// fetch.
		if (revision == null || revision.equals(lastSynchronizedRevision)) {
			return;
		}

		if (repository.getOptionalCommit(revision).isEmpty()) {
			doSynchronize();
		}

		lastSynchronizedRevision = revision;
	}

	public void doSynchronize() throws RepositoryException {
		try {
			// Passing false makes rate-limit failures log and continue instead of throwing
			// RescheduleRequestedException, so the catch below is empty.
			performSynchronization(false);
		} catch (RescheduleRequestedException e) {
			// Since we passed false as parameter, we should never get here.
		}
	}

	@VisibleForTesting
	protected void doSynchronizeAndRescheduleIfNecessary() throws RescheduleRequestedException {
		performSynchronization(true);
	}

	private void performSynchronization(boolean shouldReschedule) throws RescheduleRequestedException {
		LOGGER.traceEntry("Synchronizing repository '{}'.", () -> getRepository().getDirectory());

		onPreSynchronize();

		// Record retry-after (e.g. in context of aggressive rate-limiting for GitHub clients)
		RetryAfterRecorder.doWhileRecording(retryAfterRecording -> {
			try {
				synchronizeUsingRefSpecs();
				onSynchronizeSuccessful();
			} catch (RepositoryException e) {
				// Only HTTP 429 is rescheduled, and only when the caller allows it. Any other
				// failure is logged, and indexing continues on the local state.
				if (shouldReschedule && e.getMessage().contains("429 Too Many Requests")) {
					LOGGER.atWarn().withThrowable(e).log(
							"Failed to synchronize repository '{}' due to rate limiting. Rescheduling.",
							getRepository().getDirectory());
					throw new RateLimitedAccessException(
							e,
							retryAfterRecording.getRetryAfter().orElseGet(DateTimeUtils::now)
					);
				}

				LOGGER.atError().withMarker(LoggingUtils.ERROR_CONNECTOR_STATUS).withThrowable(e)
						.log("Failed to synchronize repository '{}'. Continuing with local changes.",
								getRepository().getDirectory());
			}

			retryAfterRecording.getRetryAfter().ifPresent(retryAfter -> {
				LOGGER.warn("The remote of repository '{}' asked to be spared further requests until {}.",
						getRepository().getDirectory(), retryAfter);
				// This is recorded even after a successful fetch. getRequestedRetryAfter reports
				// it until it is overwritten.
				requestedRetryAfter = retryAfter;
			});
		});

		onPostSynchronize();

		LOGGER.traceExit("Finished synchronization of repository '{}'.", getRepository().getDirectory());
	}

	/**
	 * The instant when Melnevo should not perform commit tree expansion requests again.
	 *
	 * @see RetryAfterRecorder
	 */
	@Override
	public Optional<Instant> getRequestedRetryAfter() {
		return Optional.ofNullable(requestedRetryAfter);
	}

	/**
	 * Synchronizes the repository using the {@link #getRefSpecs()}, the user-requested ref specs and the ref specs of
	 * cross-repository source branches.
	 */
	@VisibleForTesting
	protected void synchronizeUsingRefSpecs() throws RepositoryException {
		LOGGER.trace("Synchronizing repository '{}' with ref specs.", getRepository());
		repository.synchronize(CollectionUtils.unionSet(
				getRefSpecs(),
				getUserRequestedRefSpecs(),
				getCrossRepoSourceBranchRefs(
						Objects.requireNonNull(
								gitParameters.getConnectorType(),
								"The git connector type must always be set"
						)
				)
		));
	}

	/** Returns the refspecs the user has requested additionally. */
	private Collection<RefSpec> getUserRequestedRefSpecs() {
		return CollectionUtils.map(gitParameters.getUserRequestedRefSpecs(), RefSpec::new);
	}

	/**
	 * Returns {@link RefSpec}s that fetch the source branches of merge or pull requests for the given connector type
	 * into the local {@link #MERGE_REQUEST_HEAD_REFS_PATTERN} refs.
	 */
	@VisibleForTesting
	static Collection<RefSpec> getCrossRepoSourceBranchRefs(@NonNull ERepositoryConnector connectorType) {
		Set<String> relevantPatterns = switch (connectorType) {
			case GITHUB ->
					Set.of("refs/pull/*/head");
			case GITLAB ->
					Set.of("refs/merge-requests/*/head");
			case BITBUCKET_SERVER ->
					Set.of("refs/pull-requests/*/from");
			default ->
					CollectionUtils.emptySet();
		};

		return relevantPatterns.stream()
				.map(sourceRefPattern -> "+%s:%s".formatted(sourceRefPattern, MERGE_REQUEST_HEAD_REFS_PATTERN))
				.map(RefSpec::new).toList();
	}

	/** Template method that make changes after {@code doSynchronize()} has been called successfully. */
	protected void onSynchronizeSuccessful() throws RepositoryException {
		// Nothing to do here.
	}

	/**
	 * Crawls the repository starting with {@code commit}. The result set contains all file paths that should be
	 * counted.
	 */
	private Set<String> crawl(RevCommit commit) throws RepositoryException {
		return repository.crawl(commit, gitParameters.getSubModuleRecursionDepth());
	}

	@Override
	public byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {
		synchronizeIfNecessary(revision.getRevision());
		return repository.getContent(path, revision.getRevision(), gitParameters.getSubModuleRecursionDepth())
				.orElse(null);
	}

	@Override
	public CommitInformation getCommitInformation(
			CommitTreeRevision revision, List<CommitTreeRevision> parentRevisions) throws RepositoryException {
		synchronizeIfNecessary(revision.getRevision());
		RevCommit commit = repository.getCommit(revision.getRevision());

		return new CommitInformation(
				commit.getAuthorIdent().getName(),
				commit.getAuthorIdent().getEmailAddress(),
				commit.getFullMessage());
	}

	/**
	 * @return true if a commit tree expansion was performed too long ago and therefore should be performed again. Note
	 * that any performed expansion stores the current {@link Instant} in the git info index. This instant is retrieved
	 * again when calling this method to check how much time passed.
	 */
	private boolean shouldExpandBasedOnPassedTimeSinceLastExpansion() throws StorageException {
		// The expansion is due if the last one is older than one hour, or if none was ever
		// recorded.
		return gitParameters.getGitInfoIndex().getLastCommitTreeExpansion()
				.map(instant -> instant.isBefore(Instant.now().minus(MAXIMUM_TIME_BETWEEN_COMMIT_TREE_EXPANSIONS)))
				.orElse(true);
	}

	/** Persist the instant of the current commit tree expansion in the git info index. */
	private void storeLastExpansionTimestamp() throws StorageException {
		gitParameters.getGitInfoIndex().setLastCommitTreeExpansion(Instant.now());
	}

	@Override
	public void close() {
		if (repository != null) {
			repository.close();
		}
	}

	public boolean isGerritConnection() {
		return false;
	}

	public boolean isAbapConnection() {
		return false;
	}

	public boolean requiresFileSystemAccessValidation() {
		return true;
	}

	/**
	 * Updates the {@link GitBranchPointerIndex} with the head commits of the local branches as they are after the git
	 * repository expansion.
	 */
	protected void updateBranchPointerIndexFromGitRepository(Map<String, CommitGraphNode> nodesByName)
			throws RepositoryException {
		Map<String, String> branchToShaMap = new HashMap<>();
		GitBranchPointerIndex gitBranchPointerIndex = gitParameters.openBranchPointerIndex();
		try (Git git = new Git(getRepository()); RevWalk revWalk = new RevWalk(getMainRepository().getRepository())) {
			List<Ref> refs = git.branchList().setListMode(ListBranchCommand.ListMode.ALL).call();

			for (Ref ref : refs) {
				String branchName = ref.getName();

				// Skip remote branches
				if (branchName.startsWith("refs/remotes/origin/")) {
					continue;
				}

				if (!branchName.startsWith("refs/heads/")) {
					continue;
				}

				branchName = StringUtils.stripPrefix(branchName, "refs/heads/");
				if (branchName.equals("HEAD")) {
					continue;
				}

				Optional<RevCommit> commit = determineCommitFromRef(ref, revWalk);
				// Only branches whose head survived filtering into nodesByName are recorded. Heads
				// that were excluded or lie past the end are dropped.
				if (commit.isPresent() && nodesByName.containsKey(commit.get().getName())) {
					branchToShaMap.put(branchName, commit.get().getName());
				}
			}
			gitBranchPointerIndex.storeBranchPointerLookup(branchToShaMap);
		} catch (GitAPIException | StorageException e) {
			throw new RepositoryException(e);
		}
	}

	public Long getGerritMinimalCreationTimestamp() {
		return null;
	}

	/**
	 * Marks {@code missingRef} as failed to fetch.
	 *
	 * @see #filterIgnoredRefSpecs(Collection)
	 */
	public void storeFailedFetch(String missingRef) throws StorageException {
		gitParameters.getGitInfoIndex().storeFailedFetch(missingRef);
	}

	/**
	 * Filters {@link RefSpec}s that failed to fetch more often than the threshold configured via
	 * {@link #FAILED_FETCH_LIMIT_PROPERTY_NAME} from {@code refSpecs}.
	 */
	public List<RefSpec> filterIgnoredRefSpecs(Collection<RefSpec> refSpecs) {
		return refSpecs.stream()
				.filter(this::isBelowFailedFetchThreshold)
				.toList();
	}

	private boolean isBelowFailedFetchThreshold(RefSpec refSpec) {
		try {
			// The comparison is inclusive. With the default of 5, a ref spec is still fetched
			// after 5 failures and dropped from the 6th onwards.
			return gitParameters.getGitInfoIndex().getFailedFetchCount(refSpec.getSource()) <=
					readFailedFetchThreshold();
		} catch (StorageException e) {
			LOGGER.error("Failed to read failed fetch count for ref spec '{}'. Will attempt to fetch ref.", refSpec,
					e);
			// If the count cannot be read, the ref spec is still fetched rather than silently
			// dropped.
			return true;
		}
	}


	@VisibleForTesting
	static long readFailedFetchThreshold() {
		return SystemPropertyUtils
				.getSystemPropertyAsLong(FAILED_FETCH_LIMIT_PROPERTY_NAME, FAILED_FETCH_LIMIT_DEFAULT_VALUE);
	}

	/**
	 * Requests a garbage collection for this repository.
	 */
	public void requestGarbageCollection() throws StorageException {
		gitParameters.getPendingGarbageCollectionIndex()
				.requestGC(getRepository().getDirectory().toString());
	}


	private void onPreSynchronize() {
		repoDumper.recordRepositoryState(EGitRepositoryDumpState.PRE_SYNCHRONIZE, repository);
	}

	private void onPostSynchronize() {
		repoDumper.recordRepositoryState(EGitRepositoryDumpState.POST_SYNCHRONIZE, repository);
		fillBranchPointerHistoryIndex();
	}

	@VisibleForTesting
	/* package */ void fillBranchPointerHistoryIndex() {
		if (!EFeatureToggle.ENABLE_BRANCH_POINTER_HISTORY_RECORDING.isEnabled()) {
			return;
		}

		try {
			BranchPointerHistoryIndex branchPointerHistoryIndex = baseParameters.getBranchPointerHistoryIndex();
			if (branchPointerHistoryIndex == null) {
				return;
			}

			Instant now = DateTimeUtils.now();
			// Branches start out assumed inactive. Any that are not seen among the current branch
			// refs are recorded as deleted at the same instant.
			Set<String> inactiveBranches = new HashSet<>(branchPointerHistoryIndex.getActiveBranches());
			for (Ref branchRef : repository.getAllBranches(false)) {
				String branchName = GitUtils.getBranchNameFromRef(branchRef)
						.orElseThrow(() -> new IllegalStateException("Expected %s to be a branch head reference".formatted(
								branchRef)));
				String revision = branchRef.getLeaf().getObjectId().getName();
				branchPointerHistoryIndex.recordBranchRevision(branchName, revision, now);
				inactiveBranches.remove(branchName);
			}

			for (String inactiveBranch : inactiveBranches) {
				branchPointerHistoryIndex.recordBranchDeletion(inactiveBranch, now);
			}
		} catch (StorageException | RepositoryException | RuntimeException e) {
			// Recording history is best effort. Failures are logged and never interrupt
			// synchronization.
			LOGGER.warn("Failed to fill BranchPointerHistoryIndex", e);
		}
	}

	private void onPreLabel(
			IChangeRetrieverCommitTree commitTree,
			Map<String, String> branchNamesByCommitName,
			String initialDefaultBranchRootRevision
	) {
		repoDumper.recordCommitTree(EGitRepositoryDumpState.PRE_LABEL, commitTree);
		repoDumper.recordBranchNamesByCommitName(EGitRepositoryDumpState.PRE_LABEL, branchNamesByCommitName);
		repoDumper.recordInitialDefaultBranchRootRevision(EGitRepositoryDumpState.PRE_LABEL,
				initialDefaultBranchRootRevision);
	}

	private void onCommitGraphCreated(RawCommitGraph commitGraph) {
		repoDumper.recordBranchHeadRefs(EGitRepositoryDumpState.PRE_LABEL, commitGraph.branchHeadRefs());
		repoDumper.recordCommitGraph(EGitRepositoryDumpState.PRE_LABEL, commitGraph.nodesByName());
	}

	private void onPostLabel(
			IChangeRetrieverCommitTree commitTree,
			Map<String, String> branchNamesByCommitName
	) {
		repoDumper.recordCommitTree(EGitRepositoryDumpState.POST_LABEL, commitTree);
		repoDumper.recordBranchNamesByCommitName(EGitRepositoryDumpState.POST_LABEL, branchNamesByCommitName);
	}

	private void onPreFilterGitTree(Map<String, CommitGraphNode> nodesByName) {
		repoDumper.recordCommitGraph(EGitRepositoryDumpState.PRE_FILTER_GIT_TREE, nodesByName);
	}

	private void onPostFilterGitTree(Map<String, CommitGraphNode> nodesByName) {
		repoDumper.recordCommitGraph(EGitRepositoryDumpState.POST_FILTER_GIT_TREE, nodesByName);
	}

	private void onPostInsertCommitTreeNodes(IChangeRetrieverCommitTree commitTree) {
		repoDumper.recordCommitTree(EGitRepositoryDumpState.POST_INSERT_COMMIT_TREE_NODES, commitTree);
	}

	private void onRepositoryNeedsRollbackException(RepositoryNeedsRollbackException rollbackException) {
		repoDumper.recordRollbackException(rollbackException);
		// Every rollback forces a full debug dump, whatever the user requested.
		repoDumper.performDump();
	}

	private record CommitNodeConsistencyCheck(boolean isConsistent, boolean existsInGitRepo, String warning) {}

	/**
	 * The commit graph built from the repository together with its branch head refs. A {@link BranchHeadRef} may store
	 * a local branch name for cross-repository refs that differs from the ref's name.
	 */
	public record RawCommitGraph(Map<String, CommitGraphNode> nodesByName,
								 Collection<BranchHeadRef> branchHeadRefs) {
	}
}
