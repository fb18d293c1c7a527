package com.melnevo.index.repository.artifact_store;

import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Implementations of this interface are responsible for resolving the revisions and timestamps of artifact store
 * items.
 */
public interface IArtifactStoreTimestampResolver extends AutoCloseable {

    /**
     * Resolves the revision and timestamp for the given item.
     *
     * @param item       The {@link SimpleArtifactStoreClientBase.ItemData} of which the revision and timestamp should be resolved.
     * @param branchName The branch name, may be null.
     * @return A {@link Pair} containing the revision and timestamp of the item or an empty {@link Optional} if no valid timestamp could be found.
     * @throws RepositoryException Is thrown when any error occurs during a revision or timestamp resolution.
     */
    Optional<Pair<String, CommitDescriptor>> resolveRevisionAndTimestamp(SimpleArtifactStoreClientBase.ItemData item, @Nullable String branchName) throws RepositoryException;

    /**
     * Resolves the timestamp for the given revision and branch name.
     *
     * @param revision   The revision of the item.
     * @param branchName The branch id of the item.
     * @return The {@link CommitDescriptor} of the item or an empty {@link Optional} if no valid timestamp could be found.
     * @throws RepositoryException Is thrown when any error occurs during a timestamp resolution.
     */
    Optional<CommitDescriptor> resolveTimestamp(String revision, String branchName) throws RepositoryException;
}
