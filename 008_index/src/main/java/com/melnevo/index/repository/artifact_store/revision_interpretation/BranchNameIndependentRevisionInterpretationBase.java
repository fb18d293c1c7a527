/*
 * Adapts IRevisionInterpretation for interpretations that ignore the branch. The final
 * interpretRevision drops branchName, whether null or not, and hands only the revision to the
 * subclass hook.
 */
package com.melnevo.index.repository.artifact_store.revision_interpretation;

import com.melnevo.index.repository.artifact_store.CommitResolutionResult;

import org.solmerio.engine.index.shared.RepositoryException;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Base class for revision interpretations that shall be independent of the branch name of a revision.
 */
@VisibleForTesting
public abstract non-sealed class BranchNameIndependentRevisionInterpretationBase implements IRevisionInterpretation {

	@Override
	public final CommitResolutionResult interpretRevision(String revision, @Nullable String branchName)
			throws RepositoryException {
		return interpretRevisionBranchNameIndependent(revision);
	}

	// Subclasses implement this instead of the final interpretRevision. It sees only the revision
	// text and reports failures as RepositoryException.
	protected abstract CommitResolutionResult interpretRevisionBranchNameIndependent(String revision)
			throws RepositoryException;

}
