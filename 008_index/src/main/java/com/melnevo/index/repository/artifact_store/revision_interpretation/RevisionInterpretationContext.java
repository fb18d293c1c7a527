package com.melnevo.index.repository.artifact_store.revision_interpretation;

import com.melnevo.core.accounts.IExternalAccountProvider;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.committree.ICommitTree;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.artifact_store.ArtifactStoreCommitResolutionCacheIndexBase;

import java.util.Map;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Provides services and configuration used to interpret revisions into artifact store commits.
 *
 * @param externalAccountProvider          used to look up external accounts (e.g. SVN or Git credentials).
 * @param foreignConnectorTypesById        lookup map to resolve the connector type for a given ID
 * @param foreignRepositoryIdentifier      id of the repository to interpret revisions from
 * @param getForeignCommitTreeSupplier     a supplier for the commit tree to interpret revisions from
 * @param repositoryRevisionIndex          used to check if a commit is present in the current repository
 * @param artifactStoreCommitResolutionCacheIndex a cache index the SVN interpretation can use to resolve foreign SVN
 *                                         commits. May be {@code null}.
 */
@NullMarked
public record RevisionInterpretationContext(
        IExternalAccountProvider externalAccountProvider,
        Map<String, ERepositoryConnector> foreignConnectorTypesById,
        @Nullable String foreignRepositoryIdentifier,
        SupplierWithException<ICommitTree, RepositoryException> getForeignCommitTreeSupplier,
        @Nullable ArtifactStoreCommitResolutionCacheIndexBase artifactStoreCommitResolutionCacheIndex,
        RepositoryRevisionIndex repositoryRevisionIndex) {
}
