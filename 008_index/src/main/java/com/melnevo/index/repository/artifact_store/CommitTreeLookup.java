/*
 * Builds, in one pass over a commit tree's nodes, cached lookups of the revisions it holds: the
 * set of all revisions, and per branch name the revision with the greatest original timestamp,
 * overall and among nodes in a processed state. Each node becomes a revision made of its revision
 * string, branch name and original timestamp. The only way to get an instance is createFor; after
 * that the getters only read the collections.
 */
package com.melnevo.index.repository.artifact_store;

import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.ECommitTreeNodeState;
import com.melnevo.core.committree.ICommitTree;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Internal class to cache data derived from a {@link ICommitTree}.
 */
@NullMarked
class CommitTreeLookup {

	/**
	 * Holds one revision per node, though equal revisions collapse to one entry in the set.
	 */
	private final Set<ArtifactStoreRevision> allRevisions;
	/**
	 * Filled only from nodes whose state counts as processed, so a branch may be absent here but
	 * present in the map below.
	 */
	private final Map<String, ArtifactStoreRevision> latestProcessedRevisionByBranch;
	private final Map<String, ArtifactStoreRevision> latestRevisionByBranch;

	private CommitTreeLookup(Set<ArtifactStoreRevision> allRevisions,
							 Map<String, ArtifactStoreRevision> latestProcessedRevisionByBranch,
							 Map<String, ArtifactStoreRevision> latestRevisionByBranch) {
		this.allRevisions = allRevisions;
		this.latestProcessedRevisionByBranch = latestProcessedRevisionByBranch;
		this.latestRevisionByBranch = latestRevisionByBranch;
	}

	/**
	 * Creates a {@link CommitTreeLookup} for the given {@link ICommitTree}.
	 */
	public static CommitTreeLookup createFor(ICommitTree commitTree) {
		List<? extends ICommitTreeNode> allNodes = commitTree.getAllNodes();
		// Sized from the node count so filling it does not trigger rehashing.
		Set<ArtifactStoreRevision> allRevisions = HashSet.newHashSet(allNodes.size());
		Map<String, ArtifactStoreRevision> latestProcessedRevisionByBranch = new HashMap<>();
		Map<String, ArtifactStoreRevision> latestRevisionByBranch = new HashMap<>();

		for (ICommitTreeNode node : allNodes) {
			ArtifactStoreRevision revision = createExternalDataRevisionFromNode(node);
			allRevisions.add(revision);

			// On a branch's first node the current value is null and the candidate is stored as
			// is.
			latestRevisionByBranch.compute(revision.getBranchName(),
					(s, currentLatestRevision) -> computeLatestRevision(revision, currentLatestRevision)
			);
			if (ECommitTreeNodeState.isProcessedState(node.getState())) {
				latestProcessedRevisionByBranch.compute(revision.getBranchName(),
						(s, currentLatestRevision) -> computeLatestRevision(revision, currentLatestRevision)
				);
			}
		}

		return new CommitTreeLookup(allRevisions, latestProcessedRevisionByBranch, latestRevisionByBranch);
	}

	private static ArtifactStoreRevision createExternalDataRevisionFromNode(ICommitTreeNode node) {
		CommitTreeRevision containedRevision = node.getRevision();
		return new ArtifactStoreRevision(
				containedRevision.getRevision(),
				containedRevision.getBranchName(),
				node.getOriginalTimestamp()
		);
	}

	/**
	 * Keeps whichever revision has the larger timestamp; for example, with a stored 100 and a
	 * candidate 200 the candidate wins, while a stored 300 stays.
	 */
	private static ArtifactStoreRevision computeLatestRevision(ArtifactStoreRevision candidateRevision,
															   @Nullable ArtifactStoreRevision currentLatestRevision) {
		if (currentLatestRevision == null) {
			return candidateRevision;
		}
		long currentLatestTimestamp = currentLatestRevision.getTimestamp();
		long candidateTimestamp = candidateRevision.getTimestamp();

		// Two nodes on one branch with equal timestamps would make the winner depend on iteration
		// order, so this asserts it does not happen.
		CCSMAssert.isTrue(currentLatestTimestamp != candidateTimestamp,
				"Unexpectedly encountered two commit tree nodes on the same branch with the same timestamp."
		);
		if (currentLatestTimestamp > candidateTimestamp) {
			return currentLatestRevision;
		}
		return candidateRevision;
	}

	/**
	 * Returns an immutable {@link Set} of all {@link ArtifactStoreRevision ArtifactStoreRevisions} in the
	 * {@link ICommitTree}.
	 */
	public UnmodifiableSet<ArtifactStoreRevision> getAllRevisions() {
		return CollectionUtils.asUnmodifiable(allRevisions);
	}


	/**
	 * Returns the latest processed {@link ArtifactStoreRevision} for the given branch name.
	 */
	public Optional<ArtifactStoreRevision> getLatestProcessedNode(String branch) {
		// Empty when the branch is unknown or none of its nodes is processed.
		return Optional.ofNullable(latestProcessedRevisionByBranch.get(branch));
	}

	/**
	 * Returns the latest {@link ArtifactStoreRevision} for the given branch name.
	 */
	public Optional<ArtifactStoreRevision> getLatestRevision(String branch) {
		return Optional.ofNullable(latestRevisionByBranch.get(branch));
	}
}
