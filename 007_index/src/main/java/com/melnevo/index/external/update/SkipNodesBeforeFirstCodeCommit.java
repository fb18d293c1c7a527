package com.melnevo.index.external.update;

import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.index.repository.TimestampAdjustmentIndex;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Adjuster that skips all nodes between the root node and the first code
 * commit of their branch.
 */
public class SkipNodesBeforeFirstCodeCommit extends NodeSkippingAdjusterBase {

	/**
	 * @param timestampAdjustmentIndex
	 *            the index to use for storing timestamp adjustment. See
	 *            {@link ICommitTreeNodeAdjuster#adjustTimestamps} for details.
	 * @param branchToFirstCodeCommit
	 *            a map from each branch to its first code commit. Branches
	 *            without an entry have all their nodes skipped.
	 * @param skipListener
	 *            called for each node that is skipped because it is earlier
	 *            than the first code commit.
	 */
	public SkipNodesBeforeFirstCodeCommit(TimestampAdjustmentIndex timestampAdjustmentIndex,
			Map<String, Long> branchToFirstCodeCommit, Consumer<CommitTreeNode> skipListener) {
		super(branchToFirstCodeCommit, timestampAdjustmentIndex, skipListener);
	}

	@Override
	public void adjustTimestamps(List<CommitTreeNode> nodes) throws StorageException {
		List<CommitTreeNode> nodesToAdjust = getNodesToAdjustBottomToTop(nodes);
		for (CommitTreeNode node : nodesToAdjust) {
			// Nodes with unprocessed parents are left unchanged and without an adjustment entry in
			// this call.
			if (node.hasUnprocessedParents()) {
				// ignore, will be handled elsewhere
				continue;
			}
			// This either keeps the original timestamp or skips the node, so no node is ever moved
			// here.
			adjustTimestampAndSkipIfBeforeFirstCodeCommit(node);
		}
	}

}
