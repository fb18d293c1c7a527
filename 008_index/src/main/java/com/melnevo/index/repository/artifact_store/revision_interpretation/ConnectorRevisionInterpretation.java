/*
 * Resolves a revision against another connector's commit tree, looking it up by revision together
 * with branch name; the base class already turns a missing branch into NotYetAvailable. A revision
 * missing from that tree, or whose node has no adjusted timestamp yet, gives NotYetAvailable.
 * Otherwise the branch name and adjusted timestamp form the commit, which is ContentReady if the
 * revision index reports it processed for foreignRepositoryIdentifier and ContentPending if not.
 */
package com.melnevo.index.repository.artifact_store.revision_interpretation;

import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.ICommitTree;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.artifact_store.CommitResolutionResult;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Checks whether revisions were processed by some repository (i.e. that these revisions appear in the foreign commit
 * tree).
 */
final class ConnectorRevisionInterpretation extends BranchNameDependentRevisionInterpretationBase {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Invoked anew on every interpretation rather than once at construction.
	 */
	private final SupplierWithException<ICommitTree, RepositoryException> foreignCommitTree;
	private final RepositoryRevisionIndex revisionIndex;
	/**
	 * May be null and is passed unchanged to isCommitProcessed.
	 */
	private final @Nullable String foreignRepositoryIdentifier;

	public ConnectorRevisionInterpretation(SupplierWithException<ICommitTree, RepositoryException> foreignCommitTree,
										   RepositoryRevisionIndex revisionIndex,
										   @Nullable String foreignRepositoryIdentifier) {
		this.foreignCommitTree = foreignCommitTree;
		this.revisionIndex = revisionIndex;
		this.foreignRepositoryIdentifier = foreignRepositoryIdentifier;
	}

	@Override
	protected CommitResolutionResult interpretRevisionWithBranchName(String revision, @NonNull String branchName) throws RepositoryException {
		// The lookup key includes the branch, so the same revision recorded on a different branch
		// is not found.
		ICommitTreeNode node = foreignCommitTree.get().getNodeByRevision(new CommitTreeRevision(revision, branchName));
		if (node == null) {
			LOGGER.debug(
					"Revision {} not contained in foreign commit tree. Can happen if the revision is outside the analysis scope of the connector or was labeled to a branch other than {}.",
					revision, branchName);
			return new CommitResolutionResult.NotYetAvailable(
					"Revision '%s' not in foreign commit tree on branch '%s'".formatted(revision, branchName));
		}

		Optional<CommitDescriptor> commitWithAdjustedTimestamp = getCommitForAdjustedTimestamp(branchName, node);

		if (commitWithAdjustedTimestamp.isEmpty()) {
			return new CommitResolutionResult.NotYetAvailable(
					"Foreign commit tree node for revision '%s' has no adjusted timestamp yet".formatted(revision));
		}

		CommitDescriptor commit = commitWithAdjustedTimestamp.get();

		// A storage failure becomes a RepositoryException instead of a NotYetAvailable or
		// ContentPending result.
		try {
			if (revisionIndex.isCommitProcessed(revision, commit, foreignRepositoryIdentifier)) {
				return new CommitResolutionResult.ContentReady(commit);
			}
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}

		return new CommitResolutionResult.ContentPending(commit);
	}

	/**
	 * Uses the given branch name, not one read from the node. Example: branch "main" with adjusted
	 * timestamp 1700 yields CommitDescriptor("main", 1700). A node without an adjusted timestamp
	 * logs a warning and yields empty.
	 */
	public static Optional<CommitDescriptor> getCommitForAdjustedTimestamp(String branchName, ICommitTreeNode node) {
		if (node.getAdjustedTimestamp().isEmpty()) {
			LOGGER.warn("Skipping revision interpretation of node {} in foreign connector which isn't adjusted yet.",
					node);
			return Optional.empty();
		}
		return Optional.of(new CommitDescriptor(branchName, node.getAdjustedTimestamp().getAsLong()));
	}

	@Override
	public ERevisionType getRevisionType() {
		// The timestamps of this interpretation apply to another repository.
		return ERevisionType.OTHER;
	}

}
