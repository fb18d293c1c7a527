package com.melnevo.index.repository.artifact_store.revision_interpretation;

import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.ICommitTree;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Interprets a revision for a Git-based connector
 */
/* package */ final class GitConnectorRevisionInterpretation extends BranchNameIndependentRevisionInterpretationBase {
	private static final Logger LOGGER = LogManager.getLogger();

	private final ICommitTree foreignCommitTree;

	private Map<String, CommitDescriptor> commitsByRevision = null;

	public GitConnectorRevisionInterpretation(ICommitTree foreignCommitTree) {
		CCSMAssert.isNotNull(foreignCommitTree);
		this.foreignCommitTree = foreignCommitTree;
	}

	/**
	 * Constructs the map representing the foreign commit tree in a lazy fashion to avoid
	 * storing the map in memory if the revisions are not used
	 *
	 * @return the lazily initiated resolution map
	 */
	private Map<String, CommitDescriptor> getCommitsByRevisionLazy() {
		// The map is built once and reused for later calls; this check-then-set is unsynchronized,
		// so it assumes the instance is not shared across threads.
		if (commitsByRevision != null) {
			return commitsByRevision;
		}
		commitsByRevision = new HashMap<>();
		// Nodes whose adjusted-timestamp commit is absent are left out, so their revisions later
		// resolve to empty rather than fail.
		foreignCommitTree.getAllNodes().forEach(node -> {
			CommitTreeRevision revision = node.getRevision();
			ConnectorRevisionInterpretation.getCommitForAdjustedTimestamp(
					revision.getBranchName(), node
			).ifPresent(commit -> commitsByRevision.put(revision.getRevision(), commit));
		});
		return commitsByRevision;
	}

	@Override
	protected Optional<CommitDescriptor> interpretRevisionBranchNameIndependent(String revision) {
		CommitDescriptor commit = getCommitsByRevisionLazy().get(revision);
		// A missing revision is expected, not an error, so it is logged at debug level and mapped
		// to empty.
		if (commit == null) {
			LOGGER.debug("Revision {} not contained in foreign commit tree. " +
					"Can happen if the revision is outside the analysis scope of the connector.", revision);
			return Optional.empty();
		}
		return Optional.of(commit);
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
		return ERevisionType.GIT;
	}
}
