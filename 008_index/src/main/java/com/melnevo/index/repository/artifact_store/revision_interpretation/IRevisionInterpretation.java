package com.melnevo.index.repository.artifact_store.revision_interpretation;

import com.melnevo.index.repository.artifact_store.CommitResolutionResult;

import org.solmerio.engine.index.shared.RepositoryException;
import org.jspecify.annotations.Nullable;

/**
 * Interface to resolve revisions into repository commits.
 */
public sealed interface IRevisionInterpretation extends AutoCloseable permits
        BranchNameDependentRevisionInterpretationBase, BranchNameIndependentRevisionInterpretationBase {

    /**
     * Interpret the given {@code revision} to resolve it into a {@link CommitDescriptor}.
     */
    CommitResolutionResult interpretRevision(String revision, @Nullable String branchName) throws RepositoryException;

    /**
     * No-op by default; only implementations holding resources, such as an open Git repository,
     * override it.
     */
    @Override
    default void close() {
    }

    /**
     * Returns the type of this revision
     *
     */
    ERevisionType getRevisionType();
}
