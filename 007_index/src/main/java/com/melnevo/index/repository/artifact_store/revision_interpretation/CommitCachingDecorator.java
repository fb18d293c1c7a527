/*
 * Wraps another IRevisionInterpretation in two cache layers keyed by repository identifier,
 * revision and branch: an in-memory Guava LoadingCache bounded to 10,000 entries in front of a
 * persistent commit-resolution index. On a memory miss the loader asks the index first and calls
 * the delegate only when the index has no commit, storing any found commit in the index. Empty
 * results stay in memory but are not persisted. close, mayRequireReschedule and getRevisionType
 * forward to the delegate.
 */
package com.melnevo.index.repository.artifact_store.revision_interpretation;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.ExecutionError;
import com.melnevo.index.repository.artifact_store.ArtifactStoreCommitResolutionCacheIndexBase;

import java.util.Optional;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.tuple.Triple;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * "Decorates" an {@link IRevisionInterpretation} with an in-memory and on-disk cache so that
 * expensive calls to the commit tree do not have to be executed again.
 */
final class CommitCachingDecorator implements IRevisionInterpretation {

	/**
	 * Size-based bound; beyond it Guava evicts entries, which are then reloaded through the
	 * persistent index.
	 */
	private static final int CACHE_MAXIMUM_ENTRIES = 10_000;

	private static final Logger LOGGER = LogManager.getLogger();

	/** The actual revision interpretation to decorate. */
	private final IRevisionInterpretation delegate;

	/** The repository identifier since a single store can handle multiple repositories. */
	private final String foreignRepositoryIdentifier;

	/** The cache on disk / persistent cache storage. */
	private final ArtifactStoreCommitResolutionCacheIndexBase artifactStoreCommitResolutionCacheIndex;

	/** The cache in memory. */
	private final LoadingCache<Triple<String, String, String>, Optional<CommitDescriptor>> timestampResolutionCache = CacheBuilder
			.newBuilder().maximumSize(CACHE_MAXIMUM_ENTRIES)
			.build(new CacheLoader<>() {
				@Override
				public Optional<CommitDescriptor> load(Triple<String, String, String> key)
						throws Exception {
					// Checked exceptions thrown here reach interpretRevision wrapped in an
					// ExecutionException.
					return lookupOrCompute(key);
				}
			});

	public CommitCachingDecorator(IRevisionInterpretation delegate, String foreignRepositoryIdentifier,
			ArtifactStoreCommitResolutionCacheIndexBase artifactStoreCommitResolutionCacheIndex) {
		this.delegate = delegate;
		this.foreignRepositoryIdentifier = foreignRepositoryIdentifier;
		this.artifactStoreCommitResolutionCacheIndex = artifactStoreCommitResolutionCacheIndex;
	}

	@Override
	public Optional<CommitDescriptor> interpretRevision(String revision, @Nullable String branchName)
			throws RepositoryException {
		try {
			// The branch may be null; Triple allows null parts, so "no branch" is its own key,
			// separate from every named branch.
			return timestampResolutionCache
					.get(Triple.of(foreignRepositoryIdentifier, revision, branchName));
		} catch (ExecutionException | ExecutionError e) {
			LOGGER.error("Unable to look up revision {}@{} in {}", revision, branchName, foreignRepositoryIdentifier);
			throw new RepositoryException(e);
		}
	}

	@Override
	public void close() {
		delegate.close();
	}

	/** In case the item is not cached, retrieves and stores it from the delegate. */
	private Optional<CommitDescriptor> lookupOrCompute(Triple<String, String, String> revisionAndBranchName)
			throws StorageException, RepositoryException {

		String foreignRepositoryId = revisionAndBranchName.getLeft();
		String revision = revisionAndBranchName.getMiddle();
		String branchName = revisionAndBranchName.getRight();

		// A null result means the index has nothing stored for this key, so the delegate is asked
		// next.
		CommitDescriptor cachedInIndex = artifactStoreCommitResolutionCacheIndex
				.getCommit(foreignRepositoryId, revision, branchName);
		if (cachedInIndex != null) {
			return Optional.of(cachedInIndex);
		}

		Optional<CommitDescriptor> interpretedTimestamp = delegate.interpretRevision(revision, branchName);
		// Only present results are written to the index, so an unresolved revision is asked of the
		// delegate again after the in-memory entry is gone.
		if (interpretedTimestamp.isPresent()) {
			artifactStoreCommitResolutionCacheIndex
					.storeCommit(foreignRepositoryId, revision, branchName, interpretedTimestamp.get());
		}
		return interpretedTimestamp;
	}

	@Override
	public boolean mayRequireReschedule() {
		return delegate.mayRequireReschedule();
	}

	@Override
	public ERevisionType getRevisionType() {
		return delegate.getRevisionType();
	}
}
