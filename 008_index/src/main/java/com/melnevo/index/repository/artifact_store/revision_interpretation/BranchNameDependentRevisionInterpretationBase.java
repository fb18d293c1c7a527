package com.melnevo.index.repository.artifact_store.revision_interpretation;

import com.melnevo.index.repository.artifact_store.CommitResolutionResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Base class for revision interpretations that shall be dependent on the branch name of a revision. This also ensures
 * that revisions not connected to any branch-name won't be resolved.
 */
abstract non-sealed class BranchNameDependentRevisionInterpretationBase implements IRevisionInterpretation {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public final CommitResolutionResult interpretRevision(String revision, @Nullable String branchName)
			throws RepositoryException {
		// A null branch is answered with NotYetAvailable rather than Unresolvable, so a compound
		// resolver may still poll for it later.
		if (branchName == null) {
			LOGGER.debug("Unable to interpret revision {} since it was not associated with a branch", revision);
			return new CommitResolutionResult.NotYetAvailable("Revision '%s' has no associated branch".formatted(revision));
		}

		// Subclasses only ever see a non-null branch name; the null check above is the single
		// gate, which is why this method is final.
		return interpretRevisionWithBranchName(revision, branchName);
	}

	// Called only with a non-null branch name; implementations need no null handling of their own.
	protected abstract CommitResolutionResult interpretRevisionWithBranchName(String revision,
			@NonNull String branchName) throws RepositoryException;

}
