/*
 * Turns an artifact-store item's full path into a raw revision string with the pattern extractor,
 * then passes that string and an optional branch name to the revision interpretation to obtain a
 * commit. The extractor is used only when an item is given. Resolving from a known revision, the
 * reschedule check, the revision type and closing all go straight to the interpretation. An
 * extraction failure becomes a RepositoryException when a commit is wanted, but an empty result
 * when only the revision is asked for.
 */
package com.melnevo.index.repository.artifact_store.revision_interpretation;

import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.index.repository.artifact_store.ArtifactStoreItemData;
import com.melnevo.index.repository.artifact_store.ExtractionFailedException;
import com.melnevo.index.repository.artifact_store.IArtifactStoreCommitResolver;
import com.melnevo.index.repository.artifact_store.IPatternBasedExtractor;

import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.Pair;
import org.jspecify.annotations.NullMarked;

/**
 * A commit resolver that extracts revision information from a path.
 */
@NullMarked
public class ItemPathBasedCommitResolver implements IArtifactStoreCommitResolver {

    /** Extraction rule used to extract the revision from a given path */
    private final IPatternBasedExtractor extractor;

    /** Interpretation used to interpret the raw revision identifier */
    private final IRevisionInterpretation interpretation;

    /**
     * Creates a new resolver using the two given objects.
     */
    public ItemPathBasedCommitResolver(IPatternBasedExtractor extractor, IRevisionInterpretation interpretation) {
        this.extractor = extractor;
        this.interpretation = interpretation;
    }

    @Override
    public Optional<Pair<String, CommitDescriptor>> resolveRevisionAndCommit(ArtifactStoreItemData item,
                                                                             @Nullable String branchName) throws RepositoryException {
        try {
            // The revision is extracted once and kept, so the same string is paired with the
            // resolved commit.
            var revision = extractor.extractFrom(item.getFullPath());
            // If the interpretation finds no commit, the whole result is empty rather than a pair
            // with a missing commit.
            return interpretation.interpretRevision(revision, branchName)
                    .map(commit -> Pair.createPair(revision, commit));
        } catch (ExtractionFailedException e) {
            // Wrapping leaves RepositoryException as the only checked failure that callers see.
            throw new RepositoryException(e);
        }
    }

    @Override
    public Optional<CommitDescriptor> resolveCommit(String revision, @Nullable String branchName)
            throws RepositoryException {
        // No extraction here, because the caller already holds the raw revision string.
        return interpretation.interpretRevision(revision, branchName);
    }

    @Override
    public boolean mayRequireReschedule() {
        return interpretation.mayRequireReschedule();
    }


    @Override
    public Optional<ResolveRevisionResult> resolveRevision(ArtifactStoreItemData item) {
        try {
            return Optional.of(new ResolveRevisionResult(
                    extractor.extractFrom(item.getFullPath()),
                    interpretation.getRevisionType()
            ));
        } catch (ExtractionFailedException e) {
            // A path the extractor cannot handle is reported as no revision here, not as an error.
            return Optional.empty();
        }
    }


    @Override
    public void close() throws RepositoryException {
        // Only the interpretation is closed; nothing is closed on the extractor.
        interpretation.close();
    }

    @Override
    public String toString() {
        return ToStringHelpers.toReflectiveStringHelper(this).toString();
    }
}
