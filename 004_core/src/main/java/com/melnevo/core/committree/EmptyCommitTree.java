/*
 * Implements ICommitTree as a tree that never holds data: every query returns false, empty or
 * null, the two mutators always throw UnsupportedOperationException, and clone hands back a new
 * CommitTree.
 */
package com.melnevo.core.committree;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/** An empty ICommitTree instance */
public class EmptyCommitTree implements ICommitTree {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean nodeExists(CommitTreeRevision revision) {
		// False for every revision, in line with getAllNodes returning no nodes.
		return false;
	}

	@Override
	public List<? extends ICommitTreeNode> getAllNodes() {
		return List.of();
	}

	@Override
	public Optional<String> getLatestContainedRevisionForBranch(String branchName) {
		return Optional.empty();
	}

	@Override
	public Optional<String> getLatestContainedRevisionForBranch(ICommitTreeNode commitTreeNode) {
		return Optional.empty();
	}

	@Override
	public Set<String> getAllKnownBranchNames() {
		return Set.of();
	}

	@Override
	public boolean isEmpty() {
		// Always true, because addNode throws and no node can ever be added.
		return true;
	}

	@Override
	public Optional<String> resolveLatestRevisionBefore(String branchName, long timestamp) {
		return Optional.empty();
	}

	@Override
	public @Nullable ICommitTreeNode getNodeByRevision(CommitTreeRevision commitTreeRevision) {
		// Returns null rather than throwing, so callers must check the result, as the @Nullable
		// marker requires.
		return null;
	}

	@Override
	public @Nullable ICommitTreeNode getNodeByBranchAndAdjustedTimestamp(String branchName, long timestamp) {
		return null;
	}

	@Override
	public UnmodifiableSet<String> getLiveBranchNames() {
		// Builds a new empty unmodifiable set on each call.
		return UnmodifiableSet.of(Collections.emptySet());
	}

	@Override
	public boolean isForceExpansionPending() {
		// No expansion can be pending, because the tree has no branches to expand.
		return false;
	}

	/** Not supported: this tree stays empty. */
	@Override
	public ICommitTreeNode addNode(CommitTreeRevision commitTreeRevision, long timestamp,
			List<CommitTreeRevision> parentRevisions, Consumer<String> errorHandler,
			@Nullable CommitDescriptor injectedPreviousCommit, long discoveryTimestamp) {
		throw new UnsupportedOperationException("An empty commit tree cannot hold nodes");
	}

	/** Not supported: this tree has no live branches. */
	@Override
	public void setLiveBranchNames(Collection<String> liveBranchNames) {
		throw new UnsupportedOperationException("An empty commit tree has no live branches");
	}

	/** Returns a new, empty {@link CommitTree} that is bound to no commit tree index. */
	@Override
	public IChangeRetrieverCommitTree clone() {
		return new CommitTree(null);
	}
}
