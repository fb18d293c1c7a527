package com.melnevo.index.external.update;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.PostStepParameterInjection;
import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.analysis.trigger.IPreAnnouncingAnalysisStep;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.analysis.trigger.configuration.SchedulingConfiguration;
import com.melnevo.core.committree.CommitSchedulingResult;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.ECommitTreeNodeState;
import com.melnevo.core.committree.IChangeRetrieverCommitTree;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.index.precommit.PreCommitRequestChangeRetriever;
import com.melnevo.index.repository.ChangeRetrieverUtils;
import com.melnevo.index.repository.FirstCodeCommitIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.TimestampAdjustmentIndex;
import com.melnevo.index.repository.committree.ICommitTreeNodeAdjuster;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Base class for change retrievers that handle external uploads.
 */
@NullMarked
public abstract class ExternalUploadChangeRetrieverBase extends ChangeRetrieverAnalysisStep implements
		IPreAnnouncingAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected TimestampAdjustmentIndex timestampAdjustmentIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected FirstCodeCommitIndex firstCodeCommitIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected RepositoryRevisionIndex repositoryRevisionIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex projectMetaIndex;

	/** Default branch name of the melnevo project as per {@link MetaIndex#getDefaultBranchName()}. */
	private String defaultBranchName;

	private IChangeRetrieverCommitTree commitTree;

	/** Initializes the default branch name and the commit tree. */
	@PostStepParameterInjection
	private void initFields() throws StorageException {
		this.defaultBranchName = projectMetaIndex.getDefaultBranchName();
		this.commitTree = getCommitTreeIndex().loadTree();
	}

	/**
	 * Expands the commit tree with the commits from {@link #getExternalUploadCommits()}, adjusts the timestamps of
	 * its nodes, extracts the schedulable commits and persists the commit tree.
	 * <p>
	 * The returned {@link IPostTriggerAction}s are created for the scheduled commits, followed by the actions from
	 * {@link #getAdditionalPostTriggerActions()}.
	 */
	protected Collection<? extends IPostTriggerAction.IChangeRetrieverPostTriggerAction> executeChangeRetriever()
			throws Exception {
		// Storage and repository failures are logged and yield no actions, so the tree stays as
		// last persisted and the next periodic run retries. A rollback request instead replaces
		// all scheduled actions.
		try {
			ICommitTreeNodeAdjuster commitTreeNodeAdjuster = getCommitTreeNodeAdjuster();
			expandCommitTree();
			// Timestamps are adjusted after expansion so that newly added nodes are covered as
			// well, and before extraction so that scheduling sees the adjusted values.
			commitTreeNodeAdjuster.adjustTimestamps(commitTree.getAllRawNodes());
			CommitSchedulingResult commitSchedulingResult = commitTree.extractAndUpdateSchedulableCommits();
			// The tree is persisted only after extraction, so node states updated by the
			// extraction are stored together with the new nodes.
			commitTree.persist();
			List<IPostTriggerAction.IChangeRetrieverPostTriggerAction> actions = new ArrayList<>(
					commitSchedulingResult.changeRetrieverActions(
							getUploadType().getChangePersisterClass(), getUploadType().getConnectorId()));
			actions.addAll(getAdditionalPostTriggerActions());

			return actions;
		} catch (RepositoryNeedsRollbackException e) {
			return ChangeRetrieverUtils.createRollbackRequestForExceptions(null, e);
		} catch (StorageException | RepositoryException e) {
			LOGGER.error(e.getMessage(), e);
		}
		return Collections.emptyList();
	}

	/**
	 * Returns the commit tree node adjuster.
	 */
	protected ICommitTreeNodeAdjuster getCommitTreeNodeAdjuster() throws StorageException {
		Map<String, Long> branchToFirstCodeCommit = firstCodeCommitIndex.getBranchToFirstCodeCommitMapping();
		return new SkipNodesBeforeFirstCodeCommit(timestampAdjustmentIndex, branchToFirstCodeCommit,
				this::reportSkippedNode);
	}

	/**
	 * Reports a skipped node.
	 */
	protected void reportSkippedNode(CommitTreeNode node) {
		// do nothing by default
	}

	/**
	 * Returns additional post-trigger actions.
	 */
	protected Collection<? extends IPostTriggerAction.IChangeRetrieverPostTriggerAction> getAdditionalPostTriggerActions() {
		return Collections.emptyList();
	}

	/**
	 * Seeds the scheduling graph with external upload commits. Adds new nodes to the already existing commit tree.
	 *
	 * @throws RepositoryException if accessing the underlying storage system fails.
	 */
	private void expandCommitTree() throws RepositoryException {
		try {
			expandCommitTreeFromBaseStore(commitTree);
		} catch (StorageException e) {
			throw new RepositoryException("Had changes in underlying storage system: " + e.getMessage(), e);
		}
	}

	/**
	 * Expands the commit tree with nodes derived from external uploads.
	 */
	private void expandCommitTreeFromBaseStore(IChangeRetrieverCommitTree commitTree)
			throws StorageException, RepositoryNeedsRollbackException {
		// Natural order is required because addNode takes the latest contained revision of a
		// branch as the single parent, so commits of one branch must be added oldest first.
		List<CommitDescriptor> commits = CollectionUtils.sort(getExternalUploadCommits(), Comparator.naturalOrder());

		// This runs before any node is added, so nodes for vanished uploads are removed or rolled
		// back before new ones are attached to them.
		checkForRollbackDueToDeletedCommits(commitTree, commits);

		List<CommitDescriptor> commitsThatNodesWereAddedFor = new ArrayList<>();
		for (CommitDescriptor commit : commits) {
			Optional<ICommitTreeNode> addedNode = addNode(commitTree, commit);
			if (addedNode.isPresent()) {
				commitsThatNodesWereAddedFor.add(commit);
			}
		}

		processCommitsAfterNodesWereAdded(commitsThatNodesWereAddedFor);
		// Only commits that actually received a node are recorded. Commits already in the tree or
		// rejected as inconsistent are left out.
		updateRepositoryRevisionIndex(commitsThatNodesWereAddedFor);
	}

	/**
	 * Updates the repository revision index with the given commits.
	 */
	private void updateRepositoryRevisionIndex(List<CommitDescriptor> addedCommits) throws StorageException {
		EExternalUploadType uploadType = getUploadType();
		repositoryRevisionIndex.setKnownRepositoryCommits(addedCommits.stream()
				.collect(PairList.toPairList(
						c -> new RepositoryRevisionIndex.RevisionAndRepository(uploadType.getRevisionName(c),
								uploadType.getConnectorId()), Function.identity())));
	}

	/**
	 * Checks that all nodes of the commit tree correspond to one of the given commits.
	 * <p>
	 * Unprocessed nodes without a corresponding commit are removed from the commit tree. For processed nodes
	 * without a corresponding commit, a {@link RepositoryNeedsRollbackException} is thrown that rolls back each
	 * affected branch to just before its earliest such node.
	 */
	private static void checkForRollbackDueToDeletedCommits(IChangeRetrieverCommitTree commitTree,
			Collection<CommitDescriptor> commits) throws RepositoryNeedsRollbackException, StorageException {
		// Membership tests run once per tree node, so a non-set collection is copied into a hash
		// set for constant-time lookup.
		Set<CommitDescriptor> rawCommits = commits instanceof Set ? (Set<CommitDescriptor>) commits
				: new HashSet<>(commits);

		boolean removeUnprocessedNodes = false;
		Map<String, Long> rollbackMap = new HashMap<>();
		for (ICommitTreeNode node : commitTree.getAllNodes()) {
			CommitDescriptor nodeCommit = node.getCommitDescriptorWithOriginalTimestamp();

			if (!rawCommits.contains(nodeCommit)) {
				if (node.getState() == ECommitTreeNodeState.UNPROCESSED) {
					// Unprocessed nodes are removed instead of rolling back the branch, as they have not been
					// processed yet.
					removeUnprocessedNodes = true;
				} else {
					// The rollback target is one millisecond before the vanished commit, so that
					// commit itself is reverted. Merging with min keeps the earliest target per
					// branch, e.g. vanished processed nodes at 1000 and 800 give 799.
					rollbackMap.merge(nodeCommit.getBranchName(), nodeCommit.getTimestamp() - 1, Long::min);
				}
			}
		}

		if (removeUnprocessedNodes) {
			// Persisting immediately keeps the removal even if the rollback exception below aborts
			// the run.
			commitTree.removeUnprocessedNodes();
			commitTree.persist();
		}

		if (!rollbackMap.isEmpty()) {
			throw new RepositoryNeedsRollbackException(
					"Rollback due to changed external upload commits", rollbackMap);
		}
	}

	/**
	 * Adds the given {@link CommitDescriptor} to the given {@link IChangeRetrieverCommitTree} and returns the
	 * resulting {@link ICommitTreeNode}. If the given commit already belongs to the commit tree an empty
	 * {@link Optional} is returned.
	 * <p>
	 * If a previously unknown commit for a branch is inserted into the scheduling graph after a commit of the
	 * same branch with a newer timestamp was already inserted, a {@link RepositoryNeedsRollbackException} is
	 * thrown.
	 * <p>
	 * If, for any other reason, a commit cannot be added to the commit tree, an empty {@link Optional} is returned.
	 */
	private Optional<ICommitTreeNode> addNode(IChangeRetrieverCommitTree commitTree, CommitDescriptor commit)
			throws RepositoryNeedsRollbackException, StorageException {
		// A node is identified by its original timestamp and branch, so re-reading the same upload
		// is a no-op.
		if (commitTree.getNodeByRevision(toCommitTreeRevision(commit)) != null) {
			return Optional.empty();
		}
		String branchName = commit.getBranchName();
		Optional<CommitTreeRevision> latestContainedRevisionForBranch = commitTree
				.getLatestContainedRevisionForBranch(branchName)
				.map(revision -> new CommitTreeRevision(revision, branchName));
		if (latestContainedRevisionForBranch.isPresent()) {
			ICommitTreeNode latestContainedNodeForBranch = latestContainedRevisionForBranch
					.map(commitTree::getNodeByRevision)
					.orElseThrow(() -> new IllegalStateException(
							"Did not find node for revision: %s".formatted(latestContainedRevisionForBranch.get())));
			// Appending a commit older than the branch's newest node would break the time order of
			// the branch, so a rollback to just before the new commit is requested instead.
			validateLatestContainedNodeForBranchIsOlder(latestContainedNodeForBranch, commit);

		}
		// The new node's only parent is the branch's latest node, or none for the first commit on
		// a branch.
		return Optional.ofNullable(addNode(commitTree, commit,
				latestContainedRevisionForBranch.stream().toList()));
	}

	/**
	 * Hook that subclasses can use to process commits after nodes were added to the scheduling graph.
	 */
	protected void processCommitsAfterNodesWereAdded(List<CommitDescriptor> commitsThatNodesWereAddedFor)
			throws StorageException {
		// Subclasses can override this method to process commits after nodes were added to the scheduling graph.
	}

	/**
	 * Validates that the latest scheduled node for this branch is older than the given commit. Throws a
	 * {@link RepositoryNeedsRollbackException} if the node is newer.
	 */
	private static void validateLatestContainedNodeForBranchIsOlder(
			ICommitTreeNode latestContainedNodeForBranch, CommitDescriptor commit)
			throws RepositoryNeedsRollbackException {
		// Equal timestamps do not trigger a rollback. Only a strictly newer existing node does.
		if (latestContainedNodeForBranch.getOriginalTimestamp() > commit.getTimestamp()) {
			throw new RepositoryNeedsRollbackException(
					"Rollback due to changed external upload commits",
					Map.of(commit.getBranchName(), commit.getTimestamp() - 1));

		}
	}

	/**
	 * Adds a node for the given commit with the given parent revisions to the commit tree. Returns null if the commit
	 * tree reports an inconsistency.
	 */
	protected @Nullable ICommitTreeNode addNode(IChangeRetrieverCommitTree commitTree,
			CommitDescriptor commit, List<CommitTreeRevision> parentRevisions)
			throws StorageException, RepositoryNeedsRollbackException {
		try {
			return commitTree.addNode(toCommitTreeRevision(commit), commit.getTimestamp(),
					parentRevisions);
		} catch (AssertionError e) {
			LOGGER.error("Encountered inconsistency for external upload commit {}. External upload occurred on {}. "
							+ "Default branch name is {}.", commit,
					DateTimeUtils.getUiFormattedDateString(commit.getTimestamp()), defaultBranchName, e);
			return null;
		}
	}

	/**
	 * Uses the commit's unadjusted timestamp. Together with the branch name, this forms the node
	 * key.
	 */
	protected static CommitTreeRevision toCommitTreeRevision(CommitDescriptor commit) {
		return new CommitTreeRevision(commit.getTimestamp(), commit.getBranchName());
	}

	/**
	 * Returns the {@link CommitTreeIndex} to load the commit tree from.
	 */
	protected abstract CommitTreeIndex getCommitTreeIndex();

	/**
	 * Returns uploads.
	 */
	protected abstract Collection<CommitDescriptor> getExternalUploadCommits() throws StorageException;

	/**
	 * Returns the type indicating which uploads should be scanned.
	 */
	protected abstract EExternalUploadType getUploadType();

	/**
	 * Creates a {@link TriggerBuilder} with common configuration to periodically execute the external upload
	 * retriever.
	 */
	public static TriggerBuilder configurePeriodicTrigger(
			Class<? extends ExternalUploadChangeRetrieverBase> triggerClass) {
		TriggerBuilder changeTrigger = new TriggerBuilder(triggerClass);
		// The result is OUTPUT_ISOLATED concurrency with two warm-up iterations, runs for
		// post-build completeness, and a period of one minute in test mode or ten minutes
		// otherwise.
		changeTrigger.configureScheduling(config -> config.setPeriod(getPeriodicSchedulingInterval())
				.setWarmUpIterations(2)
				.setRunPostBuildCompleteness(true)
				.setConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED));
		// Lower the priority of this trigger
		if (!PreCommitRequestChangeRetriever.class.equals(triggerClass)) {
			// except for the pre-commit analysis trigger
			changeTrigger.configureScheduling(config -> config.setPriority(SchedulingConfiguration.ETriggerPriority.LOW));
		}
		return changeTrigger;
	}

	private static Duration getPeriodicSchedulingInterval() {
		if (EFeatureToggle.ENABLE_TEST_MODE.isEnabled()) {
			// Shorter interval in test mode
			return Duration.ofMinutes(1);
		}
		return Duration.ofMinutes(10);
	}
}
