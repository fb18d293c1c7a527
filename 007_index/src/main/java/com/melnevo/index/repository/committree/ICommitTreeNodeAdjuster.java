package com.melnevo.index.repository.committree;

import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.core.committree.ECommitTreeNodeState;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** An adjuster that readjusts {@link CommitTreeNode} timestamps. */
public interface ICommitTreeNodeAdjuster {

	/**
	 * Adjusts the timestamps of all commit tree nodes reachable from the given
	 * nodes, as well as their transient (non-recursive) children. This includes
	 * readjusting their timestamp values (to ensure they do not exceed the
	 * timestamps of child nodes), as well as updating the values stored in the
	 * node's respective {@link CommitDescriptor}. All nodes will subsequently
	 * be unmarked for timestamp readjustment afterwards.
	 * <p>
	 * The given commit tree nodes and all their transient children must be in
	 * state {@link ECommitTreeNodeState#UNPROCESSED}, i.e. there must not be
	 * any pending processor workload.
	 */
	void adjustTimestamps(List<CommitTreeNode> continueReadjustingForNodes) throws StorageException;

	/**
	 * Sorts the given {@link Collection} of commit tree nodes such that the
	 * nodes are ordered for traversal when recursively adjusting timestamps.
	 * This is equivalent to "bottom-sorting" the commit tree nodes'
	 * automatically computed set of {@link CommitTreeNode#getParents()
	 * parents}. After this reordering, all children of a given node are
	 * guaranteed to occur before that node in the resulting list.
	 */
	static List<CommitTreeNode> sortNodesInAdjustmentOrder(Collection<CommitTreeNode> nodes) {
		// Every node must be UNPROCESSED before sorting; a node with pending processor work fails
		// the assertion instead of being reordered.
		for (CommitTreeNode node : nodes) {
			CCSMAssert.isTrue(node.getState() == ECommitTreeNodeState.UNPROCESSED, () -> "Encountered node for" +
					" timestamp readjustment which isn't in state " + ECommitTreeNodeState.UNPROCESSED + ":" + node);
		}

		// Bottom-sorting over the parents relation puts parents before children, so a parent's
		// timestamp is settled before its child is adjusted against it. A cycle is not expected
		// here.
		return CollectionUtils.bottomSortNoCyclesExpected(nodes, CommitTreeNode::getParents);
	}
}
