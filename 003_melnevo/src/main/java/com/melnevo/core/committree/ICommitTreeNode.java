package com.melnevo.core.committree;

import java.util.List;
import java.util.OptionalLong;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.jspecify.annotations.Nullable;

/** Representation of a commit, and where it is placed in the commit tree. */
public interface ICommitTreeNode {

	/** The (internal) DVCS revision id of the commit. */
	CommitTreeRevision getRevision();

	/**
	 * Returns the required revision that this commit has.
	 * That means that this commit must always be inserted
	 * as a parent or preceding commit to the server.
	 */
	@Nullable String getRequiredRevision();

	/**
	 * The original timestamp of the commit denoted by this node (wrt. to the
	 * {@link #getRevision()}. This is the timestamp of the commit in the DVCS.
	 * <p>
	 * This is not adjusted, since branch logs are produced with respect to the
	 * DVCS timestamps.
	 */
	long getOriginalTimestamp();

	/**
	 * The branch name to which this commit (wrt. to {@link #getRevision()} gets
	 * forwarded.
	 */
	String getBranchName();

	/**
	 * The parent commits. Be aware that this is the revisions, and not
	 * {@link CommitTreeNode}s. If the parents are not in node map, no
	 * {@link CommitTreeNode}s will be returned by {@link #getParents()}
	 */
	List<CommitTreeRevision> getParentRevisions();

	/**
	 * The parent commits, as {@link ICommitTreeNode}s, filtering out parent
	 * revisions which do not correspond to a node in the commit map.
	 */
	UnmodifiableList<? extends ICommitTreeNode> getParents();

	/**
	 * Returns a list containing all first-parent ancestors until a non-empty parent
	 * in order of their occurrence in the first parent paths with parents from
	 * different parts of those paths occurring consecutively.
	 * <p>
	 * That is, the first parent if it is non-empty, or its first non-empty ancestor
	 * in the first-parent paths, followed by the second parent in the same way, and
	 * so on, with hierarchy (i.e., cases where one parent can reach the other over
	 * non empty commits) being stripped.
	 */
	List<? extends ICommitTreeNode> getNonEmptyParents();

	/**
	 * Adjusted to ensure that a commit timestamp is newer than all of its parents.
	 * {@link OptionalLong#empty()} if the timestamp has not been adjusted yet.
	 */
	OptionalLong getAdjustedTimestamp();

	/**
	 * Returns a new {@link CommitDescriptor} with the adjusted timestamp and branch
	 * name of this node.
	 * 
	 * @throws IllegalStateException
	 *             if adjustment has not yet been performed
	 */
	CommitDescriptor getCommitDescriptorWithAdjustedTimestamp();

	/**
	 * Returns a new {@link CommitDescriptor} with the timestamp of the vcs log entry
	 * and branch name of this node.
	 */
	CommitDescriptor getCommitDescriptorWithOriginalTimestamp();

	/**
	 * The current state of this node.
	 */
	ECommitTreeNodeState getState();

	/**
	 * Sets the state of this node to the state of the given node
	 */
	void copyState(ICommitTreeNode sourceNode);

	/**
	 * The timestamp at which this node was discovered (i.e., when it was added to
	 * the {@link ICommitTree})
	 */
	long getDiscoveryTimestamp();
}
