/*
 * Base for revision interpretations that ignore the branch: the final interpretRevision discards
 * branchName, null or not, and passes only the revision to the subclass hook.
 */
package com.melnevo.index.repository.artifact_store.revision_interpretation;

import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;

/** See {@link BranchNameDependentRevisionInterpretationBase}.*/
abstract class BranchNameIndependentRevisionInterpretationBase implements IRevisionInterpretation {

	@Override
	public final Optional<CommitDescriptor> interpretRevision(String revision, @Nullable String branchName)
			throws RepositoryException {
		// Since the branch never reaches subclasses, a revision yields the same result on any
		// branch.
		return interpretRevisionBranchNameIndependent(revision);
	}

	/** Actual implementation of {@link #interpretRevision(String, String)}. */
	protected abstract Optional<CommitDescriptor> interpretRevisionBranchNameIndependent(
			String revision) throws RepositoryException;

}
