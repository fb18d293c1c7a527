package com.melnevo.index.external.update;

import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.index.repository.TimestampAdjustmentIndex;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Adjuster that, for each branch, moves the respective last commit before the
 * first code commit on the branch to be directly after the first code commit.
 * All other commits before the first code commit for that branch are skipped.
 */
public class ReadjustLastNodeBeforeFirstCodeCommit extends NodeSkippingAdjusterBase {

	/**
	 * See {@link SkipNodesBeforeFirstCodeCommit#SkipNodesBeforeFirstCodeCommit}
	 * for details on the arguments.
	 */
	public ReadjustLastNodeBeforeFirstCodeCommit(TimestampAdjustmentIndex timestampAdjustmentIndex,
			Map<String, Long> branchToFirstCodeCommit, Consumer<CommitTreeNode> skipListener) {
		super(branchToFirstCodeCommit, timestampAdjustmentIndex, skipListener);
	}

	@Override
	public void adjustTimestamps(List<CommitTreeNode> nodes) throws StorageException {
		List<CommitTreeNode> nodesToAdjust = getNodesToAdjustBottomToTop(nodes);
		// Candidates are chosen from the whole adjustment list before any node is adjusted, so the
		// choice does not depend on the loop order.
		Set<CommitTreeNode> nodesToMoveAfterFirstCodeCommit = getNodesToMoveAfterFirstCodeCommit(nodesToAdjust);

		for (CommitTreeNode node : nodesToAdjust) {
			String branchName = node.getBranchName();
			// Skipping here means no adjustment entry is written for this node in this call; it is
			// expected to come back in a later call once its parents are done.
			if (node.hasUnprocessedParents()) {
				// ignore, will be handled elsewhere
				continue;
			}
			// For example, with a first code commit at 1000, the chosen node gets timestamp 1001,
			// directly after it, and it is not skipped.
			if (nodesToMoveAfterFirstCodeCommit.contains(node)) {
				// the node should be moved to be after the first code commit.
				timestampAdjustmentIndex.adjustTimestamp(branchToFirstCodeCommit.get(branchName) + 1, node);
			} else {
				// the node is adjusted and skipped if before the first code commit
				adjustTimestampAndSkipIfBeforeFirstCodeCommit(node);
			}
		}
	}

	/**
	 * Selects all nodes that should be adjusted to be after the first code
	 * commit, i.e. per branch the node that is before the first code commit and
	 * has an original timestamp that is closest to the first code commit's
	 * original timestamp.
	 */
	private Set<CommitTreeNode> getNodesToMoveAfterFirstCodeCommit(List<CommitTreeNode> nodesToAdjust) {
		Map<String, CommitTreeNode> lastNodeBeforeCodeCommitByBranch = new HashMap<>();
		for (CommitTreeNode node : nodesToAdjust) {
			String branchName = node.getBranchName();
			// A node at exactly the first code commit timestamp is not a candidate, which matches
			// the strict comparison used when skipping.
			if (!branchToFirstCodeCommit.containsKey(branchName)
					|| branchToFirstCodeCommit.get(branchName) <= node.getOriginalTimestamp()) {
				// branch has no code commit at all or the node is not before
				// its first code commit
				continue;
			}

			// Keep the node with the latest original timestamp (= closest to
			// the branch's first code commit) per branch.
			lastNodeBeforeCodeCommitByBranch.merge(branchName, node,
					(currentLastNode, newNode) -> currentLastNode.getOriginalTimestamp() < newNode
							.getOriginalTimestamp() ? newNode : currentLastNode);
		}

		// The result holds at most one node per branch.
		return new HashSet<>(lastNodeBeforeCodeCommitByBranch.values());
	}

}
