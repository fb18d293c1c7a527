/*
 * Connects the analysis engine to a local Git clone and turns the clone's history into commit tree
 * nodes. An expansion first synchronizes the clone and decides whether any work is needed. If so,
 * it walks the refs into a commit graph, labels every commit with a branch, and prunes excluded
 * and too-new commits. It then checks the existing commit tree against the graph, raising a
 * rollback when they disagree, and only then inserts the new nodes. Labels, the refs hash, the
 * previous default branch and the last expansion time persist in the git info index reached
 * through gitParameters. The per-revision readers (change sets, content, author, email) first make
 * sure the clone knows the requested commit.
 */
package com.melnevo.index.repository.git;

import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.ECommitTreeNodeState;
import com.melnevo.core.committree.ICommitTree;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.core.utils.XXHashUtils;
import com.melnevo.index.repository.RepositoryChangeSet;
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
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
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
import java.util.stream.Collectors;

import net.jpountz.xxhash.StreamingXXHash64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.GitRefUtils;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.date.DurationUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.CommitTimeRevFilter;
import org.eclipse.jgit.transport.RefSpec;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Repository adapter for Git version control.
 */
public class GitRepositoryConnection extends RepositoryConnectionBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * System property that caps failed fetches per ref; a ref spec whose stored failure count
	 * exceeds the cap is dropped by filterIgnoredRefSpecs unless it is a cross-repository source
	 * branch ref.
	 */
	private static final String FAILED_FETCH_LIMIT_PROPERTY_NAME = "com.melnevo.failed-fetch-limit";
	private static final int FAILED_FETCH_LIMIT_DEFAULT_VALUE = 5;

	/**
	 * Gives access to every persistent index used here: git info, branch pointer, postponed
	 * rollback, cross-repository source branches and pending garbage collection.
	 */
	protected GitRepositoryConnectorParameterStep gitParameters;

	/**
	 * Chooses the resurrected-branch strategy in handleResurrectedBranches: true links the new
	 * fork to the old branch with a virtual parent, false erases the old labels. The boxed value
	 * is unboxed there, so it must not be null.
	 */
	protected Boolean keepResurrectedBranchHistory = MelnevoSystemProperties.GIT_KEEP_RESURRECTED_BRANCH_HISTORY
			.getValue();

	/**
	 * Upper bound on how long expansions may be skipped; once the last stored expansion is older
	 * than this, the skip checks are bypassed.
	 */
	private static final Duration MAXIMUM_TIME_BETWEEN_COMMIT_TREE_EXPANSIONS = DurationUtils.ONE_HOUR;

	private final MelnevoGitCredentialsProvider credentials;
	/**
	 * Lower time bound of the RevWalk, also handed to each change set as epoch milliseconds.
	 */
	private final Instant analysisStart;
	/**
	 * Commits with a commit timestamp strictly greater than this instant are pruned from the graph
	 * by filterNodesAfterAnalysisEnd.
	 */
	private final Instant analysisEnd;
	private final Path cloneDirectory;

	protected final GitMainRepository repository;

	/**
	 * Revision most recently passed through synchronizeIfNecessary. A repeated request for the
	 * same revision skips the commit lookup and any fetch.
	 */
	private String lastSynchronizedRevision = null;

	/**
	 * Built from the default branch name and the important branch patterns, then handed to the
	 * branch labeler to rank competing branch names.
	 */
	private final GitBranchPrioritizer branchPrioritizer;
	/**
	 * Reassigned on every labeling run. isConsistent and updateLiveBranches dereference it, so
	 * they rely on runPathBuildingAlgorithmAndPersistResults having run earlier on this instance.
	 */
	private PathBuildingBranchLabeler branchLabeler;

	/**
	 * Records intermediate states through the hook methods at the end of the class and writes a
	 * full dump on request or on rollback.
	 */
	private final IGitRepositoryDebugDumper repoDumper;

	/**
	 * Adds commits older than the analysis start that the analysis still needs to the collected
	 * RevCommits.
	 */
	private final GitPreStartCommitsSupport preStartCommitsSupport;
	protected boolean convertSubmoduleSshToHttpsUrl;

	/**
	 * Set up access to a git repository.
	 */
	public GitRepositoryConnection(RepositoryConnectorBaseParameterStep connectorBaseParameterStep,
			GitRepositoryConnectorParameterStep gitParameterStep, GitCredentials gitCredentials,
			ICancelable cancelable) throws RepositoryException {
		// Delegates with submodule URL conversion and repository mocking both disabled.
		this(connectorBaseParameterStep, gitParameterStep, gitCredentials, cancelable, false, false);
	}

	public GitRepositoryConnection(RepositoryConnectorBaseParameterStep connectorBaseParameterStep,
			GitRepositoryConnectorParameterStep gitParameterStep, GitCredentials gitCredentials,
			ICancelable cancelable, boolean convertSubmoduleSshToHttpsUrl)
			throws RepositoryException {
		// Delegates with repository mocking disabled.
		this(connectorBaseParameterStep, gitParameterStep, gitCredentials, cancelable, convertSubmoduleSshToHttpsUrl, false);
	}

	public GitRepositoryConnection(RepositoryConnectorBaseParameterStep connectorBaseParameterStep,
			GitRepositoryConnectorParameterStep gitParameterStep, GitCredentials gitCredentials,
			ICancelable cancelable, boolean convertSubmoduleSshToHttpsUrl, boolean mockGitMainRepository) throws RepositoryException {
		super(connectorBaseParameterStep);
		// The dumper is created first so that it exists before the repository, which receives this
		// connection, is constructed.
		repoDumper = GitRepositoryDebugDumperFactory.createDebugDumper(connectorBaseParameterStep, gitParameterStep);
		gitParameters = gitParameterStep;
		credentials = GitUtils.createCredentialsProvider(gitCredentials.username(), gitCredentials.password(),
				gitCredentials.privateKeyOption());
		this.convertSubmoduleSshToHttpsUrl = convertSubmoduleSshToHttpsUrl;
		cloneDirectory = gitParameterStep.getRepositoryCloneDirectory();
		// With the mock flag set, a replay repository built from this connection replaces the real
		// clone; the credentials' repository path is then not used here.
		if (mockGitMainRepository) {
			repository = new GitMainRepositoryMock(this);
		} else {
			repository = new GitMainRepository(this, gitCredentials.repositoryPath(), cancelable);
		}
		branchPrioritizer = new GitBranchPrioritizer(connectorBaseParameterStep.getDefaultBranchName(),
				gitParameterStep.getImportantBranchPatterns());
		// Both bounds come from base-class helpers that turn a configured date or revision into an
		// instant. Analysis start also takes the minimal start timestamp into account.
		analysisStart = getInstantForStartDateOrRevision(connectorBaseParameterStep.getStartDateOrRevision(),
				connectorBaseParameterStep.getMinimalStartTimestamp());
		analysisEnd = getInstantForEndDateOrRevision(connectorBaseParameterStep.getEndDateOrRevision());

		// Receives the same git info index that stores branch labels, together with the default
		// branch name.
		preStartCommitsSupport = new GitPreStartCommitsSupport(gitParameters.getGitInfoIndex(),
				getDefaultBranchName());
	}

	public Path getCloneDirectory() {
		return cloneDirectory;
	}

	public MelnevoGitCredentialsProvider getCredentials() {
		return credentials;
	}

	/** Returns the git repository. */
	Repository getRepository() {
		return repository.getRepository();
	}

	/** Returns the wrapped git main repository instance. */
	public GitMainRepository getMainRepository() {
		return repository;
	}

	public Instant getAnalysisStart() {
		return analysisStart;
	}

	protected Instant getAnalysisEnd() {
		return analysisEnd;
	}

	public GitBranchPrioritizer getBranchPrioritizer() {
		return branchPrioritizer;
	}

	@Override
	protected Optional<Long> convertRevisionToTimestamp(String revision) throws RepositoryException {
		// Synchronizes first so that a revision not yet in the clone can still be resolved after a
		// fetch.
		synchronizeIfNecessary(revision);
		return repository.convertRevisionToTimestamp(revision);
	}

	@Override
	public String getLocationDescription() throws RepositoryException {
		return repository.getLocationDescription();
	}

	@Override
	public boolean isCommitTreeExpansionNeeded() throws RepositoryException {
		try {
			// Reads the persisted flag that skipExpansionsUntilNextChange clears; storage failures
			// surface as a RepositoryException.
			return gitParameters.getGitInfoIndex().isCommitTreeExpansionNeeded();
		} catch (StorageException e) {
			throw new RepositoryException("Reading expansion info failed", e);
		}
	}

	@Override
	public CommitTreeExpansionResult expandCommitTreeNodes(ICommitTree commitTree) throws RepositoryException {
		LOGGER.traceEntry("Expanding commit nodes for {}.", commitTree);

		// Synchronization swallows its own failures, so expansion always continues, on the local
		// state if fetching failed.
		doSynchronize();

		try {
			// Runs before the skip check so that a changed default branch clears the stored
			// information before it is consulted.
			clearGitInfoIndexIfDefaultBranchChanged();

			if (shouldSkipCommitTreeExpansion(commitTree)) {
				// A skipped expansion still reports itself as fully expanded, but without actual
				// work or added nodes.
				return LOGGER.traceExit("Skipped commit tree expansion for {}.",
						CommitTreeExpansionResult.builder().withFullyExpanded(true).withPerformedActualWork(false)
								.build());
			}

			// With no nodes yet, the stored root revision of the default branch is reset so
			// labeling starts fresh.
			if (commitTree.getAllNodes().isEmpty()) {
				// We are starting from scratch
				gitParameters.getGitInfoIndex().resetInitialDefaultBranchRootRevision();
			}

			// Labels are assigned and persisted before any filtering, so the stored labels still
			// include commits that are filtered out below.
			Map<String, CommitGraphNode> nodesByName = runPathBuildingAlgorithmAndPersistResults(commitTree);

			// The branch filter runs before the end-of-analysis filter; both remove nodes from the
			// graph and from the map.
			onPreFilterGitTree(nodesByName);

			// Filter all commits before adding them to the commit tree.
			filterExcludedBranches(nodesByName);

			filterNodesAfterAnalysisEnd(nodesByName);

			onPostFilterGitTree(nodesByName);

			// Getting RollBackExceptions has to be done after filtering
			Set<ICommitTreeNode> addedNodes = insertNewNodesIntoCommitTree(commitTree, nodesByName,
					getExistingCommitsOrRaiseRollbackException(commitTree, nodesByName));

			// Reached only when the consistency check threw no rollback exception. On a rollback,
			// nothing is inserted and none of the bookkeeping below runs, including the expansion
			// timestamp and the expansion-needed flag.
			synchronizeSubModules(nodesByName);

			// Uses the filtered graph, so only branch tips that survived filtering are recorded.
			updateBranchPointerIndexFromGitRepository(nodesByName);

			skipExpansionsUntilNextChange();

			storeLastExpansionTimestamp();

			// The dump runs last so it captures the fully updated index and tree.
			performDebugDumpIfRequested();
			return LOGGER.traceExit("Expanded commit tree {}.", CommitTreeExpansionResult.builder()
					.withFullyExpanded(true).withPerformedActualWork(true).withAddedNodes(addedNodes).build());
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	private void performDebugDumpIfRequested() throws StorageException {
		GitRepositoryInfoIndex gitInfoIndex = gitParameters.getGitInfoIndex();
		// The flag is cleared only after the dump succeeds, so one request yields one dump.
		if (gitInfoIndex.isDebugDumpRequested()) {
			LOGGER.info("Performing a full git debug dump due to user request");
			repoDumper.performDump();
			gitInfoIndex.setDebugDumpRequested(false);
		}
	}

	/**
	 * Removes all commits from the given commit graph that are not on the default or an included branch.
	 */
	protected void filterExcludedBranches(Map<String, CommitGraphNode> nodesByName) throws StorageException {
		int totalNodesBefore = nodesByName.size();
		LOGGER.trace("Filter {} node(s) to only contain commits on not excluded branches.", totalNodesBefore);
		// Nodes are visited in topological order. Each node whose branch is neither included nor
		// the default branch is detached from the graph and removed from the map.
		CommitGraphNode.topSort(nodesByName.values()).stream()
				.filter(node -> !isBranchNameIncludedOrDefaultBranch(node.getBranchName())).forEach(node -> {
					LOGGER.trace("Deleting node on excluded branch: {}", node);
					deleteNode(nodesByName, node);
				});
		LOGGER.trace("Filtered out {} nodes on excluded branches.", () -> totalNodesBefore - nodesByName.size());
	}

	/**
	 * Removes every node newer than the analysis end that can be reached from a head through newer
	 * nodes only.
	 */
	private void filterNodesAfterAnalysisEnd(Map<String, CommitGraphNode> nodesByName) {
		int totalNodesBefore = nodesByName.size();
		LOGGER.trace("Filter {} node(s) to only contain commits before the analysis end at {}.", nodesByName::size,
				this::getAnalysisEnd);
		Set<CommitGraphNode> visitedNodes = new HashSet<>();
		ArrayDeque<CommitGraphNode> queuedNodes = new ArrayDeque<>();

		// The walk starts at the heads, which are the newest commits of each line.
		nodesByName.values().stream().filter(CommitGraphNode::isHead).forEach(queuedNodes::add);

		// Compared in epoch milliseconds with a strict greater-than, so a commit stamped exactly
		// at the analysis end is kept.
		long analysisEndTimestamp = analysisEnd.toEpochMilli();
		while (!queuedNodes.isEmpty()) {
			CommitGraphNode node = queuedNodes.pop();
			boolean isNew = visitedNodes.add(node);
			// Only deleted nodes queue their parents, so the walk stops at the first commit on or
			// before the end. Example with end = 100: head at 120 is deleted and its parent at 90
			// is kept, which stops that path. A commit at 130 behind the 90 commit would stay.
			if (isNew && node.getCommitTimestamp() > analysisEndTimestamp) {
				// Parents are read before deleteNode runs on the node.
				queuedNodes.addAll(node.getParents());
				deleteNode(nodesByName, node);
			}
		}
		LOGGER.trace("Filtered out {} nodes after the analysis end.", () -> totalNodesBefore - nodesByName.size());
	}

	private void synchronizeSubModules(Map<String, CommitGraphNode> nodesByName) throws RepositoryException {
		if (gitParameters.isIncludeSubModules()) {
			// Passes every commit name left in the filtered graph, together with the configured
			// recursion depth.
			repository.initAndSynchronizeSubModules(nodesByName.keySet(), gitParameters.getSubModuleRecursionDepth());
		}
	}

	/**
	 * If we received updates for a repository where commit tree expansion is not needed, any further calls for this
	 * repository won't expand the commit tree until something changes again. This is called when the commit tree was
	 * fully expanded.
	 */
	private void skipExpansionsUntilNextChange() throws StorageException {
		// Without a remote configuration the flag is left as it is, so later calls keep expanding.
		if (repository.hasRemoteConfiguration()) {
			// We have a remote, so only skip if we're not trying to store the local state
			gitParameters.getGitInfoIndex().setCommitTreeExpansionNeeded(false);
		}
	}

	/**
	 * If the current configuration refers to a different default branch than the last analysis, the old expansion
	 * information becomes outdated and must be cleared.
	 */
	private void clearGitInfoIndexIfDefaultBranchChanged() throws StorageException {
		LOGGER.traceEntry();
		// Three cases. With no stored name (first run), the current name is stored without
		// clearing. With an equal name, nothing happens. With a different name, for example stored
		// "main" and current "develop", the whole store is cleared and "develop" is stored.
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

	private boolean shouldSkipCommitTreeExpansion(ICommitTree commitTree)
			throws StorageException, RepositoryException {
		LOGGER.traceEntry();

		// Without an info index nothing can be compared, so expansion always proceeds.
		if (gitParameters.getGitInfoIndex() == null) {
			return LOGGER.traceExit(false);
		}

		// Time-based forcing is checked first, so it overrides every reason to skip below.
		boolean shouldExpandBasedOnTimePassed = shouldExpandBasedOnPassedTimeSinceLastExpansion();
		if (shouldExpandBasedOnTimePassed) {
			//Maximum time between expansions is exceeded. Force the expansion, no matter what.
			return LOGGER.traceExit(false);
		}

		if (gitParameters.getGitInfoIndex().isDebugDumpRequested()) {
			// need to perform full debug dump, skip check for early exit so full expansion is performed
			return LOGGER.traceExit(false);
		}

		// Skips when expansion is neither forced by the tree nor flagged as needed by the index.
		if (!commitTree.isForceExpansionPending() && !isCommitTreeExpansionNeeded()) {
			// No changes from git, don't need to expand
			return LOGGER.traceExit(true);
		}

		// We can only skip the commit tree expansion if it already contains some nodes and the refs don't
		// change, because that means nothing in the repository changed.
		return LOGGER.traceExit(!commitTree.getAllNodes().isEmpty() && areRepositoryRefsStillTheSame());
	}

	/**
	 * Hashes the name and target object id of each non-excluded ref with 64-bit xxHash and
	 * compares the result with the stored hash. A missing or different stored hash is overwritten
	 * and yields false, so an unchanged set of refs makes the next check return true. The hash
	 * depends on the order in which the ref database lists the refs.
	 */
	private boolean areRepositoryRefsStillTheSame() throws RepositoryException {
		try {
			List<Ref> allRefs = repository.getRepository().getRefDatabase().getRefs();
			StreamingXXHash64 refHash = XXHashUtils.streamingHash64();
			for (Ref ref : allRefs) {
				if (isExcluded(ref)) {
					continue;
				}
				XXHashUtils.updateHash(refHash, ref.getName());
				XXHashUtils.updateHash(refHash, ref.getObjectId().getName());
			}
			// The 64-bit hash value is stored as an 8-byte array; Arrays.equals compares the
			// contents.
			byte[] newRefHash = ByteArrayUtils.longToByteArray(refHash.getValue());
			byte[] previousRefHash = gitParameters.getGitInfoIndex().getRefsHash();
			if (previousRefHash == null || !Arrays.equals(newRefHash, previousRefHash)) {
				// We changed something, update the refs hash but don't skip next expansion, we can't be sure yet.
				gitParameters.getGitInfoIndex().setRefsHash(newRefHash);
				return false;
			}

			return true;
		} catch (IOException | StorageException e) {
			throw new RepositoryException("Problem comparing previous ref md5 against current ref md5.", e);
		}
	}

	/**
	 * Builds the commit graph, labels its nodes with branch names, persists the branch labels and returns the labeled
	 * nodes by commit name.
	 */
	public Map<String, CommitGraphNode> runPathBuildingAlgorithmAndPersistResults(ICommitTree commitTree)
			throws StorageException, RepositoryException {
		LOGGER.traceEntry("Expanding commit tree {}.", commitTree::getCommitTreeDump);

		// The graph holds every commit reachable from a non-excluded ref after analysis start,
		// plus the pre-start commits.
		Map<String, CommitGraphNode> nodesByName = buildCommitGraph();
		onCommitGraphCreated(nodesByName);
		// Labels persisted by earlier expansions, keyed by commit SHA.
		Map<String, String> branchNamesByCommitName = gitParameters.getGitInfoIndex().getBranchNamesByCommitName();
		// Recommendations are applied to the nodes before the empty-tree check, so they apply to
		// the graph even when the tree is empty.
		setBranchNameRecommendations(nodesByName, branchNamesByCommitName);

		// For an empty tree, a fresh map replaces the stored labels. The snapshot, the labeler and
		// the persisted result then start without any earlier fixed commits.
		if (commitTree.isEmpty()) {
			branchNamesByCommitName = new HashMap<>();

			LOGGER.trace("Running path building algorithm for an empty commit tree.");
		} else {
			LOGGER.trace("Running path building algorithm for a non-empty commit tree.");
		}

		// create a map from commit to branch for those commits that should not be modified in this expansion
		Map<String, String> oldFixedNodes = new HashMap<>(branchNamesByCommitName);

		// An absent root revision is recorded as an empty string.
		onPreLabel(commitTree, branchNamesByCommitName,
				gitParameters.getGitInfoIndex().getInitialDefaultBranchRootRevision().orElse(""));

		LOGGER.trace("Branch labeling for {} new commits.", nodesByName.size());

		// The labeler is kept in the field because consistency checks and live-branch updates use
		// it after this method returns.
		branchLabeler = createBranchLabeler(branchNamesByCommitName, commitTree, nodesByName);
		branchLabeler.setBranchLabelsForCommits();

		// Hook for subclasses; it does nothing here.
		processLabeledNodes(nodesByName, commitTree);
		// Must follow labeling, because it decides by whether a node received a label.
		removeAllHeadCommitsAndParentsWithoutBranchName(nodesByName, branchNamesByCommitName);

		handleResurrectedBranches(nodesByName, oldFixedNodes, branchNamesByCommitName);

		// The persistence call happens before the anonymous labels below are added to the same
		// map.
		gitParameters.getGitInfoIndex().persistBranchNamesByCommitName(branchNamesByCommitName);

		// Every node still unlabeled here receives an anonymous name, so all nodes carry a branch
		// name before filtering and insertion.
		labelCommitsWithAnonymousBranchNames(nodesByName, branchNamesByCommitName);

		onPostLabel(commitTree, branchNamesByCommitName);

		return LOGGER.traceExit("Found and labeled " + nodesByName.size() + " nodes.", nodesByName);
	}

	/**
	 * Handles forks of branches that were deleted and later created again with the same name (resurrected branches).
	 * If {@link #keepResurrectedBranchHistory} is set, the closest reachable node on the same branch is added as
	 * virtual first parent of the fork, probably resulting in an artificial merge. Otherwise the branch name is erased
	 * from the previously fixed nodes of that branch, which causes a rollback.
	 */
	private void handleResurrectedBranches(Map<String, CommitGraphNode> nodesByName,
			Map<String, String> oldFixedNodes, Map<String, String> currentFixedNodes) throws IllegalStateException {
		// Topological order lets an earlier connectResurrectedBranch take effect before later
		// descendants are searched.
		for (CommitGraphNode node : CommitGraphNode.topSort(nodesByName.values())) {
			if (!node.hasBranchNameSet()) {
				continue;
			}

			if (!node.isFork()) {
				continue; // only forks are relevant here
			}

			// Example: fork N on "feature" whose parent A is on "main", with A's parent B on
			// "feature". The search returns B. B is not a direct parent, so N is handled as a
			// resurrected branch.
			CommitGraphNode closestReachableNodeWithSameBranch = getClosestReachableNodeFromSameBranch(node);
			if (closestReachableNodeWithSameBranch == null) {
				// nothing more to worry about here, we'll start a new branch component
				continue;
			}

			if (node.getParents().contains(closestReachableNodeWithSameBranch)) {
				// fork bubble, directly merging back. there's nothing to handle, just fine.
				continue;
			}

			// Connecting keeps the old history at the cost of an artificial parent. Erasing
			// changes existing labels and leads to a rollback when the tree is checked.
			if (keepResurrectedBranchHistory) {
				connectResurrectedBranch(node, closestReachableNodeWithSameBranch);
			} else {
				eraseOldBranchFromFixedNodes(node.getBranchName(), nodesByName, oldFixedNodes, currentFixedNodes);
			}
		}
	}

	/**
	 * Erases the given branch name from all previously fixed nodes that are still labeled with it, so that their branch
	 * is determined anew.
	 */
	private static void eraseOldBranchFromFixedNodes(String branchToErase, Map<String, CommitGraphNode> nodesByName,
			Map<String, String> oldFixedNodes, Map<String, String> currentFixedNodes) {
		// Scans the labels from before this run for the branch to erase and collects the commits
		// actually reset, so one warning per branch lists them all.
		Set<String> nodesWithErasedBranches = new HashSet<>();
		oldFixedNodes.forEach((commitName, oldFixedBranchName) -> {
			if (eraseBranchFromFixedNode(branchToErase, nodesByName, currentFixedNodes, commitName,
					oldFixedBranchName)) {
				nodesWithErasedBranches.add(commitName);
			}
		});

		if (!nodesWithErasedBranches.isEmpty()) {
			LOGGER.warn(
					"Erased branch name '{}' from {} previously fixed node(s), because the branch was resurrected, i.e., the " +
							"old branch was deleted and a new one with the same name was created. These nodes will be on a different " +
							"(likely anonymous) branch from now on, which will cause a rollback. If you prefer a looser alignment with " +
							"the actual git repository history, set the system property \"{}=true\". In these cases, an artificial " +
							"merge will be created to connect the commits from the old deleted branch to the new fork. This avoids " +
							"a rollback, but may result in Melnevo displaying inaccurate change sets for commits on the affected branch.\n" +
							"Reset node(s): {}",
					branchToErase, nodesWithErasedBranches.size(),
					MelnevoSystemProperties.GIT_KEEP_RESURRECTED_BRANCH_HISTORY.getName(),
					String.join(", ", nodesWithErasedBranches));
		}
	}

	/**
	 * Resets one commit only if it was fixed on the erased branch before this run and its node
	 * still carries that name now. Returns whether it was reset.
	 */
	private static boolean eraseBranchFromFixedNode(String branchToErase,
			Map<String, CommitGraphNode> nodesByName,
			Map<String, String> currentFixedNodes, String commitName, String oldFixedBranchName) {
		if (!branchToErase.equals(oldFixedBranchName)) {
			// there is no connection to the erroneous branch name
			return false;
		}

		// OK, this node is currently on the old branch that was deleted in the new configuration.
		CommitGraphNode node = nodesByName.get(commitName);
		// A node relabeled by this run to another branch keeps its new label.
		if (!branchToErase.equals(node.getBranchName())) {
			LOGGER.info(
					"Did not reset node '{}' on branch '{}' because it was labeled to a different branch than '{}'.",
					commitName, node.getBranchName(), branchToErase);
			return false;
		}

		// we remove the existing branch recommendation for that node and will reevaluate branch prioritization again
		// in case there is another new branch that could be used
		currentFixedNodes.remove(commitName);
		// A null label makes labelCommitsWithAnonymousBranchNames assign an anonymous name later
		// in the same run, so the node differs from the commit tree and triggers a rollback.
		node.setBranchName(null);
		return true;
	}

	/**
	 * Nodes in the provided branchNamesByCommitName map will be treated as if they were already fixed. This reduces
	 * merge commit ambiguities in most cases.
	 */
	private static void setBranchNameRecommendations(Map<String, CommitGraphNode> nodesByName,
			Map<String, String> branchNamesByCommitName) {
		// Entries whose commit is not in the graph are ignored.
		branchNamesByCommitName.forEach((commitName, branchName) -> {
			CommitGraphNode node = nodesByName.get(commitName);
			if (node != null) {
				node.setBranchName(branchName);
			}
		});
	}

	/**
	 * Works in two passes. All nodes are created first, then each is resolved against the map, so
	 * parent links find their nodes whatever order the RevCommits came in. Resolution follows
	 * CollectionUtils.sort order.
	 */
	public Map<String, CommitGraphNode> buildCommitGraph() throws RepositoryException {
		Set<RevCommit> relevantRevCommits = collectRelevantRevCommits();

		Map<String, CommitGraphNode> nodesByName = new HashMap<>();
		relevantRevCommits.forEach(commit -> addCommit(nodesByName, commit));
		CollectionUtils.sort(nodesByName.values()).forEach(node -> resolveNode(nodesByName, node));
		return nodesByName;
	}

	private Set<RevCommit> collectRelevantRevCommits() throws RepositoryException {
		LOGGER.traceEntry("Collecting RevCommits in analysis scope.");
		// Commits after the start come from a RevWalk; pre-start commits are added to the same set
		// afterwards.
		Set<RevCommit> commits = loadRevCommitsAfterAnalysisStart();
		LOGGER.debug("Found {} RevCommit(s) in the analysis scope.", commits::size);
		preStartCommitsSupport.addPreStartCommits(commits, getRepository());
		return LOGGER.traceExit("All RevCommits relevant for the analysis scope (before branch labeling): {}", commits);
	}

	protected PathBuildingBranchLabeler createBranchLabeler(Map<String, String> branchByCommitFromGitInfoIndex,
			ICommitTree commitTree, Map<String, CommitGraphNode> nodesByName) {
		LOGGER.traceEntry();
		// Commits already scheduled or processed in the tree, with their ancestors, are passed as
		// fixed so the labeler does not change them.
		Map<String, String> fixedCommitsToBranchName = fixScheduledAndProcessedCommits(commitTree, nodesByName);
		LOGGER.trace(fixedCommitsToBranchName);
		// The rename handler is passed only when the tree is a renaming facade whose handler is
		// not the no-op one; otherwise the labeler is built without it.
		if (commitTree instanceof BranchRenamingCommitTreeFacade && !(((BranchRenamingCommitTreeFacade) commitTree)
				.getBranchRenameHandler() instanceof NopBranchRenameHandler)) {
			return new PathBuildingBranchLabeler(branchByCommitFromGitInfoIndex, fixedCommitsToBranchName,
					nodesByName, branchPrioritizer, this::isBranchNameIncludedOrDefaultBranch, repository,
					((BranchRenamingCommitTreeFacade) commitTree).getBranchRenameHandler());
		} else {
			return new PathBuildingBranchLabeler(branchByCommitFromGitInfoIndex, fixedCommitsToBranchName,
					nodesByName, branchPrioritizer, this::isBranchNameIncludedOrDefaultBranch, repository);
		}
	}

	/**
	 * Returns the SHA names and branch names of all scheduled and processed nodes in the commit tree and their
	 * ancestors, as far as they are part of the commit graph. These nodes will not get new branch names.
	 *
	 * @return A map from SHA name to branch.
	 */
	private static Map<String, String> fixScheduledAndProcessedCommits(ICommitTree commitTree,
			Map<String, CommitGraphNode> nodesByName) {
		// Each node in a state other than unscheduled starts an ancestor walk.
		LOGGER.traceEntry();
		Map<String, String> fixedCommitsToBranchName = new HashMap<>();
		for (ICommitTreeNode node : commitTree.getAllNodes()) {
			if (!ECommitTreeNodeState.isUnScheduledState(node.getState())) {
				fixNodeAndParents(node, fixedCommitsToBranchName, commitTree, nodesByName);
			}
		}
		return LOGGER.traceExit(fixedCommitsToBranchName);
	}

	private static void fixNodeAndParents(ICommitTreeNode startNode, Map<String, String> fixedCommitsToBranchName,
			ICommitTree commitTree, Map<String, CommitGraphNode> nodesByName) {
		// Iterative depth-first walk with an explicit stack. It stops at commits already fixed or
		// absent from the graph. Example: with A←B←C, where B is missing from the graph, starting
		// at C fixes C only, and A is not reached through B.
		Stack<ICommitTreeNode> nodesToFix = new Stack<>();
		nodesToFix.push(startNode);
		while (!nodesToFix.isEmpty()) {
			ICommitTreeNode node = nodesToFix.pop();
			if (fixedCommitsToBranchName.containsKey(node.getRevision().getRevision())
					|| !nodesByName.containsKey(node.getRevision().getRevision())) {
				continue;
			}
			// Stores the branch name the tree recorded for the commit, not the graph's label.
			fixedCommitsToBranchName.put(node.getRevision().getRevision(), node.getRevision().getBranchName());
			for (CommitTreeRevision parentRevision : node.getParentRevisions()) {
				nodesToFix.push(commitTree.getNodeByRevision(parentRevision));
			}
		}
	}

	/**
	 * Extension point called right after labeling; it does nothing in this class.
	 */
	protected void processLabeledNodes(Map<String, CommitGraphNode> nodesByName, ICommitTree commitTree)
			throws RepositoryException, StorageException {
		// do nothing by default
	}

	/**
	 * Base set of ref specs for synchronization; empty here, and united with user-requested and
	 * cross-repository specs.
	 */
	protected UnmodifiableSet<RefSpec> getRefSpecs() throws RepositoryException {
		return CollectionUtils.emptySet(); // do nothing by default
	}

	public List<Ref> getRefsByPrefix(String prefix) throws RepositoryException {
		try {
			// Failures from the ref database surface as a RepositoryException.
			return getRepository().getRefDatabase().getRefsByPrefix(prefix);
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	private static void addCommit(Map<String, CommitGraphNode> nodesByName, RevCommit commit) {
		// Nodes are keyed by full commit SHA; the source set holds each commit once.
		CommitGraphNode node = new GitCommitGraphNode(commit);
		LOGGER.trace("Adding node to nodesByName: {} -> {}", commit.getName(), node);
		nodesByName.put(commit.getName(), node);
	}

	private static void resolveNode(Map<String, CommitGraphNode> nodesByName, CommitGraphNode node) {
		node.resolve(nodesByName);
		LOGGER.trace("Resolved node: {}", node);
	}

	/**
	 * Loads all commits in the time interval that should be part of the analysis resulting from the current set
	 * configuration as a revwalk.
	 */
	private Set<RevCommit> loadRevCommitsAfterAnalysisStart() throws RepositoryException {
		LOGGER.traceEntry("Loading all commits after analysis start {}.", analysisStart);

		// Only commits whose commit time is after analysisStart pass the JGit time filter.
		RevWalk revWalk = new RevWalk(getRepository());
		revWalk.setRevFilter(CommitTimeRevFilter.after(Date.from(analysisStart)));

		setStartPoints(revWalk);

		Set<RevCommit> commits = new HashSet<>();
		// Iterating the walk visits each matching commit reachable from the start points.
		revWalk.forEach(commits::add);

		return LOGGER.traceExit(commits);
	}

	private void setStartPoints(RevWalk revWalk) throws RepositoryException {
		try {
			Set<RevCommit> startPoints = new HashSet<>();
			// Every non-excluded ref that resolves to a commit becomes a start point; the set
			// collapses refs pointing at the same commit.
			for (Ref ref : getRepository().getRefDatabase().getRefs()) {
				if (isExcluded(ref)) {
					continue;
				}

				Optional<RevCommit> commit = determineCommitFromRef(ref, revWalk);
				if (commit.isEmpty()) {
					// can only be a branch ref that could not be resolved to a commit
					continue;
				}
				startPoints.add(commit.get());
			}

			// With no start points there is nothing to walk; the exception names the local
			// directory.
			if (startPoints.isEmpty()) {
				throw new RepositoryException(
						"No head references found. A previous clone may have failed. Please clean the working directory: "
								+ repository.getLocalDirectory());
			}

			LOGGER.trace("Setting RevWalk start points to [{}].",
					() -> startPoints.stream().map(AnyObjectId::getName).collect(Collectors.joining(", ")));

			revWalk.markStart(startPoints);
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	private Optional<RevCommit> determineCommitFromRef(Ref ref, RevWalk revWalk) throws IOException {
		// Annotated tags are peeled so the walk starts at the target object rather than the tag
		// object.
		if (!ref.isPeeled()) {
			ref = getRepository().getRefDatabase().peel(ref);
		}
		ObjectId objectId = ref.getPeeledObjectId();
		// The peeled id is null for refs that are not annotated tags, so the ref's own target is
		// used.
		if (objectId == null) {
			objectId = ref.getObjectId();
		}

		try {
			// Refs whose target is missing or is not a commit yield an empty result instead of
			// failing the walk.
			return Optional.of(revWalk.parseCommit(objectId));
		} catch (MissingObjectException | IncorrectObjectTypeException e) {
			// would happen for tags pointing to Blobs rather than commits.
			return Optional.empty();
		}
	}

	protected boolean isExcluded(Ref ref) {
		// Decides in order: a HEAD ref is kept, a ref without a branch name is dropped, and the
		// default branch is kept. Any other branch is kept only when branching is enabled and the
		// branch matches the include patterns.
		if (GitUtils.isHeadRef(ref)) {
			// Head ref is never excluded
			return false;
		}

		Optional<String> branchNameFromRef = GitUtils.getBranchNameFromRef(ref);
		if (branchNameFromRef.isEmpty()) {
			// This is some kind of tag or otherwise ignored reference
			return true;
		}

		String branchName = branchNameFromRef.get();
		if (getDefaultBranchName().equals(branchName)) {
			// Always include default branch regardless of settings
			return false;
		}

		return !isBranchingEnabled() || !getBranchPatternSupport().isIncluded(branchName);
	}

	/**
	 * Remove all handled HEAD commits (no matter what their branch is). At this stage we have labeled head commits and
	 * all their parents. If the parent is labeled with a branch that is ignored (and therefore wasn’t labeled by the
	 * labeler), then it may be ignored. All other commits are kept.
	 */
	private static void removeAllHeadCommitsAndParentsWithoutBranchName(Map<String, CommitGraphNode> nodesByName,
			Map<String, String> branchNamesByCommitName) {
		// Walks from every head through unlabeled nodes only, dropping their entries from the
		// label map; the first labeled ancestor stops a path. Example: unlabeled head H with
		// unlabeled parent P and labeled grandparent G drops H and P and keeps G. Nodes stay in
		// the graph.
		List<CommitGraphNode> headNodes = nodesByName.values().stream().filter(CommitGraphNode::isHead).toList();

		ArrayDeque<CommitGraphNode> nodesToProcess = new ArrayDeque<>(headNodes);
		Set<CommitGraphNode> processedNodes = new HashSet<>();
		while (!nodesToProcess.isEmpty()) {
			CommitGraphNode node = nodesToProcess.pop();
			boolean isNewNode = processedNodes.add(node);
			if (isNewNode && !node.hasBranchNameSet()) {
				// We run this loop multiple times if rollbacks are issued. Nodes that already had their labels removed
				// in a previous run should not be processed in the current one too, to avoid spurious errors.
				nodesToProcess.addAll(node.getParents());
				branchNamesByCommitName.remove(node.getName());
			}
		}
	}

	@Override
	protected void updateLiveBranches(ICommitTree commitTree) throws RepositoryException {
		// Live branches are those with a head commit according to the labeler, filtered to
		// included branches and the default branch.
		commitTree.setLiveBranchNames(
				CollectionUtils.filter(branchLabeler.extractBranchesWithHeadCommit().values(),
						this::isBranchNameIncludedOrDefaultBranch));
	}

	/**
	 * Labels all nodes without an assigned branch with anonymous branch names.
	 */
	private static void labelCommitsWithAnonymousBranchNames(Map<String, CommitGraphNode> nodesByName,
			Map<String, String> branchNamesByCommitName) {
		// Only nodes still without a label are considered.
		List<CommitGraphNode> nodesWithoutBranch = CollectionUtils.filter(nodesByName.values(),
				node -> node.getBranchName() == null);

		// We iterate newest to oldest, so that an anonymous branch is named after its newest unlabeled commit and
		// covers the unlabeled first-parent ancestors of that commit
		nodesWithoutBranch.sort(Comparator.comparingLong(CommitGraphNode::getCommitTimestamp)
				.thenComparing(CommitGraphNode::getName).reversed());

		for (CommitGraphNode node : nodesWithoutBranch) {
			if (node.getBranchName() != null) {
				// the previous iteration has already labeled this node, no further labeling necessary
				continue;
			}

			// The name is derived from the commit's SHA by GitRefUtils. Example: unlabeled C3
			// (time 30) with first parent C2 (time 20) and labeled C1 gives C3 and C2 the name
			// derived from C3.
			String branchName = GitRefUtils.createAnonymousBranchName(node.getName());
			CommitGraphNode nextNodeToLabel = node;

			// Assign the anonymous branch name to this node and all of its first-parent ancestors until a labeled
			// parent is found
			while (nextNodeToLabel != null && nextNodeToLabel.getBranchName() == null) {
				nextNodeToLabel.setBranchName(branchName);
				branchNamesByCommitName.put(nextNodeToLabel.getName(), branchName);
				nextNodeToLabel = nextNodeToLabel.getFirstParent();
			}
		}
	}

	private static void deleteNode(Map<String, CommitGraphNode> nodesByName, CommitGraphNode node) {
		// Detaches the node from its graph neighbours before removing its map entry.
		node.remove();
		nodesByName.remove(node.getName());
	}

	private Set<String> getExistingCommitsOrRaiseRollbackException(ICommitTree commitTree,
			Map<String, CommitGraphNode> nodesByName)
			throws RepositoryNeedsRollbackException, StorageException {
		// Collects, per branch of the commit tree, the earliest rollback point among inconsistent
		// nodes, together with the warning for that node.
		Map<String, Long> rollbackTo = new HashMap<>();
		Map<String, String> warningsByBranch = new HashMap<>();
		Set<String> existingCommits = new HashSet<>();
		for (ICommitTreeNode commitNode : commitTree.getAllNodes()) {
			String commitName = commitNode.getRevision().getRevision();
			existingCommits.add(commitName);
			Pair<Boolean, String> isConsistentAndWarning = isConsistent(commitNode, nodesByName.get(commitName));
			// Inconsistent nodes without an adjusted timestamp cause no rollback.
			if (!isConsistentAndWarning.getFirst() && commitNode.getAdjustedTimestamp().isPresent()) {
				String branchName = commitNode.getRevision().getBranchName();
				// Keeps the minimum of adjusted timestamp minus one per branch. Example:
				// inconsistent nodes on "feature" at 1000 and then 800 give 999 and then 799.
				rollbackTo.merge(branchName, commitNode.getAdjustedTimestamp().getAsLong() - 1, Math::min);
				// The warning is replaced whenever this node sets or matches the current minimum,
				// so the stored warning belongs to the earliest node; on equal timestamps the
				// later node wins.
				if (rollbackTo.get(branchName) == commitNode.getAdjustedTimestamp().getAsLong() - 1) {
					warningsByBranch.put(branchName, isConsistentAndWarning.getSecond());
				}
			}
		}

		if (!rollbackTo.isEmpty()) {
			raiseRollbackException(rollbackTo, warningsByBranch);
		}
		// Holds every commit already in the tree, consistent or not; insertion skips these.
		return existingCommits;
	}

	private void raiseRollbackException(Map<String, Long> rollbackTo,
			Map<String, String> warningsByBranch) throws StorageException, RepositoryNeedsRollbackException {
		StringBuilder builder = new StringBuilder(
				"Performing rollback to compensate for changed git structure. Reasons:");
		for (String warning : warningsByBranch.values()) {
			builder.append("\n").append(warning);
		}
		String rollbackReason = builder.toString();
		// The reason is logged only when the postponed rollback index has no entry with the same
		// text, which avoids repeated warnings for the same rollback.
		if (!gitParameters.getPostponedRollbackIndex().hasEntryWithSameReason(rollbackReason)) {
			LOGGER.warn(rollbackReason);
		}
		RepositoryNeedsRollbackException repositoryNeedsRollbackException = new RepositoryNeedsRollbackException(
				rollbackReason, rollbackTo);
		// The dump runs before the throw so the state that caused the rollback is recorded.
		onRepositoryNeedsRollbackException(repositoryNeedsRollbackException);
		throw repositoryNeedsRollbackException;
	}

	/**
	 * Checks that the commit node is identical (same branch, same parents) to the existing node.
	 */
	private Pair<Boolean, String> isConsistent(ICommitTreeNode commitNode, CommitGraphNode gitNode) {
		// A commit in the tree but not in the filtered graph counts as inconsistent.
		if (gitNode == null) {
			return Pair.createPair(false, "Encountered commit that is not present in the git repository any more: "
					+ commitNode + ". This was likely removed by a rebase or force push operation.");
		}
		String commitTreeBranchName = commitNode.getRevision().getBranchName();
		if (!commitTreeBranchName.equals(gitNode.getBranchName())) {
			// A different label counts as inconsistent either way. The labeler's suggestions only
			// choose the message: when the git label ranks higher, the message points to a
			// fast-forward merge.
			if (branchLabeler.getSuggestions().hasHigherImportance(gitNode.getBranchName(), commitTreeBranchName)) {
				return Pair.createPair(false, "Overwritten branch " + commitTreeBranchName + " with "
						+ gitNode.getBranchName() + " likely caused by a fast-forward merge.");
			}
			return Pair
					.createPair(false,
							"Branch name inconsistent between commit tree and git:\n\tCommit Tree: "
									+ commitNode.getRevision() + "\n"
									+ "\tGit:         " + gitNode.getName() + "@"
									+ gitNode.getBranchName());
		}
		Set<String> commitParents = CollectionUtils.mapToSet(commitNode.getParentRevisions(),
				CommitTreeRevision::getRevision);
		List<String> gitParents = CollectionUtils.map(gitNode.getParents(), CommitGraphNode::getName);
		// Passes when every git parent appears among the commit tree parents. Order is ignored,
		// and extra parents on the tree side do not fail the check.
		boolean parentListsEqual = commitParents.containsAll(gitParents);
		String warning = "";
		if (!parentListsEqual) {
			warning = "Parent commits in commit tree do not match parents in git.\n\tCommit Tree: " + commitNode
					+ "\n" + "\tGit:         " + gitParents;
		}
		return Pair.createPair(parentListsEqual, warning);
	}

	/** Adds all new commits to the {@link ICommitTree} from oldest to newest (topological order). */
	private Set<ICommitTreeNode> insertNewNodesIntoCommitTree(ICommitTree commitTree,
			Map<String, CommitGraphNode> nodesByName, Set<String> existingCommits) throws StorageException {
		Set<ICommitTreeNode> addedNodes = new HashSet<>();
		// Topological order adds parents before their children.
		for (CommitGraphNode node : CommitGraphNode.topSort(nodesByName.values())) {
			if (existingCommits.contains(node.getName())) {
				continue;
			}
			List<CommitTreeRevision> parentRevisions = CollectionUtils.map(node.getParents(),
					parent -> new CommitTreeRevision(parent.getName(), parent.getBranchName()));

			addedNodes.add(commitTree.addNode(new CommitTreeRevision(node.getName(), node.getBranchName()),
					node.getCommitTimestamp(), parentRevisions, LOGGER::warn));
		}
		onPostInsertCommitTreeNodes(commitTree);
		// The returned set cannot be modified.
		return CollectionUtils.asUnmodifiable(addedNodes);
	}

	private static void connectResurrectedBranch(CommitGraphNode currentNode,
			CommitGraphNode reachableNode) {
		LOGGER.warn(
				"While processing commit {}, a virtual parent reference to commit {} was created, since they belong to " +
						"the same branch ({}) but do not yet share an ancestor relation.\nThis will affect the " +
						"change set and findings of this commit, but in cases of resurrected branches, it is necessary in order to " +
						"keep the history of the previously deleted branch around and to avoid rollbacks.\n" +
						"If you prefer a stricter alignment with the actual git repository history, set the system property \"{}=false\". " +
						"In these cases, a rollback will then occur which will remove the old branch reference.",
				currentNode.getName(), reachableNode.getName(), currentNode.getBranchName(),
				MelnevoSystemProperties.GIT_KEEP_RESURRECTED_BRANCH_HISTORY.getName());

		// Add as first parent because this is conceptually "closest" to the current node.
		currentNode.addAsFirstParent(reachableNode);
	}

	/**
	 * Returns the closest ancestor of the given node that is on the same branch. This is a breadth-first search and
	 * there could be more commits between those
	 */
	private static @Nullable CommitGraphNode getClosestReachableNodeFromSameBranch(CommitGraphNode node) {
		// Breadth-first search that starts at the direct parents, so the nearest same-branch
		// ancestor by generation is found. It returns null when no ancestor shares the branch.
		Queue<CommitGraphNode> queue = new ArrayDeque<>(node.getParents());
		Set<CommitGraphNode> queuedNodes = new HashSet<>();
		while (!queue.isEmpty()) {
			CommitGraphNode reachableNode = queue.poll();
			if (Objects.equals(reachableNode.getBranchName(), node.getBranchName())) {
				return reachableNode;
			}

			for (CommitGraphNode parent : reachableNode.getParents()) {
				// Only nodes queued for the first time are added, so shared ancestors are visited
				// once.
				if (queuedNodes.add(parent)) {
					queue.add(parent);
				}
			}
		}

		return null;
	}

	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision, CommitTreeRevision parentRevision)
			throws RepositoryException {
		// Only the revision is synchronized; the parent commit is read without a sync check.
		synchronizeIfNecessary(revision.getRevision());
		RevCommit commit = repository.getCommit(revision.getRevision());
		// The timestamp is computed the same way as for graph nodes, so change sets and tree nodes
		// agree.
		long commitTimestamp = new GitCommitGraphNode(commit).getCommitTimestamp();
		RepositoryChangeSet changes = new RepositoryChangeSet(revision.getRevision(),
				new CommitDescriptor(revision.getBranchName(), commitTimestamp), commit.getAuthorIdent().getName(),
				commit.getFullMessage(), getCodePatternSupport(), analysisStart.toEpochMilli());
		// Change entries are built from the diff between the commit and its parent, descending
		// into submodules up to the configured depth.
		repository.createChangeEntries(commit, repository.getCommit(parentRevision.getRevision()), changes,
				parentRevision.getBranchName(), "", gitParameters.getSubModuleRecursionDepth());

		return changes;
	}

	@Override
	public boolean supportsSkipping() {
		// Always true for this connection.
		return true;
	}

	@Override
	public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
		synchronizeIfNecessary(revision.getRevision());
		return crawl(repository.getCommit(revision.getRevision()));
	}

	private void synchronizeIfNecessary(@Nullable String revision) throws RepositoryException {
		// A null revision or the revision already handled needs no work.
		if (revision == null || revision.equals(lastSynchronizedRevision)) {
			// already synchronized
			return;
		}

		// A fetch happens only when the clone does not know the commit.
		if (repository.getOptionalCommit(revision).isEmpty()) {
			// Unknown commit, try sync
			doSynchronize();
		}

		// Recorded even if the fetch did not bring the commit in, so a later request for the same
		// revision does not fetch again.
		lastSynchronizedRevision = revision;
	}

	/**
	 * Synchronizes the local clone using the ref specs and updates the cross-repository source branches. Failures are
	 * logged and the local state is kept.
	 */
	public void doSynchronize() throws RepositoryException {
		LOGGER.traceEntry("Synchronizing repository '{}'.", getRepository().getDirectory());

		// The pre and post hooks run whether or not synchronization fails.
		onPreSynchronize();

		try {
			// If the ref-spec fetch throws, the cross-repository branch update and the success
			// hook are skipped.
			synchronizeUsingRefSpecs();
			synchronizeCrossRepositorySourceBranches();
			onSynchronizeSuccessful();
		} catch (RepositoryException e) {
			// Errors are logged with the down-connector marker and not rethrown, so callers
			// continue with the local state.
			LOGGER.atError().withMarker(LoggingUtils.DOWN_CONNECTOR_STATUS).withThrowable(e)
					.log("Failed to synchronize repository '{}'. Continuing with local changes.",
							getRepository().getDirectory());
		}

		onPostSynchronize();

		LOGGER.traceExit("Finished synchronization of repository '{}'.", getRepository().getDirectory());
	}

	@VisibleForTesting
	protected void synchronizeUsingRefSpecs() throws RepositoryException {
		LOGGER.trace("Synchronizing repository '{}' with ref specs.", getRepository());
		// Combines subclass specs, user-requested specs and cross-repository source branch specs
		// into one set, so duplicates are fetched once.
		repository.synchronize(
				CollectionUtils.unionSet(getRefSpecs(), getUserRequestedRefSpecs(), getCrossRepoSourceBranchRefs()));
	}

	private Collection<RefSpec> getUserRequestedRefSpecs() {
		// Each configured string is parsed as a JGit ref spec.
		return CollectionUtils.map(gitParameters.getUserRequestedRefSpecs(), RefSpec::new);
	}

	private Collection<RefSpec> getCrossRepoSourceBranchRefs() {
		try {
			List<RefSpec> activeBranches = gitParameters.getCrossRepositoryMergeRequestSourceBranchesIndex()
					.readAllActiveBranches().stream()
					.map(sourceBranch -> "+%s:%s".formatted(sourceBranch.remoteRef(), sourceBranch.remoteRef()))
					.map(RefSpec::new)
					.toList();
			LOGGER.debug("Found {} active cross-repository source branches.", activeBranches::size);
			LOGGER.trace("Fetching the following cross-repository source branch ref specs: [{}]",
					activeBranches.stream()
							.map(RefSpec::toString)
							.map(StringUtils::surroundWithSingleQuotes)
							.collect(Collectors.joining(", "))
			);
			return activeBranches;
		} catch (StorageException e) {
			// A storage failure leaves out the cross-repository specs but does not stop the fetch.
			LOGGER.error("Failed to read cross-repository merge request source branches from index; they will not be updated.", e);
			return CollectionUtils.emptyList();
		}
	}

	private void synchronizeCrossRepositorySourceBranches() {
		LOGGER.trace("Synchronizing cross-repository source branches for repository '{}'.", getRepository());
		// Inactive branches are deleted before active ones are updated.
		deleteInactiveCrossRepoSourceBranches();
		updateActiveCrossRepoSourceBranches();
	}

	private void updateActiveCrossRepoSourceBranches() {
		UnmodifiableList<CrossRepositoryMergeRequestSourceBranch> activeBranches = getActiveCrossRepoSourceBranches();
		// A Git handle is opened only when there is work, and try-with-resources closes it.
		if (activeBranches.isEmpty()) {
			return;
		}

		try (Git git = repository.createGit()) {
			// Failures are handled per branch, so one failing branch does not stop the others.
			activeBranches.forEach(sourceBranch -> updateCrossRepoSourceBranch(git, sourceBranch));
		}
	}

	private UnmodifiableList<CrossRepositoryMergeRequestSourceBranch> getActiveCrossRepoSourceBranches() {
		try {
			return gitParameters.getCrossRepositoryMergeRequestSourceBranchesIndex().readAllActiveBranches();
		} catch (StorageException e) {
			LOGGER.error("Failed to read cross-repository merge request source branches from index; they will not be updated.", e);
			return CollectionUtils.emptyList();
		}
	}

	private static void updateCrossRepoSourceBranch(Git git, CrossRepositoryMergeRequestSourceBranch sourceBranch) {
		try {
			forceCreateBranch(git, sourceBranch.localBranchName(), sourceBranch.remoteRef());
		} catch (GitAPIException | JGitInternalException e) {
			LOGGER.error("Failed to create local branch for merge request source branch '{}'. " +
					"This merge request will not be analyzed.", sourceBranch, e);
		}
	}

	private static void forceCreateBranch(Git git, String branchName, String remoteRef) throws GitAPIException,
			JGitInternalException {
		try {
			LOGGER.debug("Force creating branch '{}' from remote ref '{}'.", branchName, remoteRef);
			// Force mode resets an existing local branch to the remote ref instead of failing.
			git.branchCreate().setName(branchName).setForce(true).setStartPoint(remoteRef).call();
		} catch (JGitInternalException e) {
			// JGit may report NO_CHANGE even though the branch was created as expected, so this error is ignored.
			if (e.getMessage().contains("Create branch returned unexpected result NO_CHANGE")) {
				LOGGER.trace("Ignoring unexpected result NO_CHANGE error from JGit.", e);
			} else {
				throw e;
			}
		}
	}

	private void deleteInactiveCrossRepoSourceBranches() {
		UnmodifiableList<CrossRepositoryMergeRequestSourceBranch> branchesToCleanup = getCrossRepoSourceBranchesToCleanup();
		if (branchesToCleanup.isEmpty()) {
			return;
		}

		try (Git git = repository.createGit()) {
			branchesToCleanup.forEach(sourceBranch -> deleteCrossRepoSourceBranch(git, sourceBranch));
		}
	}

	private void deleteCrossRepoSourceBranch(Git git, CrossRepositoryMergeRequestSourceBranch sourceBranch) {
		CrossRepositoryMergeRequestSourceBranchesIndex crossRepoMergeRequestSourceBranchesIndex = gitParameters.getCrossRepositoryMergeRequestSourceBranchesIndex();
		try {
			// The local branch is deleted before the index entry is removed. If deletion throws,
			// the removal is skipped and the entry remains in the index.
			git.branchDelete().setForce(true).setBranchNames(sourceBranch.localBranchName()).call();
			crossRepoMergeRequestSourceBranchesIndex.removeBranch(sourceBranch);
		} catch (GitAPIException e) {
			LOGGER.error("Failed to delete cross-repository merge request source branch '{}'.", sourceBranch, e);
		} catch (StorageException e) {
			LOGGER.warn("Failed to clean up store '{}' after branch deletion.",
					crossRepoMergeRequestSourceBranchesIndex.getName(), e);
		}
	}

	private UnmodifiableList<CrossRepositoryMergeRequestSourceBranch> getCrossRepoSourceBranchesToCleanup() {
		try {
			return gitParameters.getCrossRepositoryMergeRequestSourceBranchesIndex().readAllInactiveBranches();
		} catch (StorageException e) {
			LOGGER.error("Failed to read inactive cross-repository source branches from index.", e);
			return CollectionUtils.emptyList();
		}
	}

	protected void onSynchronizeSuccessful() throws RepositoryException {
		// do nothing by default
	}

	/** Determines the relevant files for the given revision contained by this entry. */
	private Set<String> crawl(RevCommit commit) throws RepositoryException {
		// Lists the relevant files of the commit, including submodules up to the configured depth.
		return repository.crawl(commit, gitParameters.getSubModuleRecursionDepth());
	}

	@Override
	public byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {
		synchronizeIfNecessary(revision.getRevision());
		// An absent path yields null rather than an empty array.
		return repository.getContent(path, revision.getRevision(), gitParameters.getSubModuleRecursionDepth())
				.orElse(null);
	}

	@Override
	public Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision revision,
			List<CommitTreeRevision> parentRevisions)
			throws RepositoryException {
		synchronizeIfNecessary(revision.getRevision());
		RevCommit commit = repository.getCommit(revision.getRevision());
		return new Pair<>(commit.getAuthorIdent().getName(), commit.getFullMessage());
	}

	@Override
	public String getEmail(CommitTreeRevision revision, List<CommitTreeRevision> parentRevisions)
			throws RepositoryException {
		synchronizeIfNecessary(revision.getRevision());
		RevCommit commit = repository.getCommit(revision.getRevision());
		return commit.getAuthorIdent().getEmailAddress();
	}

	private boolean shouldExpandBasedOnPassedTimeSinceLastExpansion() throws StorageException {
		// True when nothing is stored or the stored instant lies more than one hour back. Example:
		// last expansion 90 minutes ago gives true, 30 minutes ago gives false.
		return gitParameters.getGitInfoIndex().getLastCommitTreeExpansion()
				.map(instant -> instant.isBefore(
						Instant.now().minus(MAXIMUM_TIME_BETWEEN_COMMIT_TREE_EXPANSIONS)))
				.orElse(true); // nothing was stored, so we should expand
	}

	private void storeLastExpansionTimestamp() throws StorageException {
		// Written only at the end of a successful expansion.
		gitParameters.getGitInfoIndex().setLastCommitTreeExpansion(Instant.now());
	}

	@Override
	public void close() {
		// Closing releases the underlying repository.
		if (repository != null) {
			repository.close();
		}
	}

	/** Since Git and Gerrit connection cannot be differentiated by inspecting the instances, this is needed. */
	public boolean isGerritConnection() {
		// Overridden by the Gerrit connection to return true.
		return false;
	}

	protected void updateBranchPointerIndexFromGitRepository(Map<String, CommitGraphNode> nodesByName)
			throws RepositoryException {
		Map<String, String> branchToShaMap = new HashMap<>();

		GitBranchPointerIndex gitBranchPointerIndex = gitParameters.openBranchPointerIndex();
		// Both the Git handle and the RevWalk are closed by try-with-resources.
		try (Git git = new Git(getRepository());
				RevWalk revWalk = new RevWalk(getMainRepository().getRepository())) {
			// Lists local and remote-tracking branches; the checks below keep only local ones.
			List<Ref> refs = git.branchList().setListMode(ListBranchCommand.ListMode.ALL).call();
			for (Ref ref : refs) {
				String branchName = ref.getName();

				// Remote-tracking refs of any remote fail the refs/heads/ check below as well.
				if (branchName.startsWith("refs/remotes/origin/")) {
					continue;
				}
				if (!branchName.startsWith("refs/heads/")) {
					// only branch names must be stored.
					continue;
				}
				// Example: "refs/heads/feature/x" is stored as "feature/x".
				branchName = StringUtils.stripPrefix(branchName, "refs/heads/");
				if (branchName.equals("HEAD")) {
					continue;
				}

				Optional<RevCommit> commit = determineCommitFromRef(ref, revWalk);
				// A branch whose tip was filtered out of the graph is not recorded.
				if (commit.isPresent() && nodesByName.containsKey(commit.get().getName())) {
					// only store branches whose head commit is part of the commit graph
					branchToShaMap.put(branchName, commit.get().getName());
				}
			}
			// The whole lookup is written in one call, after all refs have been checked.
			gitBranchPointerIndex.storeBranchPointerLookup(branchToShaMap);
		} catch (GitAPIException | IOException | StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/** See comment in {@link GerritRepositoryConnection#getGerritMinimalCreationTimestamp()}. */
	public Long getGerritMinimalCreationTimestamp() {
		// For GitRepositoryConnection, this special treatment is not required. It is only relevant for
		// GerritRepositoryConnection.
		return null;
	}

	/** Stores a failed fetch attempt for the given missing ref. */
	public void storeFailedFetch(String missingRef) throws StorageException {
		// The stored entries are what getFailedFetchCount reads in isBelowFailedFetchThreshold,
		// keyed there by the ref spec source.
		gitParameters.getGitInfoIndex().storeFailedFetch(missingRef);
	}

	public Collection<RefSpec> filterIgnoredRefSpecs(Collection<RefSpec> refSpecs) {
		// Re-reads the active cross-repository branches from the index on each call. Those specs
		// are kept even when over the failure limit.
		Set<RefSpec> crossRepoSourceBranchRefs = new HashSet<>(getCrossRepoSourceBranchRefs());
		return refSpecs.stream()
				.filter(refSpec -> isBelowFailedFetchThreshold(refSpec) || crossRepoSourceBranchRefs.contains(refSpec))
				.toList();
	}

	private boolean isBelowFailedFetchThreshold(RefSpec refSpec) {
		try {
			// Inclusive comparison. With the default limit of 5, a ref with 5 failures is still
			// fetched and one with 6 is dropped.
			return gitParameters.getGitInfoIndex().getFailedFetchCount(refSpec.getSource()) <= readFailedFetchThreshold();
		} catch (StorageException e) {
			LOGGER.error("Failed to read failed fetch count for ref spec '{}'. Will attempt to fetch ref.", refSpec,
					e);
			// If the count cannot be read, the ref is fetched rather than dropped.
			return true;
		}
	}

	@VisibleForTesting
	static long readFailedFetchThreshold() {
		// Reads the property on each call, so a changed limit applies without a restart; the
		// default is 5.
		return SystemPropertyUtils.getSystemPropertyAsLong(
				FAILED_FETCH_LIMIT_PROPERTY_NAME,
				FAILED_FETCH_LIMIT_DEFAULT_VALUE
		);
	}

	/** Requests a garbage collection on this git repository. */
	public void requestGarbageCollection() throws StorageException {
		// The request is keyed by the path of the repository's git directory.
		gitParameters.getPendingGarbageCollectionIndex().requestGC(getRepository().getDirectory().toString());
	}

	// GIT REPOSITORY DEBUG DUMP HOOKS

	private void onPreSynchronize() {
		// Records the repository before the fetch so the dump can show what synchronization
		// changed.
		repoDumper.recordRepositoryState(EGitRepositoryDumpState.PRE_SYNCHRONIZE, repository);
	}

	private void onPostSynchronize() {
		repoDumper.recordRepositoryState(EGitRepositoryDumpState.POST_SYNCHRONIZE, repository);
	}

	private void onPreLabel(ICommitTree commitTree, Map<String, String> branchNamesByCommitName,
			String initialDefaultBranchRootRevision) {
		repoDumper.recordCommitTree(EGitRepositoryDumpState.PRE_LABEL, commitTree);
		repoDumper.recordBranchNamesByCommitName(EGitRepositoryDumpState.PRE_LABEL, branchNamesByCommitName);
		repoDumper.recordInitialDefaultBranchRootRevision(EGitRepositoryDumpState.PRE_LABEL,
				initialDefaultBranchRootRevision);
	}

	private void onCommitGraphCreated(Map<String, CommitGraphNode> nodesByName) {
		// Recorded under the pre-label state, because the graph has not been labeled yet at this
		// point.
		repoDumper.recordCommitGraph(EGitRepositoryDumpState.PRE_LABEL, nodesByName);
	}

	private void onPostLabel(ICommitTree commitTree, Map<String, String> branchNamesByCommitName) {
		repoDumper.recordCommitTree(EGitRepositoryDumpState.POST_LABEL, commitTree);
		repoDumper.recordBranchNamesByCommitName(EGitRepositoryDumpState.POST_LABEL, branchNamesByCommitName);
	}

	private void onPreFilterGitTree(Map<String, CommitGraphNode> nodesByName) {
		repoDumper.recordCommitGraph(EGitRepositoryDumpState.PRE_FILTER_GIT_TREE, nodesByName);
	}

	private void onPostFilterGitTree(Map<String, CommitGraphNode> nodesByName) {
		repoDumper.recordCommitGraph(EGitRepositoryDumpState.POST_FILTER_GIT_TREE, nodesByName);
	}

	private void onPostInsertCommitTreeNodes(ICommitTree commitTree) {
		repoDumper.recordCommitTree(EGitRepositoryDumpState.POST_INSERT_COMMIT_TREE_NODES, commitTree);
	}

	private void onRepositoryNeedsRollbackException(RepositoryNeedsRollbackException rollbackException) {
		repoDumper.recordRollbackException(rollbackException);
		// Dumps immediately on every rollback, independent of the debug dump request flag.
		repoDumper.performDump();
	}

	// END GIT REPOSITORY DEBUG DUMP HOOKS
}
