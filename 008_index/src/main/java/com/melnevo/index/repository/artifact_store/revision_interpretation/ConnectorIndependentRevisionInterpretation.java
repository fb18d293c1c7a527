package com.melnevo.index.repository.artifact_store.revision_interpretation;

import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.artifact_store.CommitResolutionResult;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Interprets a revision as indexed timestamp if it was already processed by any of the connectors
 */
final class ConnectorIndependentRevisionInterpretation extends BranchNameIndependentRevisionInterpretationBase {

	private static final Logger LOGGER = LogManager.getLogger();
	private final RepositoryRevisionIndex revisionIndex;

	public ConnectorIndependentRevisionInterpretation(RepositoryRevisionIndex revisionIndex) {
		this.revisionIndex = revisionIndex;
	}

	@Override
	protected CommitResolutionResult interpretRevisionBranchNameIndependent(String revision) throws RepositoryException {
		LOGGER.traceEntry("Interpreting revision {}", revision);
		try {
			// The first processed commit across all connectors is used, so the result does not
			// depend on which connector saw the revision.
			CommitResolutionResult result = revisionIndex.getFirstProcessedCommit(revision)
					.map(CommitResolutionResult.ContentReady::new)
					// Not processed by any connector yet, but it might be later
					.orElseGet(() -> new CommitResolutionResult.NotYetAvailable(
							"Revision '%s' not yet processed by any connector".formatted(revision)));
			return LOGGER.traceExit("Resolved revision %s to {}".formatted(revision), result);
		} catch (StorageException e) {
			// Storage failures are logged at trace and rethrown wrapped, letting compound
			// resolvers aggregate them.
			throw LOGGER.throwing(Level.TRACE, new RepositoryException(e));
		}
	}

	@Override
	public ERevisionType getRevisionType() {
		// The timestamps of this interpretation can apply to multiple different repositories, since this
		// interpretation is not branch-aware and simply returns the commit of the first processor which
		// processed the given revision.
		return ERevisionType.MULTIPLE;
	}

}
