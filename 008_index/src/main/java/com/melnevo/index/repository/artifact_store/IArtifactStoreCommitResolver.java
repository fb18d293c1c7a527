package com.melnevo.index.repository.artifact_store;

import com.melnevo.index.repository.artifact_store.revision_interpretation.ERevisionType;

import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.Pair;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Implementations hold resources and are closed through close, which only throws
 * RepositoryException.
 */
@NullMarked
public interface IArtifactStoreCommitResolver extends AutoCloseable {

	/**
	 * Resolves a single artifact by a given path.
	 *
	 * @param item     The item that will be re-resolved.
	 * @param revision The revision the artifact is resolved for.
	 * @return the revision that is representative for the given version-commit, describing when the version change
	 *         happened, or an empty {@link Optional}, if resolving the artifact failed.
	 * @throws RepositoryException if the commit tree could not be fetched.
	 */
	Optional<Pair<String, CommitDescriptor>> resolveRevisionAndCommit(ArtifactStoreItemData item,
																	  @Nullable String revision) throws RepositoryException;

	/**
	 * Returns the {@link CommitResolutionResult} for the version that exists for an artifact at given revision.
	 *
	 * @param artifactPath The path of the artifact whose version is resolved
	 * @param revision     The revision the version should be returned for
	 * @throws RepositoryException if the commit tree could not be fetched.
	 */
	CommitResolutionResult resolveCommit(String artifactPath, @Nullable String revision) throws RepositoryException;

	/**
	 * Given an {@link ArtifactStoreItemData}, returns an healed revision, which is not suffering from
	 * revision-jumps, and the type of healing that was performed.
	 */
	Optional<ResolveRevisionResult> resolveRevision(ArtifactStoreItemData item);

	/**
	 * Narrows the exception of AutoCloseable so callers do not need to catch Exception.
	 */
	@Override
	void close() throws RepositoryException;

	/**
	 * The result of resolving a revision for an {@link ArtifactStoreItemData}. Contains the healed revision and
	 * the type of healing that was performed.
	 */
	record ResolveRevisionResult(
			/** The healed revision. */
			String revision,
			/** The type of revision-healing that took place. */
			ERevisionType revisionType
	) {
	}
}
