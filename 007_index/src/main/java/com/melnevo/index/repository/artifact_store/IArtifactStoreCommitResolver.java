package com.melnevo.index.repository.artifact_store;

import com.melnevo.index.repository.artifact_store.revision_interpretation.ERevisionType;

import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.Pair;
import org.jspecify.annotations.NullMarked;

/**
 * Compiled revision interpreter that resolves the revisions and commits of artifact store items.
 * <br><br>
 * The {@link CommitFromItemCreationResolver} is used when no revision interpretation is configured.
 *
 * @see com.melnevo.index.repository.artifact_store.revision_interpretation.CompoundCommitResolverDescriptor
 */
@NullMarked
public interface IArtifactStoreCommitResolver extends AutoCloseable {

	/**
	 * Returns the revision and linked commit of the given item.
	 * <br><br>
	 * This method may also be called for preview purposes only (i.e. where the branch is not known).
	 */
	Optional<Pair<String, CommitDescriptor>> resolveRevisionAndCommit(
			ArtifactStoreItemData item, @Nullable String branchName) throws RepositoryException;

	/**
	 * Returns the commit that matches the given otherRevision.
	 */
	Optional<CommitDescriptor> resolveCommit(String otherRevision, @Nullable String branchName)
			throws RepositoryException;

	/**
	 * Whether a call to {@link #resolveCommit(String, String)} may require the job to be rescheduled.
	 */
	boolean mayRequireReschedule();

	/**
	 * Returns the raw revision that matches the given item.
	 */
	Optional<ResolveRevisionResult> resolveRevision(ArtifactStoreItemData item);

	/**
	 * Result for resolving just an items revision, but not its linked commit.
	 *
	 * @param revisionType The type of revision that was resolved.
	 */
	record ResolveRevisionResult(String revision, ERevisionType revisionType) {
	}

	/**
	 * Narrows AutoCloseable.close so implementations can throw only RepositoryException; resolvers
	 * should be closed after use.
	 */
	@Override
	void close() throws RepositoryException;
}
