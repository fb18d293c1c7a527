package com.melnevo.core.committree;

import com.melnevo.core.analysis.RepositoryNeedsRollbackException;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Represents the Commit Tree used by the change retriever to manage commits.
 */
@IndexValueClass
public interface IChangeRetrieverCommitTree extends ICommitTree {

	/**
	 * Adds node to commit tree. If node fails validation, failureHandler is
	 * triggered and {@link ICommitTreeNode} for commit is not added to map.
	 */
	ICommitTreeNode addNode(NodeData nodeData, Consumer<String> failureHandler);

	/**
	 * Adds node to commit tree. If node fails validation failureHandler is triggered
	 * and {@link ICommitTreeNode} for commit is not added to map.
	 *
	 * @see #addNode(NodeData, Consumer)
	 *
	 */
	default ICommitTreeNode addNode(NodeData nodeData) {
		// Without a handler, a validation failure is turned into an assertion failure.
		return addNode(nodeData, CCSMAssert::fail);
	}

	/**
	 * Removes all unprocessed nodes from the commit tree.
	 */
	void removeUnprocessedNodes();

	void setLiveBranchNames(Collection<String> branchNames);

	/**
	 * All {@link CommitTreeNode} that are part of the CommitTree
	 */
	List<CommitTreeNode> getAllRawNodes();

	/**
	 * Immutable data to add to the {@link IChangeRetrieverCommitTree}
	 * 
	 * @param revision
	 *            the internal revision identifier of the commit (see
	 *            {@link CommitTreeRevision}
	 * @param timestamp
	 *            the timestamp of the commit
	 * @param parentRevisions
	 *            the parents commit's
	 * @param injectedParent
	 *            the manually injected parent commit
	 * @param commitDiscoveryTime
	 *            the timestamp at which the commit was discovered
	 * @param requiredRevision
	 *            the required revision
	 */
	public record NodeData(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions,
			@Nullable CommitDescriptor injectedParent, long commitDiscoveryTime, @Nullable String requiredRevision) {
		/**
		 * The parent list is copied into an immutable list, so later changes to the caller's list
		 * do not affect the record. A null revision or null parent list fails immediately.
		 */
		public NodeData {
			Objects.requireNonNull(revision, "revision");
			parentRevisions = List.copyOf(Objects.requireNonNull(parentRevisions, "parentRevisions"));
		}

		public static NodeData of(CommitTreeRevision revision, long timestamp,
				List<CommitTreeRevision> parentRevisions, @Nullable CommitDescriptor injectedParent,
				long commitDiscoveryTime, String requiredRevision) {
			return new NodeData(revision, timestamp, parentRevisions, injectedParent, commitDiscoveryTime,
					requiredRevision);
		}

		public static NodeData of(CommitTreeRevision revision, long timestamp,
				List<CommitTreeRevision> parentRevisions, @Nullable CommitDescriptor injectedParent,
				long commitDiscoveryTime) {
			return of(revision, timestamp, parentRevisions, injectedParent, commitDiscoveryTime, null);
		}

		public static NodeData of(CommitTreeRevision revision, long timestamp,
				List<CommitTreeRevision> parentRevisions, @Nullable CommitDescriptor injectedParent) {
			// The discovery time defaults to the moment the NodeData is created, not the moment it
			// is added to the tree.
			return of(revision, timestamp, parentRevisions, injectedParent, System.currentTimeMillis());
		}

		public static NodeData of(CommitTreeRevision revision, long timestamp,
				List<CommitTreeRevision> parentRevisions) {
			return of(revision, timestamp, parentRevisions, null);
		}
	}

	/**
	 * Finds a scheduled Node with the given CommitDescriptor. The
	 * {@link CommitDescriptor} must have the adjusted timestamp.
	 */
	default CommitTreeNode findScheduledNodeByAdjustedCommitDescriptor(CommitDescriptor commit)
			throws RepositoryNeedsRollbackException {
		return findScheduledNodeByAdjustedCommitDescriptor(commit, null);
	}

	/**
	 * Finds and retrieves a scheduled Node by the given CommitDescriptor. The
	 * {@link CommitDescriptor} must contain the adjusted timestamp.
	 *
	 * @param commit
	 *            the {@link CommitDescriptor} of the needed {@link CommitTreeNode}.
	 * @param changeRetrieverToken
	 *            the token identifying the change retriever session.
	 *
	 * @return the {@link CommitTreeNode} corresponding to the {@link CommitDescriptor}.
	 * 
	 * @throws RepositoryNeedsRollbackException if the repository needs a rollback.
	 */
	CommitTreeNode findScheduledNodeByAdjustedCommitDescriptor(CommitDescriptor commit, @Nullable UUID changeRetrieverToken)
			throws RepositoryNeedsRollbackException;

	/**
	 * Retrieves the next schedulable node returned by the scheduling algorithm.
	 */
	CommitTreeNode getNextSchedulableNode();

	/** Returns true, if there are any scheduled nodes. */
	boolean hasScheduledNodes();

	/** Returns true, if there are any scheduable nodes. */
	boolean hasSchedulableNodes();

	/**
	 * Extracts the schedulable commits and updates their states.
	 * 
	 * @param isAborted
	 *            the predicate that stops the scheduling when it returns true.
	 *            Can be used to implement a timeout.
	 */
	CommitSchedulingResult extractAndUpdateSchedulableCommits(Predicate<CommitTreeNode> isAborted);

	default CommitSchedulingResult extractAndUpdateSchedulableCommits() {
		// This overload never aborts, so scheduling runs until no schedulable commit is left.
		return extractAndUpdateSchedulableCommits(x -> false);
	}

	/**
	 * Is this tree exhausted, i.e., are there neither schedulable nor scheduled
	 * nodes left?
	 */
	default boolean isExhausted() {
		// A tree is exhausted only when nothing is schedulable and nothing is still in flight.
		// Commits that are still scheduled may yet unlock others.
		return !hasSchedulableNodes() && !hasScheduledNodes();
	}

	/**
	 * Performs an anonymized deep copy of this {@link IChangeRetrieverCommitTree}.
	 * A default identity anonymization is applied, which results in a normal copy.
	 * 
	 * @return an identical, but data-anonymized copy of this {@link IChangeRetrieverCommitTree}.
	 */
	default IChangeRetrieverCommitTree deepCopy() {
		return deepAnonymizedCopy(Function.identity());
	}

	/**
	 * Performs a anonymized deep copy of this {@link IChangeRetrieverCommitTree}.
	 * 
	 * @param anonymizer
	 *            anonymization to be applied to the copy
	 * @return an identical, but data-anonymized copy of this {@link IChangeRetrieverCommitTree}.
	 */
	IChangeRetrieverCommitTree deepAnonymizedCopy(Function<String, String> anonymizer);
}
