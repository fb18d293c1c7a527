/*
 * Turns artifact store items into revisions and commits in two steps. The extractor pulls a
 * revision string out of the item's full path, and the revision interpretation resolves that
 * string for a branch. A resolver owns its interpretation and closes it when it is closed itself.
 */
package com.melnevo.index.repository.artifact_store.revision_interpretation;

import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.index.repository.artifact_store.ArtifactStoreItemData;
import com.melnevo.index.repository.artifact_store.CommitResolutionResult;
import com.melnevo.index.repository.artifact_store.ExtractionFailedException;
import com.melnevo.index.repository.artifact_store.IArtifactStoreCommitResolver;
import com.melnevo.index.repository.artifact_store.IPatternBasedExtractor;

import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.Pair;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Helper that extracts revisions and attempts to resolve them into commits based on full item paths from artifact store
 * data items.
 */
@NullMarked
public class ItemPathBasedCommitResolver implements IArtifactStoreCommitResolver {
    private final IPatternBasedExtractor extractor;
    private final IRevisionInterpretation interpretation;

    public ItemPathBasedCommitResolver(IPatternBasedExtractor extractor, IRevisionInterpretation interpretation) {
        this.extractor = extractor;
        this.interpretation = interpretation;
    }

    @Override
    public Optional<Pair<String, CommitDescriptor>> resolveRevisionAndCommit(ArtifactStoreItemData item, @Nullable String branchName) throws RepositoryException {
        try {
            // The revision is taken from the item's full path alone, not from any other item data.
            String revision = this.extractor.extractFrom(item.getFullPath());
            // Whether a result holds a commit is decided by resolvedCommit(). Results without one
            // produce an empty Optional. Otherwise the extracted revision is returned paired with
            // its commit.
            return this.interpretation.interpretRevision(revision, branchName).resolvedCommit().map(commit -> Pair.createPair(revision, commit));
        } catch (ExtractionFailedException e) {
            // Here a path that does not match the extractor is an error. resolveRevision below
            // treats the same failure as an empty result.
            throw new RepositoryException(e);
        }
    }

    @Override
    public CommitResolutionResult resolveCommit(String revision, @Nullable String branchName) throws RepositoryException {
        // Skips extraction and passes an already known revision straight to the interpretation, so
        // the full result (ready, pending, unavailable or unresolvable) reaches the caller.
        return this.interpretation.interpretRevision(revision, branchName);
    }

    @Override
    public Optional<ResolveRevisionResult> resolveRevision(ArtifactStoreItemData item) {
        try {
            return Optional.of(new ResolveRevisionResult(this.extractor.extractFrom(item.getFullPath()), interpretation.getRevisionType()));
        } catch (ExtractionFailedException e) {
            return Optional.empty();
        }

    }

    @Override
    public void close() throws RepositoryException {
        // Closing the resolver closes the interpretation it was given.
        this.interpretation.close();
    }

    @Override
    public String toString() {
        return ToStringHelpers.toReflectiveStringHelper(this).toString();
    }

}
