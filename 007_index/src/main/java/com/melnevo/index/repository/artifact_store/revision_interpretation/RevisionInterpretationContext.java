package com.melnevo.index.repository.artifact_store.revision_interpretation;

import com.melnevo.core.accounts.IExternalCredentialsProvider;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.committree.ICommitTree;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.artifact_store.ArtifactStoreCommitResolutionCacheIndexBase;

import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.jspecify.annotations.NullMarked;

/**
 * All the context objects interpreters may need to interpret a revision or timestamp.
 */
@NullMarked
public record RevisionInterpretationContext(
        /** Credentials provider for external repositories */
        IExternalCredentialsProvider externalCredentialsProvider,

        /** Possible types of foreign repository connectors this depends on */
        Set<ERepositoryConnector> foreignRepositoryConnectorTypes,

        /**
         * Foreign repository identifier, when comparing against foreign/artifact
         * revisions.
         */
        @Nullable String foreignRepositoryIdentifier,

        /**
         * A supplier for the foreign commit tree. Use when needed.
         */
        SupplierWithException<ICommitTree, RepositoryException> getForeignCommitTreeSupplier,

        /**
         * May be {@code null}.
         */
        @Nullable ArtifactStoreCommitResolutionCacheIndexBase artifactStoreCommitResolutionCacheIndex,

        /**
         * Revision index providing access to your repository.
         */
        RepositoryRevisionIndex repositoryRevisionIndex
) {
}
