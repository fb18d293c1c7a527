/*
 * Answers each tree query the way a tree with no nodes would: existence checks give false, node
 * lookups give null, revision and branch lookups give empty results, and isEmpty gives true.
 */
package com.melnevo.core.committree;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.jspecify.annotations.Nullable;

/**
 * An {@link ICommitTree} without any {@link ICommitTreeNode nodes}.
 */
public class EmptyCommitTree implements ICommitTree {

	/**
	 * ICommitTree extends Serializable, so this pins the serialized form's version.
	 */
	private static final long serialVersionUID = 1L;

	@Override
	public boolean nodeExists(CommitTreeRevision revision) {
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
		return true;
	}

	/**
	 * With no nodes, no branch has a revision before any timestamp.
	 */
	@Override
	public Optional<String> resolveLatestRevisionBefore(String branchName, long timestamp) {
		return Optional.empty();
	}

	/**
	 * Null, as the interface allows, so callers must handle a missing node for every revision.
	 */
	@Override
	public @Nullable ICommitTreeNode getNodeByRevision(CommitTreeRevision commitTreeRevision) {
		return null;
	}

	@Override
	public @Nullable ICommitTreeNode getNodeByBranchAndAdjustedTimestamp(String branchName, long timestamp) {
		return null;
	}

	@Override
	public UnmodifiableSet<String> getLiveBranchNames() {
		// Wraps an empty set to meet the UnmodifiableSet return type.
		return UnmodifiableSet.of(Collections.emptySet());
	}
}
