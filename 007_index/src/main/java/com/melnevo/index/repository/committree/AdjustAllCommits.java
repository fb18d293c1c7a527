package com.melnevo.index.repository.committree;

import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.core.committree.ECommitTreeNodeState;
import com.melnevo.index.repository.TimestampAdjustmentIndex;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Adjusts the timestamps of all unprocessed commit tree nodes. Subclasses choose a subset through
 * filterNodesToAdjust and the kind of adjustment through performAdjustment.
 */
public class AdjustAllCommits implements ICommitTreeNodeAdjuster {

	protected final TimestampAdjustmentIndex timestampAdjustmentIndex;

	public AdjustAllCommits(TimestampAdjustmentIndex timestampAdjustmentIndex) {
		this.timestampAdjustmentIndex = timestampAdjustmentIndex;
	}

	@Override
	public void adjustTimestamps(List<CommitTreeNode> nodes) throws StorageException {
		// We adjust parent commits before children commits to ensure that this method
		// only performs append operations. This is required to ensure that no adjusted
		// timestamp previously provided to the repository is reassigned to a different
		// revision. This way, we allow for resuming timestamp adjustment after being
		// interrupted in the middle of the procedure.
		List<CommitTreeNode> nodesToAdjust = ICommitTreeNodeAdjuster.sortNodesInAdjustmentOrder(
				CollectionUtils.filter(nodes, node -> node.getState() == ECommitTreeNodeState.UNPROCESSED));

		for (CommitTreeNode node : filterNodesToAdjust(nodesToAdjust)) {
			// Nodes that already carry an adjusted timestamp are skipped, so a resumed run does
			// not assign them a second one.
			if (node.getAdjustedTimestamp().isPresent()) {
				continue;
			}
			performAdjustment(node);
		}
	}

	protected void performAdjustment(CommitTreeNode node) throws StorageException {
		timestampAdjustmentIndex.adjustTimestamp(node.getOriginalTimestamp(), node);
	}

	/**
	 * Subclasses may overwrite to filter to the nodes which should be processed now.
	 */
	protected List<CommitTreeNode> filterNodesToAdjust(List<CommitTreeNode> nodesToAdjust) {
		// The default processes every unprocessed node; the list arrives already in
		// parent-before-child order, and overrides should keep that order.
		return nodesToAdjust;
	}

}
