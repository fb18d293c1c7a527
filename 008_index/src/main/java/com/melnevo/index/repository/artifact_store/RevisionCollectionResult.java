package com.melnevo.index.repository.artifact_store;

import com.melnevo.core.analysis.trigger.ArtifactPathsByRevision;

import java.util.List;

import org.jspecify.annotations.NullMarked;

/**
 * Result of revision collection. Holds the {@link ArtifactStoreRepositoryConnectionBase.RemoteExternalDataRevisions integrated revisions},
 * an {@link ArtifactPathsByRevision index} of all known artifact paths grouped by revision, and the list of
 * artifacts that were deferred because their commit is not available yet.
 *
 * @param integratedRevisions          the resolved revisions for this poll
 * @param deferredArtifacts            artifacts excluded from the resolved revisions, waiting for a later poll
 * @param knownArtifactPathsByRevision all artifact paths the collector learned about this round, keyed by their
 *                                     revision, including the paths of deferred artifacts
 */
@NullMarked
public record RevisionCollectionResult(
		ArtifactStoreRepositoryConnectionBase.RemoteExternalDataRevisions integratedRevisions,
		List<DeferredArtifact> deferredArtifacts,
		ArtifactPathsByRevision knownArtifactPathsByRevision) {
}
