package com.melnevo.core.committree;

import com.melnevo.core.analysis.RepositoryNeedsRollbackException;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * An {@link ICommitTree} that can be mutated.
 */
@IndexValueClass
public interface IChangeRetrieverCommitTree extends ICommitTree {

	/**
	 * Adds the given revision to the tree.
	 *
	 * @param parentRevisions    list of parents with their revisions and timestamps
	 * @param errorHandler       error consumer
	 * @param injectedParent     injected parent of this revision
	 * @param discoveryTimestamp The timestamp when this revision was discovered
	 */
	public ICommitTreeNode addNode(CommitTreeRevision revision, long timestamp,
								   List<CommitTreeRevision> parentRevisions, Consumer<String> errorHandler,
								   @Nullable CommitDescriptor injectedParent, long discoveryTimestamp);

	/**
	 * Adds the given revision to the tree, using the current time as discovery timestamp.
	 */
	default ICommitTreeNode addNode(CommitTreeRevision revision, long timestamp,
									List<CommitTreeRevision> parentRevisions, Consumer<String> errorHandler,
									@Nullable CommitDescriptor injectedParent) {
		// The discovery timestamp is the wall-clock time in milliseconds at the time of this call.
		return addNode(revision, timestamp, parentRevisions, errorHandler, injectedParent, System.currentTimeMillis());
	}

	/**
	 * Adds the given revision to the tree without an injected parent.
	 */
	default ICommitTreeNode addNode(CommitTreeRevision revision, long timestamp,
									List<CommitTreeRevision> parentRevisions, Consumer<String> errorHandler) {
		return addNode(revision, timestamp, parentRevisions, errorHandler, null);
	}

	/**
	 * Adds the given revision to the tree without an injected parent, failing an assertion on errors.
	 */
	default ICommitTreeNode addNode(CommitTreeRevision revision, long timestamp,
									List<CommitTreeRevision> parentRevisions) {
		// Errors reported through the handler become assertion failures instead of being
		// collected.
		return addNode(revision, timestamp, parentRevisions, CCSMAssert::fail, null);
	}

	/**
	 * Tries to remove revisions which were added but not processed.
	 */
	void removeUnprocessedNodes();

	/**
	 * Updates the live branch names of this commit tree. See {@link #getLiveBranchNames()}.
	 */
	void setLiveBranchNames(Collection<String> branchNames);

	/**
	 * Returns a list of all nodes in the tree.
	 */
	List<CommitTreeNode> getAllRawNodes();

	/**
	 * Persists any changes to the PersistenceStore.
	 */
	void persist() throws StorageException;

	/**
	 * Finds the scheduled node for the given adjusted commit.
	 */
	default CommitTreeNode findScheduledNodeByAdjustedCommitDescriptor(CommitDescriptor commit)
			throws RepositoryNeedsRollbackException {
		// A null taint marker means the latest processed node is not treated as tainted for this
		// lookup.
		return findScheduledNodeByAdjustedCommitDescriptor(commit, null);
	}

	/**
	 * Finds the scheduled node for the given adjusted commit.
	 */
	CommitTreeNode findScheduledNodeByAdjustedCommitDescriptor(CommitDescriptor commit,
															   @Nullable UUID latestProcessedNodeIsTainted)
			throws RepositoryNeedsRollbackException;

	/**
	 * Returns the next node which can be scheduled.
	 */
	CommitTreeNode getNextSchedulableNode();

	/**
	 * Returns true, iff any node is currently scheduled.
	 */
	boolean hasScheduledNodes();

	/**
	 * Returns true, iff any node can currently be scheduled.
	 */
	boolean hasSchedulableNodes();

	/**
	 * Returns a result indicating which commits became schedulable.
	 */
	CommitSchedulingResult extractAndUpdateSchedulableCommits(
			Predicate<CommitTreeNode> shouldSetAdjustedTimestampFromParentTimestamp);

	/**
	 * Calls {@link #extractAndUpdateSchedulableCommits(Predicate)} with a predicate that matches no node.
	 */
	default CommitSchedulingResult extractAndUpdateSchedulableCommits() {
		// With a predicate that never matches, no adjusted timestamp is taken from a parent's
		// timestamp.
		return extractAndUpdateSchedulableCommits(x -> false);
	}

	/**
	 * Returns true, iff no node is schedulable or scheduled.
	 */
	default boolean isExhausted() {
		// True only when nothing is left to schedule and nothing is still in progress.
		return !hasSchedulableNodes() && !hasScheduledNodes();
	}

	/**
	 * Creates a deep copy of the commit tree.
	 */
	default IChangeRetrieverCommitTree deepCopy() {
		// The identity function keeps all branch names unchanged, so the copy has the same
		// structure and names as the original.
		return deepAnonymizedCopy(Function.identity());
	}

	/**
	 * Creates a deep copy of the commit tree and anonymizes its branch names using the given
	 * <code>branchNameAnonymizer</code>.
	 */
	IChangeRetrieverCommitTree deepAnonymizedCopy(Function<String, String> branchNameAnonymizer);

}
