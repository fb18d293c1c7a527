package com.melnevo.index.external.update;

import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.core.committree.ECommitTreeNodeState;
import com.melnevo.index.repository.TimestampAdjustmentIndex;
import com.melnevo.index.repository.committree.ICommitTreeNodeAdjuster;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.Consumer;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Base class for {@link ICommitTreeNodeAdjuster}s that skip nodes between the
 * root of the tree and up until the first code commit for the branch, i.e.
 * nodes that are before the first node with code changes for the branch.
 */
public abstract class NodeSkippingAdjusterBase implements ICommitTreeNodeAdjuster {

	/** Maps each branch to the timestamp of its first code commit. */
	protected final Map<String, Long> branchToFirstCodeCommit;

	/**
	 * Index that receives every timestamp adjustment made by this adjuster, both the plain
	 * pass-through and any move after a first code commit.
	 */
	protected final TimestampAdjustmentIndex timestampAdjustmentIndex;

	/**
	 * This listener is called for nodes being skipped as a result of this
	 * adjuster.
	 */
	private final Consumer<CommitTreeNode> skipListener;

	/**
	 * @param timestampAdjustmentIndex
	 *            See {@link #timestampAdjustmentIndex}.
	 * @param branchToFirstCodeCommit
	 *            See {@link #branchToFirstCodeCommit}.
	 * @param skipListener
	 *            See {@link #skipListener}.
	 */
	protected NodeSkippingAdjusterBase(Map<String, Long> branchToFirstCodeCommit,
			TimestampAdjustmentIndex timestampAdjustmentIndex, Consumer<CommitTreeNode> skipListener) {
		this.branchToFirstCodeCommit = branchToFirstCodeCommit;
		this.timestampAdjustmentIndex = timestampAdjustmentIndex;
		this.skipListener = skipListener;
	}

	/**
	 * Adjusts the timestamp of an individual node, which must not have any
	 * unprocessed parents. If the node is after the first code commit for the
	 * respective branch, then this method does <em>not</em> move it to be after
	 * the first code commit. If the node is before, we can't guarantee that
	 * this is really the last valid commit before the first code commit, so we
	 * still simply skip the node.
	 */
	protected void adjustTimestampAndSkipIfBeforeFirstCodeCommit(CommitTreeNode node) throws StorageException {
		// Adjusting in bottom-to-top order relies on parents being handled first; a node with
		// unprocessed parents would be adjusted against a state that is not final yet.
		CCSMAssert.isFalse(node.hasUnprocessedParents(),
				() -> "Can't adjust or skip node with unprocessed parents: " + node);

		// The node keeps its original timestamp here even when it is then skipped, so every
		// handled node gets exactly one adjustment entry.
		timestampAdjustmentIndex.adjustTimestamp(node.getOriginalTimestamp(), node);
		String branchName = node.getBranchName();
		// A node whose timestamp equals the first code commit is not skipped; only strictly
		// earlier nodes are. A branch missing from the map skips every node.
		if (!branchToFirstCodeCommit.containsKey(branchName)
				|| node.getOriginalTimestamp() < branchToFirstCodeCommit.get(branchName)) {
			// Nodes of branches without a first code commit are skipped as well
			node.setSkipped();
			skipListener.accept(node);
		}
	}

	/**
	 * Takes a list of provided nodes and filters out those that we want to
	 * adjust in {@link ICommitTreeNodeAdjuster#adjustTimestamps}. Then returns
	 * the given nodes + all their unprocessed parents that might need
	 * adjustment as well. Finally, sorts those nodes in the order we want
	 * adjusting them in, i.e. from the nodes furthest from the root to those
	 * closest to the root.
	 */
	protected final List<CommitTreeNode> getNodesToAdjustBottomToTop(List<CommitTreeNode> nodes) {
		// Nodes of branches without a first code commit are dropped only here, at the start; their
		// parents reached later may still be adjusted and then skipped.
		List<CommitTreeNode> includedNodes = getIncludedUnprocessedNodes(nodes);
		Collection<CommitTreeNode> reachableNodes = computeReachableUnprocessedParents(includedNodes);
		return ICommitTreeNodeAdjuster.sortNodesInAdjustmentOrder(reachableNodes);
	}

	/**
	 * Filters out all nodes that are not really in consideration for adjusting,
	 * i.e. because they are already processed, or they don't have a first code
	 * commit to compare against.
	 */
	private List<CommitTreeNode> getIncludedUnprocessedNodes(List<CommitTreeNode> nodes) {
		List<CommitTreeNode> includedNodes = new ArrayList<>();
		for (CommitTreeNode node : nodes) {
			// Nodes that are not UNPROCESSED have already been handled and are never adjusted
			// twice.
			if (node.getState() != ECommitTreeNodeState.UNPROCESSED
					|| !branchToFirstCodeCommit.containsKey(node.getBranchName())) {
				continue;
			}
			includedNodes.add(node);
		}
		return includedNodes;
	}

	/**
	 * Some nodes' parents may not yet be adjusted when adjusting a node.
	 * Therefore we have to adjust those parents beforehand. We look for those
	 * nodes by further investigating all existing parents of nodes we would
	 * like to adjust. This method looks at the direct parent as well as the
	 * parent's direct parent, etc.
	 * 
	 * @return a set of all nodes reachable from the provided nodes via the
	 *         unprocessed parents (i.e. as long as the state is
	 *         {@link ECommitTreeNodeState#UNPROCESSED}). Includes the input
	 *         nodes.
	 */
	private static Set<CommitTreeNode> computeReachableUnprocessedParents(List<CommitTreeNode> includedNodes) {
		Set<CommitTreeNode> seenNodes = new HashSet<>();
		Queue<CommitTreeNode> nodesToProcess = new ArrayDeque<>(includedNodes);
		while (!nodesToProcess.isEmpty()) {
			CommitTreeNode currentNode = nodesToProcess.poll();
			// The state check also stops the walk at processed parents, so the search never climbs
			// past already handled history. Set.add returning false removes duplicates and cycles.
			if (currentNode.getState() != ECommitTreeNodeState.UNPROCESSED || !seenNodes.add(currentNode)) {
				continue;
			}
			for (CommitTreeNode parent : currentNode.getParents()) {
				// This only trims the queue; a parent queued twice before being seen is still
				// filtered by the add check above.
				if (!seenNodes.contains(parent)) {
					nodesToProcess.add(parent);
				}
			}
		}
		// The input nodes themselves are part of the result, unless they were already processed.
		return seenNodes;
	}

}
