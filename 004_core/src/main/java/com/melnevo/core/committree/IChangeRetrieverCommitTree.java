package com.melnevo.core.committree;

import com.melnevo.core.analysis.RepositoryNeedsRollbackException;

import java.util.List;
import java.util.function.Predicate;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Interface for a {@link ICommitTree} that can be used with a change
 * retriever.
 */
@IndexValueClass
public interface IChangeRetrieverCommitTree extends ICommitTree {

	/**
	 * @return all {@link CommitTreeNode}s contained in this tree.
	 */
	List<CommitTreeNode> getAllRawNodes();

	/**
	 * Persists the graph structure of this commit tree to each relevant
	 * repository.
	 */
	void persist() throws StorageException;

	/**
	 * @param commitDescriptor the adjusted {@link CommitDescriptor}
	 * @return the scheduled {@link CommitTreeNode} with the given adjusted
	 *         {@link CommitDescriptor}.
	 * @throws RepositoryNeedsRollbackException if the given {@link CommitDescriptor} does not match any scheduled
	 *                                          node.
	 */
	CommitTreeNode findScheduledNodeByAdjustedCommitDescriptor(CommitDescriptor commitDescriptor)
			throws RepositoryNeedsRollbackException;

	/**
	 * @return the next {@link CommitTreeNode} that can be scheduled for the
	 *         change retrieval, or null, if all nodes have been scheduled.
	 */
	CommitTreeNode getNextSchedulableNode();

	/**
	 * @return whether there are any scheduled nodes.
	 */
	boolean hasScheduledNodes();

	/**
	 * @return whether there are any schedulable nodes.
	 */
	boolean hasSchedulableNodes();

	/**
	 * Extract the list of schedulable {@link CommitDescriptor}s from the
	 * commit tree. After this operation, the nodes will be marked as
	 * "scheduled" and will not be returned by subsequent calls.
	 *
	 * @param schedulableCommitDescriptors     all schedulable commits will be added to this list. The
	 *                                         list will be updated instead of overwritten to support
	 *                                         reusing the same list instance.
	 * @param schedulingAnnouncementCommitsOut the subset of commits used for scheduling announcements (see
	 *                                         {@link #getNextSchedulableNode()}). This list will be updated
	 *                                         instead of overwritten to support reusing the same list
	 *                                         instance.
	 * @param unknownCommitPredicate           predicate to determine whether the given node is not yet indexed.
	 */
	void extractAndUpdateSchedulableCommits(List<CommitDescriptor> schedulableCommitDescriptors,
											List<CommitDescriptor> schedulingAnnouncementCommitsOut,
											Predicate<CommitTreeNode> unknownCommitPredicate);

	/**
	 * Extract the list of schedulable {@link CommitDescriptor}s from the
	 * commit tree. After this operation, the nodes will be marked as
	 * "scheduled" and will not be returned by subsequent calls.
	 *
	 * @param schedulableCommitDescriptors     all schedulable commits will be added to this list. The
	 *                                         list will be updated instead of overwritten to support
	 *                                         reusing the same list instance.
	 * @param schedulingAnnouncementCommitsOut the subset of commits used for scheduling announcements (see
	 *                                         {@link #getNextSchedulableNode()}). This list will be updated
	 *                                         instead of overwritten to support reusing the same list
	 *                                         instance.
	 */
	default void extractAndUpdateSchedulableCommits(List<CommitDescriptor> schedulableCommitDescriptors,
													List<CommitDescriptor> schedulingAnnouncementCommitsOut) {
		// A predicate that always answers false means no node is treated as not yet indexed, so
		// this overload never uses the unknown-commit path.
		extractAndUpdateSchedulableCommits(schedulableCommitDescriptors, schedulingAnnouncementCommitsOut, x -> false);
	}

	/**
	 * @return true, if the next node must be scheduled in order to avoid
	 *         repo history read timeouts when processing a potentially long
	 *         list of uncommitted, pending changes.
	 */
	@Override
	boolean isForceExpansionPending();

	/**
	 * @param lastExpandedTimeInMs {@link System#currentTimeMillis()} of when this commit tree was last expanded.
	 */
	void setLastExpanded(long lastExpandedTimeInMs);

	/**
	 * Resets the last expansion timestamp of this commit tree (to ensure that the next reported schedulable commit is
	 * not affected by a pending expansion).
	 */
	void resetLastExpandedTimestamp();

	/**
	 * Returns true if the commit tree was expanded within the last given {@code timespan} milliseconds.
	 */
	boolean wasExpandedWithinTimespan(int timespan);
}
