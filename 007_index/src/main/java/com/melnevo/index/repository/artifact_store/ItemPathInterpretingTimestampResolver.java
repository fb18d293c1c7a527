/*
 * Resolves a revision and timestamp by pulling the revision out of an item's full path with a
 * PatternBasedItemPathExtractor. It then hands that revision and the branch to an
 * IRevisionInterpretation. Failures either surface as RepositoryException or, when
 * ignoreExtractionFailures is set, are logged and turned into an empty result. close is passed on
 * to the interpretation.
 */
package com.melnevo.index.repository.artifact_store;

import com.melnevo.index.repository.artifact_store.revision_interpretation.IRevisionInterpretation;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.Pair;

/** {@link IArtifactStoreTimestampResolver} that extracts the timestamp from the items' file paths. */
public class ItemPathInterpretingTimestampResolver implements IArtifactStoreTimestampResolver {

    private static final Logger LOGGER = LogManager.getLogger();
    private final PatternBasedItemPathExtractor revisionExtractor;
    private final IRevisionInterpretation timestampInterpretation;
    /**
     * When true, errors during extraction or interpretation become a warning and an empty result
     * instead of a thrown exception.
     */
    private final boolean ignoreExtractionFailures;

    public ItemPathInterpretingTimestampResolver(PatternBasedItemPathExtractor revisionExtractor,
            IRevisionInterpretation timestampInterpretation, boolean ignoreExtractionFailures) {
        this.revisionExtractor = revisionExtractor;
        this.timestampInterpretation = timestampInterpretation;
        this.ignoreExtractionFailures = ignoreExtractionFailures;
    }

    @Override
    public Optional<Pair<String, CommitDescriptor>> resolveRevisionAndTimestamp(SimpleArtifactStoreClientBase.ItemData item, @Nullable String branchName)
            throws RepositoryException {
        try {
            String revision = this.revisionExtractor.extractFrom(item.getFullPath());
            // If the interpretation finds no timestamp, the empty Optional passes through
            // unchanged. A pair is built only when a timestamp exists.
            return resolveTimestamp(revision, branchName).map(timestamp -> Pair.createPair(revision, timestamp));
        } catch (RepositoryException | ExtractionFailedException e) {
            if (!ignoreExtractionFailures) {
                throw new RepositoryException(
                        "There was an error during timestamp interpretation of path: " + item.getFullPath(), e);
            }
            LOGGER.warn("Ignoring timestamp extraction failure due to configuration setting.", e);
            return Optional.empty();
        }
    }

    @Override
    public Optional<CommitDescriptor> resolveTimestamp(String revision, @Nullable String branchName) throws RepositoryException {
        return this.timestampInterpretation.interpretRevision(revision, branchName);
    }

    @Override
    public void close() {
        this.timestampInterpretation.close();
    }
}
