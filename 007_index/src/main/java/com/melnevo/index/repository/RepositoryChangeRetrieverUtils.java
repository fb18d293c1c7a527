package com.melnevo.index.repository;

import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import com.melnevo.core.analysis.trigger.RichCommitDescriptor;
import com.melnevo.core.analysis.trigger.RollbackRequestedCommitDescriptor;
import com.melnevo.core.committree.CommitTree;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.ECommitTreeNodeState;
import com.melnevo.core.committree.IChangeRetrieverCommitTree;
import com.melnevo.core.committree.ICommitTree;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.log.RollbackLogMessage;
import com.melnevo.index.repository.base.CommitTreeExpansionResult;
import com.melnevo.index.repository.committree.BranchRenamingCommitTreeFacade;
import com.melnevo.index.repository.committree.ICommitTreeNodeAdjuster;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utils for the repository change retrievers.
 */
public class RepositoryChangeRetrieverUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Extracts the result commit for the given {@code scheduledNode} and persists the provided {@code commitTree}.
	 * <p>
	 * The method expands the given commit tree, if this is needed in order to determine new schedulable commits or a new
	 * scheduled commit by the {@code schedulingOracle}.
	 *
	 * @param commitTreeNodeAdjuster
	 *            Used to adjust the timestamps in case the commit tree will be expanded while the scheduling hints are
	 *            determined.
	 * @param pollingIntervalSeconds
	 *            The period of time in which additionally a commit tree expansion will be triggered.
	 */
	public static RichCommitDescriptor extractResultCommitAndPersist(CommitTreeNode scheduledNode,
			IChangeRetrieverCommitTree commitTree, ICommitTreeNodeAdjuster commitTreeNodeAdjuster,
			Predicate<CommitTreeNode> schedulingOracle,
			ICommitTreeExpansion commitTreeExpansion,
			int pollingIntervalSeconds)
			throws StorageException, RepositoryException, RescheduleRequestedException {
		// Expansion is skipped if the tree was expanded within the polling interval, so repeated
		// calls only hit the repository once per interval. It runs when the scheduled node is the
		// newest known revision on its branch or nothing else is left to schedule, because only
		// then may newer commits be needed to compute hints.
		if (!commitTree.wasExpandedWithinTimespan(pollingIntervalSeconds) &&
				(isLastNodeOnBranch(scheduledNode, commitTree) || isTreeExhausted(commitTree))) {
			LOGGER.debug("Performing commit tree expansion during extractResultCommitAndPersist");
			expandCommitTree(commitTree, commitTreeExpansion);

			// Newly expanded raw nodes need adjusted timestamps before hints are extracted, since
			// hints and parents are built from adjusted commit descriptors.
			commitTreeNodeAdjuster.adjustTimestamps(commitTree.getAllRawNodes());
		}

		List<CommitDescriptor> schedulingHints = new ArrayList<>();
		List<CommitDescriptor> schedulingPreAnnouncements = new ArrayList<>();
		commitTree.extractAndUpdateSchedulableCommits(schedulingHints, schedulingPreAnnouncements, schedulingOracle);

		// Parents are taken as adjusted descriptors so they match the adjusted descriptor of the
		// result commit.
		List<CommitDescriptor> parentCommits = CollectionUtils.map(scheduledNode.getNonEmptyParents(),
				ICommitTreeNode::getAdjustedCommitDescriptor);
		// An injected parent is appended after the real non-empty parents, so it never replaces
		// them.
		if (scheduledNode.getInjectedParent() != null) {
			parentCommits.add(scheduledNode.getInjectedParent());
		}

		// The tree is persisted before the result is built so the schedulable state changed by the
		// extraction above is stored even if validation fails afterwards.
		commitTree.persist();
		RichCommitDescriptor resultCommit = new RichCommitDescriptor(scheduledNode.getAdjustedCommitDescriptor(),
				parentCommits, schedulingHints, schedulingPreAnnouncements);
		validateCommit(resultCommit);

		LOGGER.debug("Resulting commit is " + resultCommit + " with hints " + resultCommit.getSchedulingHints());
		return resultCommit;
	}

	/**
	 * Expands the commit tree and updates its last expanded timestamp: it is set to now if the expansion was complete
	 * and reset otherwise.
	 */
	public static CommitTreeExpansionResult expandCommitTree(IChangeRetrieverCommitTree commitTree,
			ICommitTreeExpansion commitTreeExpansion)
			throws RepositoryException, RescheduleRequestedException {
		CommitTreeExpansionResult expansionResult = commitTreeExpansion.apply(commitTree);

		// Only a full expansion counts as a fresh expansion; a partial one clears the timestamp so
		// the next polling check expands again instead of waiting a whole interval.
		if (expansionResult.fullyExpanded) {
			commitTree.setLastExpanded(Instant.now().toEpochMilli());
		} else {
			commitTree.resetLastExpandedTimestamp();
		}
		return expansionResult;
	}

	/**
	 * Returns <code>true</code> if there are neither schedulable nor scheduled nodes remaining in the given commit tree.
	 */
	private static boolean isTreeExhausted(IChangeRetrieverCommitTree commitTree) {
		return !commitTree.hasSchedulableNodes() && !commitTree.hasScheduledNodes();
	}

	/**
	 * Returns <code>true</code> if the scheduled node is the latest contained revision on its branch.
	 */
	private static boolean isLastNodeOnBranch(CommitTreeNode scheduledNode, IChangeRetrieverCommitTree commitTree) {
		Optional<String> latestRevision = commitTree.getLatestContainedRevisionForBranch(scheduledNode);
		// An unknown latest revision is treated as "not last", so it alone never triggers an
		// expansion.
		if (latestRevision.isEmpty()) {
			return false;
		}
		return latestRevision.get()
				.equals(scheduledNode.getRevision().getRevision());
	}

	/**
	 * Guards against a self-loop in the parent list, which would make the commit depend on itself.
	 */
	private static void validateCommit(RichCommitDescriptor commit) {
		for (CommitDescriptor parent : commit.getParentCommits()) {
			CCSMAssert.isFalse(parent.equals(commit), "Commit may not be its own parent!");
		}
	}

	/**
	 * Resets the scheduled node of a commit descriptor that previously was used as an input commit and resets the
	 * commit tree's last expanded timestamp.
	 *
	 * @param originalInputCommit
	 *            commit used as the input for the repository change retriever
	 * @return A rollback requested commit combining all rollback exceptions (the given ones and any raised while
	 *         resetting); or <code>null</code> if there are none.
	 */
	public static @Nullable CommitDescriptor resetCommitTreeWithOutputCommit(CommitDescriptor originalInputCommit,
			CommitTreeIndex commitTreeIndex, @Nullable BranchRenamingCommitTreeFacade branchRenamingFacade,
			RepositoryNeedsRollbackException... previousRollbackExceptions) throws StorageException {
		// The varargs array is copied into a mutable list because an exception raised while
		// resetting is appended to it.
		List<RepositoryNeedsRollbackException> allRollbackExceptions = new ArrayList<>(
				Arrays.asList(previousRollbackExceptions));
		// The id is chosen before resetting so the reset and the returned rollback commit share
		// one id across all exceptions.
		UUID rollbackId = extractRollbackId(allRollbackExceptions);
		try {
			resetCommitTree(originalInputCommit, commitTreeIndex, rollbackId);
		} catch (RepositoryNeedsRollbackException e) {
			allRollbackExceptions.add(e);
		}
		// With no given exceptions and a clean reset there is nothing to roll back, which the
		// caller sees as null.
		if (allRollbackExceptions.isEmpty()) {
			return null;
		}
		RollbackRequestedCommitDescriptor rollbackRequestCommit = createRollbackRequestedCommitDescriptorForExceptions(
				allRollbackExceptions, rollbackId, branchRenamingFacade);
		LOGGER.warn(new RollbackLogMessage(rollbackRequestCommit.getRollbackReason(), rollbackRequestCommit.getRollbackId()));
		return rollbackRequestCommit;
	}

	/**
	 * Tries to extract a rollback id. If it finds one, it will return that one. If it finds no rollback id, it will
	 * create a new one randomly. If it finds multiple rollback ids, it will return one at random.
	 */
	private static UUID extractRollbackId(List<RepositoryNeedsRollbackException> rollbackExceptions) {
		Set<UUID> rollbackIds = CollectionUtils.mapToSet(rollbackExceptions,
				RepositoryNeedsRollbackException::getRollbackId);
		if (rollbackIds.isEmpty()) {
			return UUID.randomUUID();
		}
		// Differing ids from several exceptions are only logged; one of them is used for the
		// combined rollback.
		if (rollbackIds.size() > 1) {
			LOGGER.warn("Clashing rollback IDs: " + StringUtils.concat(rollbackIds, ", "));
		}
		return CollectionUtils.getAny(rollbackIds);
	}

	private static RollbackRequestedCommitDescriptor createRollbackRequestedCommitDescriptorForExceptions(
			List<RepositoryNeedsRollbackException> exceptions, UUID rollbackId,
			@Nullable BranchRenamingCommitTreeFacade branchRenamingCommitTreeFacade) {
		// A set removes rollback targets that several exceptions share.
		Set<CommitDescriptor> rollbackCommits = new HashSet<>();
		StringBuilder rollbackReason = new StringBuilder();
		for (RepositoryNeedsRollbackException exception : exceptions) {
			rollbackCommits.addAll(exception.getRollbackToAsSchedulingHints());
			rollbackReason.append(exception.getMessage()).append(" Rollback requested to:\n")
					.append(exception.getRollbackToAsSchedulingHints())
					.append("\n");
		}
		// Each target is duplicated under its renamed branch with the same timestamp, so the
		// rollback applies whichever branch name is in use; the originals stay in the set as well.
		if (branchRenamingCommitTreeFacade != null) {
			// the renamed commits are added in addition to the original rollback commits
			Set<CommitDescriptor> renamedCommitDescriptors = new HashSet<>(rollbackCommits.size());
			for (CommitDescriptor commitDescriptor : rollbackCommits) {
				String renamedBranch = branchRenamingCommitTreeFacade.renameBranch(commitDescriptor.getBranchName());
				renamedCommitDescriptors.add(new CommitDescriptor(renamedBranch, commitDescriptor.getTimestamp()));
			}
			rollbackCommits.addAll(renamedCommitDescriptors);
		}
		return new RollbackRequestedCommitDescriptor(new ArrayList<>(rollbackCommits), rollbackReason.toString(),
				rollbackId);
	}

	/**
	 * Resets the scheduled {@link CommitTreeNode} of the given commit, if there is one, and resets the
	 * {@link CommitTree}s last expanded timestamp.
	 */
	private static void resetCommitTree(CommitDescriptor originalInputCommit, CommitTreeIndex commitTreeIndex,
			UUID rollbackId)
			throws StorageException, RepositoryNeedsRollbackException {
		// A null input commit means nothing was scheduled, so neither the node nor the expansion
		// timestamp is reset.
		if (originalInputCommit == null) {
			return;
		}

		CommitTree commitTree = commitTreeIndex.loadTree();
		if (commitTree.hasScheduledAdjustedCommit(originalInputCommit)) {
			CommitTreeNode scheduledNode = commitTree.findScheduledNodeByAdjustedCommitDescriptor(originalInputCommit,
					rollbackId);
			scheduledNode.resetScheduledNode();
		}
		// Clearing the timestamp forces the next retrieval to expand the tree rather than trust
		// the state before the rollback.
		commitTree.resetLastExpandedTimestamp();
		commitTree.persist();
	}

	/**
	 * Extracts the next {@link CommitTreeNode} from the given commit tree.
	 * <p>
	 * If a scheduled commit is given, its scheduled node is used. Otherwise the next schedulable node is used, expanding
	 * the commit tree first if none is found and the tree was not expanded within the polling interval.
	 */
	public static CommitTreeNode extractNextCommitTreeNode(IChangeRetrieverCommitTree commitTree,
			CommitDescriptor scheduledCommitDescriptor, ICommitTreeExpansion commitTreeExpansion,
			ICommitTreeNodeAdjuster commitTreeNodeAdjuster, int pollingIntervalSeconds) throws StorageException,
			RescheduleRequestedException, RepositoryException {
		CommitTreeNode scheduledNode = null;
		if (scheduledCommitDescriptor != null) {
			scheduledNode = commitTree.findScheduledNodeByAdjustedCommitDescriptor(scheduledCommitDescriptor);
			// A missing scheduled node is logged and the code falls through to normal
			// schedulable-node selection.
			if (scheduledNode == null) {
				LOGGER.error(
						"Had direct scheduling of commit {} for which no scheduled node exists in commit tree. " +
								"Falling back to finding another node that can be scheduled.",
						scheduledCommitDescriptor);
			} else if (scheduledNode.getState() != ECommitTreeNodeState.SCHEDULED) {
				String message = "Had direct scheduling of commit " + scheduledCommitDescriptor +
						" which is not in state SCHEDULED.";
				LOGGER.error(() -> message + " Performing rollback to restore valid state.");
				// Rolling back to one millisecond before the commit, e.g. 1000 to 999, makes that
				// commit itself be reprocessed.
				throw new RepositoryNeedsRollbackException(message,
						Map.of(scheduledCommitDescriptor.getBranchName(),
								scheduledCommitDescriptor.getTimestamp() - 1));
			}
		}

		if (scheduledNode == null) {
			LOGGER.debug("No scheduled node found, searching for schedulable node");

			scheduledNode = commitTree.getNextSchedulableNode();

			// The tree is expanded only when no node is available and the polling interval has
			// passed; otherwise null may be returned.
			if (scheduledNode == null && !commitTree.wasExpandedWithinTimespan(pollingIntervalSeconds)) {
				LOGGER.debug("No schedulable node found, expanding commit tree");
				expandCommitTree(commitTree, commitTreeExpansion);
				commitTreeNodeAdjuster.adjustTimestamps(commitTree.getAllRawNodes());
				scheduledNode = commitTree.getNextSchedulableNode();

				// Persisting here stores the expansion even when it still yields no schedulable
				// node.
				commitTree.persist();
			}
		}

		LOGGER.debug("Selected commit tree node: " + scheduledNode);
		return scheduledNode;
	}

	/**
	 * Determines the non empty-parents for a commit tree node. In case the current node has no parents and the
	 * repository connection should inherit fork information, the parents are the directly corresponding revision on the
	 * fork source (based on the first commit created for the current branch).
	 */
	public static List<? extends ICommitTreeNode> determineNonEmptyParentsIncludingForkInformation(
			ICommitTreeNode currentNodeFromMainIndex,
			IRepositoryConnection repositoryConnection,
			CommitDescriptorIndex commitToParentIndex, BranchRenamingCommitTreeFacade branchRenamingFacade)
			throws StorageException {
		List<? extends ICommitTreeNode> nonEmptyParents = currentNodeFromMainIndex.getNonEmptyParents();
		if (nonEmptyParents.isEmpty()) {
			LOGGER.debug("No non empty parents for commit revision " + currentNodeFromMainIndex.getRevision()
					+ " found, all parent revisions for the commit are the following"
					+ currentNodeFromMainIndex.getParentRevisions());
		}

		// Fork information is consulted only when the node has no non-empty parents, so real
		// parents always take precedence.
		if (nonEmptyParents.isEmpty() && repositoryConnection.shouldInheritForkInformation()) {
			nonEmptyParents = determineParentsFromInheritedForkInformation(
					currentNodeFromMainIndex.getRevision().getBranchName(),
					commitToParentIndex,
					branchRenamingFacade);
		}

		return nonEmptyParents;
	}

	private static List<ICommitTreeNode> determineParentsFromInheritedForkInformation(String currentBranchName,
			CommitDescriptorIndex commitToParentIndex, BranchRenamingCommitTreeFacade branchRenamingFacade)
			throws StorageException {
		List<ParentedCommitDescriptor> allNodesOnBranch = commitToParentIndex.getCommitsForBranch(currentBranchName);
		if (allNodesOnBranch.isEmpty()) {
			// no commits on the branch
			return Collections.emptyList();
		}

		// The first entry is taken as the oldest commit on the branch; its first parent identifies
		// the branch it was forked from.
		ParentedCommitDescriptor firstCommitOnBranch = allNodesOnBranch.get(0);
		if (firstCommitOnBranch.getFirstParentCommit() == null) {
			// first commit on the branch has no parent commit
			return Collections.emptyList();
		}

		String otherBranchName = firstCommitOnBranch.getFirstParentCommit().getBranchName();
		// A first commit whose parent lies on its own branch contradicts the fork assumption, so
		// this is treated as a broken invariant.
		if (currentBranchName.equals(otherBranchName)) {
			throw new AssertionError(
					"Expected first commit " + firstCommitOnBranch
							+ " to have a parent from a different branch, but both are on the same branch.");
		}
		// The fork parent is the latest revision on the source branch before the parent's
		// timestamp, resolved through the renaming facade.
		Optional<String> latestRevision = branchRenamingFacade.resolveLatestRevisionBefore(otherBranchName,
				firstCommitOnBranch.getFirstParentCommit().getTimestamp());
		if (latestRevision.isEmpty()) {
			// no parent commit in other branch
			return Collections.emptyList();
		}
		return Collections
				.singletonList(
						branchRenamingFacade.getNodeByRevision(new CommitTreeRevision(latestRevision.get(), otherBranchName)));
	}

	/**
	 * Determines and returns the {@link RepositoryChangeSet} between the given revisions. In case the retrieving does
	 * not support skipping of nodes in the commit tree, the method before traverses along the branch parent history
	 * until the ancestor is successfully found.
	 */
	public static @Nullable RepositoryChangeSet determineChangeSet(ICommitTreeNode originalNode,
			ICommitTreeNode ancestorNode, BranchRenamingCommitTreeFacade branchRenamingFacade,
			IRepositoryConnection repositoryConnection)
			throws RepositoryException {
		// Without skipping support, changes are gathered along first parents, which is impossible
		// for a node without parents.
		if (!repositoryConnection.supportsSkipping() && originalNode.getParentRevisions().isEmpty()) {
			throw new RepositoryException("May not call this method for revision " + originalNode.getRevision()
					+ " without parents!");
		}

		// A direct diff is used when the connection can compare distant revisions or when the
		// ancestor is already the first parent.
		if (repositoryConnection.supportsSkipping() ||
				originalNode.getParentRevisions().get(0).equals(ancestorNode.getRevision())) {
			return repositoryConnection.getChangeSet(branchRenamingFacade.unrenameBranch(originalNode),
					branchRenamingFacade.unrenameBranch(ancestorNode));
		}

		return collectChangeSetTransitively(originalNode, ancestorNode,
				branchRenamingFacade, repositoryConnection);
	}

	private static @Nullable RepositoryChangeSet collectChangeSetTransitively(ICommitTreeNode originalNode,
			ICommitTreeNode ancestorNode, BranchRenamingCommitTreeFacade branchRenamingFacade,
			IRepositoryConnection repositoryConnection)
			throws RepositoryException {
		LOGGER.traceEntry("Collecting changes for revisions {} to {}", ancestorNode.getRevision().getRevision(),
				originalNode.getRevision().getRevision());
		List<RepositoryChangeSet> changeSets = new ArrayList<>();

		ICommitTreeNode currentNode = originalNode;

		// resolve the ancestor node through the renaming facade, so its revision matches the traversed nodes
		ICommitTreeNode branchRenamingAncestorNode = branchRenamingFacade.getNodeByRevision(ancestorNode.getRevision());
		CCSMAssert.isNotNull(branchRenamingAncestorNode, "Failed to resolve ancestor node from " + ancestorNode);
		// The loop follows first parents only; if the ancestor is reached through another parent,
		// the walk runs until a root and logs a warning.
		while (!currentNode.getRevision().equals(branchRenamingAncestorNode.getRevision())) {
			if (currentNode.getParentRevisions().isEmpty()) {
				LOGGER.warn("Did not find expected parent " + ancestorNode.getRevision()
						+ " while traversing parent history of " + originalNode.getRevision());
				break;
			}

			ICommitTreeNode directParent = branchRenamingFacade.getNodeByRevision(currentNode.getParentRevisions().get(0));
			CCSMAssert.isNotNull(directParent, "Failed to resolve direct parent of " + currentNode);
			RepositoryChangeSet localChange = repositoryConnection.getChangeSet(
					branchRenamingFacade.unrenameBranch(currentNode),
					branchRenamingFacade.unrenameBranch(directParent));
			// A null change set for a step adds nothing but does not stop the walk.
			if (localChange != null) {
				LOGGER.debug("Adding changeset with ID {} to the list of changes between revisions {} and {}.",
						localChange.getRevision(), ancestorNode.getRevision().getRevision(),
						originalNode.getRevision().getRevision());
				changeSets.add(localChange);
			}
			currentNode = directParent;
		}

		if (changeSets.isEmpty()) {
			return LOGGER.traceExit((RepositoryChangeSet) null);
		}

		// Clean out the changes list and apply the actual changes in reversed order
		RepositoryChangeSet changeSet = changeSets.get(0).cloneWithoutChanges();
		// Change sets were gathered newest first; reversing applies them oldest first so the merge
		// rules see changes in commit order.
		Collections.reverse(changeSets);
		changeSets.forEach(changeSet::applyChanges);
		return LOGGER.traceExit(changeSet);
	}

	/**
	 * Defines a method for expanding the commit tree. The returned object can be used to detect if the expansion is
	 * complete.
	 */
	@FunctionalInterface
	public interface ICommitTreeExpansion {

		CommitTreeExpansionResult apply(ICommitTree commitTree)
				throws RepositoryException, RescheduleRequestedException;
	}
}
