/*
 * Resolves a revision string to the first repository commit recorded for it in the given
 * RepositoryRevisionIndex, without looking at any branch name. A storage failure during the lookup
 * is turned into a RepositoryException. The interpretation reports that it may require a
 * reschedule and gives MULTIPLE as its revision type.
 */
package com.melnevo.index.repository.artifact_store.revision_interpretation;

import com.melnevo.index.repository.RepositoryRevisionIndex;

import java.util.Optional;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Revision interpretation that finds the first repository commit that contains a given revision string. It does not
 * consider the branch name at all.
 */
final class ConnectorIndependentRevisionInterpretation extends BranchNameIndependentRevisionInterpretationBase {

	private static final Logger LOGGER = LogManager.getLogger();
	private final RepositoryRevisionIndex revisionIndex;

	public ConnectorIndependentRevisionInterpretation(RepositoryRevisionIndex revisionIndex) {
		this.revisionIndex = revisionIndex;
	}

	@Override
	protected Optional<CommitDescriptor> interpretRevisionBranchNameIndependent(String revision)
		throws RepositoryException {
		LOGGER.traceEntry("Interpreting revision {}", revision);
		try {
			// The %s is filled with the revision before logging, while the {} placeholder receives
			// the Optional commit returned by the index.
			return LOGGER.traceExit("Found commit {} for revision %s".formatted(revision),
				revisionIndex.getFirstKnownRepositoryCommit(revision));
		} catch (StorageException e) {
			// The exception is logged at TRACE and rethrown, so callers only ever see a
			// RepositoryException from this method.
			throw LOGGER.throwing(Level.TRACE, new RepositoryException(e));
		}
	}

	@Override
	public boolean mayRequireReschedule() {
		return true;
	}

	/**
	 * MULTIPLE is one of the two revision types for which supportsGarbageMonitoring returns true.
	 */
	@Override
	public ERevisionType getRevisionType() {
		return ERevisionType.MULTIPLE;
	}
}
