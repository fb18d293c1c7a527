package com.melnevo.index.repository.artifact_store.revision_interpretation;

import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.ICommitTree;
import com.melnevo.core.committree.ICommitTreeNode;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * {@link IRevisionInterpretation} that looks up revisions in another
 * connector's commit tree.
 */
final class ConnectorRevisionInterpretation extends BranchNameDependentRevisionInterpretationBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The commit tree of the foreign connector to interpret the revisions with. */
	private final ICommitTree foreignCommitTree;

	public ConnectorRevisionInterpretation(ICommitTree foreignCommitTree) {
		CCSMAssert.isNotNull(foreignCommitTree);
		this.foreignCommitTree = foreignCommitTree;
	}

	@Override
	protected Optional<CommitDescriptor> interpretRevisionWithBranchName(String revision, @NonNull String branchName) {
		ICommitTreeNode node = foreignCommitTree.getNodeByRevision(new CommitTreeRevision(revision, branchName));
		// A missing node gives an empty result instead of an error, because the revision may lie
		// outside the foreign connector's scope or on another branch.
		if (node == null) {
			LOGGER.debug(
					"Revision {} not contained in foreign commit tree. Can happen if the revision is outside the analysis "
							+ "scope of the connector or was labeled to a branch other than {}.", revision, branchName);
			return Optional.empty();
		}

		return getCommitForAdjustedTimestamp(branchName, node);
	}

	/** Turns the given node with an adjusted timestamp into a corresponding commit. */
	public static Optional<CommitDescriptor> getCommitForAdjustedTimestamp(String branchName, ICommitTreeNode node) {
		// Nodes without an adjusted timestamp give an empty result instead of one built from an
		// unadjusted time.
		if (node.getAdjustedTimestamp().isEmpty()) {
			LOGGER.warn("Skipping revision interpretation of node {} "
					+ "in foreign connector which isn't adjusted yet.", node);
			return Optional.empty();
		}
		// The commit takes the requested branch name together with the node's adjusted timestamp.
		return Optional.of(new CommitDescriptor(branchName, node.getAdjustedTimestamp().getAsLong()));
	}

	/**
	 * Always true: the foreign connector's commit tree can learn a matching commit later, so an empty result now may
	 * turn into a hit on a later run.
	 */
	@Override
	public boolean mayRequireReschedule() {
		return true;
	}

	@Override
	public ERevisionType getRevisionType() {
		return ERevisionType.OTHER;
	}
}
