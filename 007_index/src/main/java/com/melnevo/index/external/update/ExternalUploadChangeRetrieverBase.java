package com.melnevo.index.external.update;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.analysis.trigger.IPreAnnouncingAnalysisStep;
import com.melnevo.core.analysis.trigger.RichCommitDescriptor;
import com.melnevo.core.analysis.trigger.configuration.ESchedulingParameter;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.committree.CommitTree;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.ICommitTree;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.utils.HistoryUtils;
import com.melnevo.index.precommit.PreCommitUploadChangeRetriever;
import com.melnevo.index.repository.FirstCodeCommitIndex;
import com.melnevo.index.repository.RepositoryChangeRetrieverUtils;
import com.melnevo.index.repository.TimestampAdjustmentIndex;
import com.melnevo.index.repository.base.CommitTreeExpansionResult;
import com.melnevo.index.repository.committree.ICommitTreeNodeAdjuster;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * Base class for all analysis steps that process external uploads.
 */
public abstract class ExternalUploadChangeRetrieverBase extends ChangeRetrieverAnalysisStep
		implements IPreAnnouncingAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Index used to adjust the timestamps of certain commits.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	public TimestampAdjustmentIndex timestampAdjustmentIndex;

	/** Index used to keep track of the first code commit of each branch. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected FirstCodeCommitIndex firstCodeCommitIndex;
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	public CommitDescriptorIndex commitDescriptorIndex;
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex projectMetaIndex;

	/** Name of the default branch. */
	protected String defaultBranchName;

	@Override
	protected CommitDescriptor executeAndReturnCommitResult() throws StorageException, RescheduleRequestedException {
		// The scheduling commit is read before init() so a null value can be told apart later;
		// null means "only recompute hints and look for new uploads".
		CommitDescriptor originalInputCommit = getSchedulingCommit();
		init();
		try {
			// The whole tree is loaded once and every early return persists it or hands it to a
			// helper that persists it, so expansions and adjustments made here are not lost.
			CommitTree commitTree = getCommitTreeIndex().loadTree();

			if (originalInputCommit == null) {
				// If we are getting null as input commit, this means that we should recompute the hints only and check whether
				// a new upload has happened
				commitTree.resetLastExpandedTimestamp();
			}

			ICommitTreeNodeAdjuster commitTreeNodeAdjuster = getCommitTreeNodeAdjuster();
			// The last argument, 60, is passed as the polling interval in seconds, the same value
			// used in processCommitTreeNode below.
			CommitTreeNode commitTreeNode = RepositoryChangeRetrieverUtils.extractNextCommitTreeNode(
					commitTree, originalInputCommit, this::expandCommitTree, commitTreeNodeAdjuster,
					60);
			// A null node means nothing is ready to process; the tree is still persisted because
			// expansion may have added nodes.
			if (commitTreeNode == null) {
				commitTree.persist();
				return null;
			}

			// This check comes after extraction on purpose, so the tree has been expanded with new
			// uploads before hints are computed from it.
			if (originalInputCommit == null) {
				// If we are getting null as input commit, this means that we should recompute the hints only and check whether
				// a new upload has happened
				return createHintsOnlyCommitResult(commitTree);
			}
			// The first code commit is recorded before processing so the node adjuster built on
			// the next run skips nodes older than it.
			if (isCodeUpload()) {
				// if it is code upload, we add the first code commit if necessary
				firstCodeCommitIndex.insertCodeCommit(commitTreeNode.getAdjustedCommitDescriptor());
			}
			return processCommitTreeNode(
					commitTreeNode, commitTree, commitTreeNodeAdjuster, 60
			);
		} catch (RepositoryNeedsRollbackException e) {
			// A rollback resets the commit tree and yields an output commit derived from the
			// original input, which may be null.
			return createOutputCommitForRollbackException(originalInputCommit, e);
		} catch (StorageException | RepositoryException e) {
			// Storage and repository failures are logged and end this run with no output commit
			// instead of propagating.
			LOGGER.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Returns a {@link ICommitTreeNodeAdjuster} to be used in
	 * {@link RepositoryChangeRetrieverUtils#extractNextCommitTreeNode} in {@link #executeAndReturnCommitResult()}
	 */
	protected ICommitTreeNodeAdjuster getCommitTreeNodeAdjuster() throws StorageException {
		// The mapping is read once per run; commits inserted later in this run only take effect on
		// the next adjuster.
		Map<String, Long> branchToFirstCodeCommit = firstCodeCommitIndex.getBranchToFirstCodeCommitMapping();
		return new SkipNodesBeforeFirstCodeCommit(
				timestampAdjustmentIndex, branchToFirstCodeCommit, this::reportSkippedNode
		);
	}

	/**
	 * Collects scheduling hints and pre-announcements from the tree, persists the tree and returns
	 * a descriptor carrying only those lists.
	 */
	private static CommitDescriptor createHintsOnlyCommitResult(CommitTree commitTree) throws StorageException {
		List<CommitDescriptor> schedulingHints = new ArrayList<>();
		List<CommitDescriptor> schedulingPreAnnouncements = new ArrayList<>();
		commitTree.extractAndUpdateSchedulableCommits(schedulingHints, schedulingPreAnnouncements);
		commitTree.persist();
		return RichCommitDescriptor.createHintsOnlyDescriptor(schedulingHints, schedulingPreAnnouncements);
	}

	private CommitDescriptor createOutputCommitForRollbackException(CommitDescriptor originalInputCommit,
																	RepositoryNeedsRollbackException rollbackException)
			throws StorageException {
		return RepositoryChangeRetrieverUtils.resetCommitTreeWithOutputCommit(
				originalInputCommit, getCommitTreeIndex(), null, rollbackException
		);
	}

	private void init() throws StorageException {
		LOGGER.debug("Input commit is " + getSchedulingCommit());
		// The default branch name is cached here so addNode can include it in its inconsistency
		// log message.
		defaultBranchName = projectMetaIndex.getDefaultBranchName();
	}

	/**
	 * Hook method executed on skipped nodes. Subclasses can use this for bookkeeping purposes.
	 */
	protected void reportSkippedNode(CommitTreeNode node) {
		// No role in base class.
	}

	/**
	 * Specifies whether this change retriever handles code uploads.
	 */
	protected boolean isCodeUpload() {
		// Subclasses that return true cause each processed node to be offered to the first code
		// commit index.
		return false;
	}

	private CommitDescriptor processCommitTreeNode(CommitTreeNode commitTreeNode, CommitTree commitTree,
												   ICommitTreeNodeAdjuster commitTreeNodeAdjuster,
												   int pollingIntervalSeconds)
			throws StorageException, RepositoryException, RescheduleRequestedException {
		// The node is marked processed before timestamps of all raw nodes are adjusted and the
		// result is persisted, so the persisted tree already reflects it.
		commitTreeNode.setProcessed();
		commitTreeNodeAdjuster.adjustTimestamps(commitTree.getAllRawNodes());
		return RepositoryChangeRetrieverUtils.extractResultCommitAndPersist(
				commitTreeNode, commitTree, commitTreeNodeAdjuster,
				x -> false, this::expandCommitTree, pollingIntervalSeconds
		);
	}

	/**
	 * Adapts the storage-based expansion to the callback signature, which only permits
	 * RepositoryException.
	 */
	private CommitTreeExpansionResult expandCommitTree(ICommitTree commitTree) throws RepositoryException {
		try {
			return expandCommitTreeFromBaseStore(commitTree);
		} catch (StorageException e) {
			throw new RepositoryException(
					"Had changes in underlying storage system: " + e.getMessage(), e);
		}
	}

	private CommitTreeExpansionResult expandCommitTreeFromBaseStore(ICommitTree commitTree)
			throws StorageException, RepositoryNeedsRollbackException {
		IBranchingLayer rawUploadBranchingLayer = getUploadBranchingLayer();
		// Every upload commit in the raw branched store is scanned on each expansion; already
		// contained ones are filtered below by timestamp.
		List<ParentedCommitDescriptor> commits = HistoryUtils.extractCommitDescriptorsFromRawBranchedStore(
				rawUploadBranchingLayer);

		boolean exhausted = true;
		List<ParentedCommitDescriptor> commitsThatNodesWereAddedFor = new ArrayList<>();
		Set<ICommitTreeNode> addedCommitTreeNodes = new HashSet<>();
		for (ParentedCommitDescriptor commit : commits) {
			String branchName = commit.getBranchName();
			Optional<String> latestContainedRevisionForBranch = commitTree.getLatestContainedRevisionForBranch(
					branchName);
			validateLatestContainedRevisionForBranch(latestContainedRevisionForBranch, commit);

			// Revisions in the tree are timestamps stored as strings, so they compare numerically;
			// a branch without revisions counts as 0, admitting every commit with a positive
			// timestamp.
			if (commit.getTimestamp() <= Long.parseLong(latestContainedRevisionForBranch.orElse("0"))) {
				continue;
			}

			List<CommitTreeRevision> parentRevisions = new ArrayList<>();
			if (commit.getFirstParentCommit() != null) {
				CommitTreeRevision parentRevision = toCommitTreeRevision(commit.getFirstParentCommit());
				// A commit whose first parent is not yet in the tree is deferred; it leaves
				// exhausted true, so the tree may be reported fully expanded while such commits
				// wait.
				if (commitTree.nodeExists(parentRevision)) {
					parentRevisions.add(parentRevision);

					// When the parent lies on another branch but this branch already has
					// revisions, the branch's latest revision is put first so the history on this
					// branch stays linear.
					if (latestContainedRevisionForBranch.isPresent()
							&& !parentRevision.getBranchName().equals(branchName)) {
						// this is a rename of the current branch
						// we add the last commit on this branch as parent
						parentRevisions.add(0, new CommitTreeRevision(
								latestContainedRevisionForBranch.get(), branchName));
						LOGGER.warn(
								"The branch {} already exists for the commit with the timestamp {} and there is a " +
										"newer revision ({}). Adding this commit as first parent.",
								branchName, commit.getTimestamp(), latestContainedRevisionForBranch.get());
					}

				} else {
					LOGGER.debug(
							"Parent with revision {} on branch {} does not exist in the commit tree (has not been " +
									"processed yet). Skipping for now.",
							parentRevision.getRevision(), parentRevision.getBranchName());
					continue;
				}
			}
			// Any commit reaching this point means the store still had new content, so the tree is
			// not fully expanded.
			exhausted = false;
			ICommitTreeNode addedNode = addNode(commitTree, commit, parentRevisions);
			if (addedNode != null) {
				addedCommitTreeNodes.add(addedNode);
			}

			// The commit is recorded even when addNode returned null, so actual work is reported
			// and the hook sees it.
			commitsThatNodesWereAddedFor.add(commit);
		}

		processCommitsAfterNodesWereAdded(commitsThatNodesWereAddedFor);

		return CommitTreeExpansionResult.builder().withFullyExpanded(exhausted)
				.withPerformedActualWork(!commitsThatNodesWereAddedFor.isEmpty())
				.withAddedNodes(addedCommitTreeNodes).build();
	}

	/**
	 * Hook to add entries to the log file entry index for each processed commit.
	 */
	protected void processCommitsAfterNodesWereAdded(List<ParentedCommitDescriptor> commitsThatNodesWereAddedFor)
			throws StorageException {
		// Implement in subclass to register on commit insertion if necessary
	}

	/**
	 * Validation hook.
	 */
	protected void validateLatestContainedRevisionForBranch(
			Optional<String> latestContainedRevisionForBranch, ParentedCommitDescriptor commit)
			throws RepositoryNeedsRollbackException {
	}

	/**
	 * An AssertionError from the tree is logged with context and turned into null, so one
	 * inconsistent upload does not abort the expansion.
	 */
	protected ICommitTreeNode addNode(ICommitTree commitTree, ParentedCommitDescriptor commit,
									  List<CommitTreeRevision> parentRevisions)
			throws StorageException, RepositoryNeedsRollbackException {
		try {
			return commitTree.addNode(toCommitTreeRevision(commit), commit.getTimestamp(), parentRevisions);
		} catch (java.lang.AssertionError e) {
			LOGGER.error("Encountered inconsistency for external upload commit " + commit.toStringWithParents() +
					". External upload occurred on " + DateTimeUtils.getUiFormattedDateString(commit.getTimestamp()) +
					". Default branch name is " + defaultBranchName + ".", e);

			return null;
		}
	}

	protected static CommitTreeRevision toCommitTreeRevision(CommitDescriptor commit) {
		// The commit timestamp serves as the revision string, for example 1700000000000 on branch
		// main becomes revision "1700000000000" on "main".
		return new CommitTreeRevision(Long.toString(commit.getTimestamp()), commit.getBranchName());
	}

	/**
	 * @returns the index containing the CommitTree.
	 */
	protected abstract CommitTreeIndex getCommitTreeIndex();

	/**
	 * @returns the branching layer containing the uploads that this change retriever processes.
	 */
	protected abstract IBranchingLayer getUploadBranchingLayer();

	/**
	 * @returns identifier of the repository for which this change retriever runs.
	 */
	protected abstract String getRepositoryIdentifier();

	/**
	 * @return a {@link TriggerBuilder} for the periodic execution of the given change retriever class.
	 */
	public static TriggerBuilder configurePeriodicTrigger(
			Class<? extends ExternalUploadChangeRetrieverBase> triggerClass) {
		TriggerBuilder changeTrigger = new TriggerBuilder(triggerClass);
		changeTrigger.setSchedulingParameter(ESchedulingParameter.PERIOD, getPeriodicSchedulingInterval());
		// Two warm-up iterations are requested before regular periodic scheduling.
		changeTrigger.setSchedulingParameter(ESchedulingParameter.WARM_UP_ITERATIONS, 2);
		changeTrigger.setSchedulingParameter(ESchedulingParameter.RUN_POST_BUILD_COMPLETENESS, true);
		// Make sure external upload commits and code commits don't override each other.
		changeTrigger.setSchedulingParameter(ESchedulingParameter.CONCURRENCY, ETriggerConcurrency.OUTPUT_ISOLATED);
		// Make sure we don't fully utilize all available trigger execution slots for analysis of external uploads.
		if (!PreCommitUploadChangeRetriever.class.equals(triggerClass)) {
			changeTrigger.setSchedulingParameter(ESchedulingParameter.LOW_PRIO, true);
		}
		return changeTrigger;
	}

	/**
	 * Determine the Periodic scheduling interval based on the test mode status.
	 */
	private static Duration getPeriodicSchedulingInterval() {
		// Test mode shortens the period from ten minutes to one.
		if (EFeatureToggle.ENABLE_TEST_MODE.isEnabled()) {
			return Duration.ofMinutes(1L);
		}
		return Duration.ofMinutes(10L);
	}
}
