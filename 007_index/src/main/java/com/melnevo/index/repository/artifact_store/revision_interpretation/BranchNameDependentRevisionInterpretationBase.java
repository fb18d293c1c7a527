package com.melnevo.index.repository.artifact_store.revision_interpretation;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Base class that checks <code>null</code> in the {@link #interpretRevision(String, String)} method so that
 * extending classes can assume full knowledge of the revision and branch name whose revision is to be
 * interpreted.
 */
abstract class BranchNameDependentRevisionInterpretationBase implements IRevisionInterpretation {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public final Optional<CommitDescriptor> interpretRevision(String revision, @Nullable String branchName)
			throws RepositoryException {
		// Without a branch, no lookup is attempted and the result is empty instead of an
		// exception, so subclasses always get a non-null branch.
		if (branchName == null) {
			LOGGER.debug("Unable to interpret revision {} since it was not associated with a branch", revision);
			return Optional.empty();
		}
		return interpretRevisionWithBranchName(revision, branchName);
	}

	/** Actual implementation of {@link #interpretRevision(String, String)}. */
	protected abstract Optional<CommitDescriptor> interpretRevisionWithBranchName(
			String revision, @NonNull String branchName) throws RepositoryException;

}
