package com.melnevo.core.committree;

import java.util.List;
import java.util.OptionalLong;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * A node in a commit tree, which represents a commit. It has a list of parent
 * {@link CommitTreeRevision}s as well as a state representing whether it has
 * been scheduled yet during change retrieval as well as its adjusted timestamp.
 */
public interface ICommitTreeNode {

	/**
	 * @return the ID of this node (which is usually a hash/revision). Does
	 * not have to be unique.
	 */
	CommitTreeRevision getRevision();

	/**
	 * @return the original timestamp of this node in milliseconds since the
	 * UNIX epoch (unadjusted for injections).
	 */
	long getOriginalTimestamp();

	/**
	 * @return the name of branch this node belongs to. THis is not always the branch whose tip this commit is (e.g.
	 * after a merge). However, we retain this information here anyways, it is just not used.
	 */
	String getBranchName();

	/**
	 * Returns a new {@link CommitDescriptor} with the timestamp of the vcs log entry
	 * and branch name of this node.
	 */
	default CommitDescriptor getCommitDescriptorWithOriginalTimestamp() {
		return new CommitDescriptor(getBranchName(), getOriginalTimestamp());
	}

	/**
	 * @return the direct parents of this node.
	 */
	List<CommitTreeRevision> getParentRevisions();

	/**
	 * @return The actual parents of this node. If no parents could be resolved for a node, this will contain a
	 * "dummy" parent of type {@link EmptyCommitTreeNode}.
	 */
	UnmodifiableList<? extends ICommitTreeNode> getParents();

	/**
	 * @return The actual parents of this node excluding "dummy" parents of type {@link EmptyCommitTreeNode}.
	 */
	List<? extends ICommitTreeNode> getNonEmptyParents();

	/**
	 * @return The original timestamp, but adjusted for injected commits.
	 * The timestamp is increased such that this node is considered a
	 * "successor" or all its parents, meaning its timestamp is higher than
	 * the timestamp of all parents. Will only be empty for the very first
	 * node in the tree (branch).
	 */
	OptionalLong getAdjustedTimestamp();

	/**
	 * @return The adjusted {@link CommitDescriptor} for this node,
	 * consisting of its revision and branch name with the adjusted
	 * timestamp.
	 */
	CommitDescriptor getAdjustedCommitDescriptor();

	/**
	 * @return the state of this node during change retrieval. The state is
	 * used to track whether (and when) a node was already scheduled.
	 */
	ECommitTreeNodeState getState();

	/**
	 * Copies the state from the given node to this node.
	 */
	void copyState(ICommitTreeNode sourceNode);

	/**
	 * @return the timestamp when this node was first discovered by walking the tree.
	 */
	long getDiscoveryTimestamp();

}
