package com.melnevo.index.repository.artifact_store.revision_interpretation;

import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Interprets a revision with a given branch name (nullable)
 */
public interface IRevisionInterpretation {
	/**
	 * Interprets the given revision to a {@link CommitDescriptor}
	 */
	Optional<CommitDescriptor> interpretRevision(
			String revision, @Nullable String branchName
	) throws RepositoryException;

	/**
	 * Should be overwritten if resources need to be de-allocated
	 */
	default void close() {
	}

	/**
	 * Whether an empty result of {@link #interpretRevision(String, String)} may turn into a commit later, so that the
	 * job should be rescheduled.
	 */
	default boolean mayRequireReschedule() {
		return false;
	}

	/**
	 * Returns the type of the revisions this interpretation reads.
	 */
	ERevisionType getRevisionType();
}
