/*
 * Resolves an SVN revision on a branch into a commit descriptor whose timestamp is that revision's
 * creation date, using an SVN session opened in the constructor. With a persistent binding, each
 * lookup tries the in-memory cache first, then the bound index, then SVN. A hit in the index is
 * copied into memory. A fresh SVN result goes into memory and, if resolved, into the index. The
 * session stays open until close.
 */
package com.melnevo.index.repository.artifact_store.revision_interpretation;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.index.repository.artifact_store.ArtifactStoreCommitResolutionCacheIndexBase;
import com.melnevo.index.repository.artifact_store.CommitResolutionResult;
import com.melnevo.index.repository.svn.SVNUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Converts SVN revision in a commit descriptor that contains a timestamp that corresponds to the SVN revision creation date.
 * Resolved revisions are cached in memory and, if a {@link PersistentCacheBinding} is given, persisted in the bound index.
 */
@NullMarked
/* package */ final class SvnRevisionInterpretation
		extends BranchNameDependentRevisionInterpretationBase {

	private static final int CACHE_MAXIMUM_ENTRIES = 10000;
	private final static Logger LOGGER = LogManager.getLogger();

	private final SVNRepository repository;
	private final @Nullable PersistentCacheBinding cacheBinding;
	/**
	 * The cache is bounded at 10000 entries, and Guava evicts entries once that size is exceeded.
	 * It is keyed by revision and branch together because the branch name becomes part of the
	 * returned descriptor.
	 */
	private final Cache<CacheKey, CommitResolutionResult> inMemoryCache = CacheBuilder.newBuilder()
			.maximumSize(CACHE_MAXIMUM_ENTRIES).build();

	public SvnRevisionInterpretation(
			ExternalAccount credentials,
			@Nullable PersistentCacheBinding cacheBinding) throws RepositoryException {
		try {
			// An SVNException here is rethrown as a RepositoryException, so a bad URI or bad
			// credentials fail construction.
			repository = SVNUtils.createRepository(credentials.uri, credentials.username,
					credentials.password);
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}
		this.cacheBinding = cacheBinding;
	}

	@Override
	public CommitResolutionResult interpretRevisionWithBranchName(String revision,
			String branchName) throws RepositoryException {
		// Without a binding nothing is cached, not even in memory, so every call queries SVN
		// again.
		if (cacheBinding == null) {
			return computeFreshFromSvn(revision, branchName);
		}

		CacheKey key = new CacheKey(revision, branchName);
		CommitResolutionResult cached = inMemoryCache.getIfPresent(key);
		if (cached != null) {
			return cached;
		}

		// The index only ever receives resolved commits, so a non-null result here is always
		// ContentReady.
		CommitResolutionResult persisted = loadFromPersistentCache(cacheBinding, revision,
				branchName);
		if (persisted != null) {
			inMemoryCache.put(key, persisted);
			return persisted;
		}

		CommitResolutionResult result = computeFreshFromSvn(revision, branchName);
		// Unresolvable results are also cached in memory, so a missing revision is not queried
		// again until it is evicted. They are not persisted, so a new instance asks SVN again.
		inMemoryCache.put(key, result);
		if (result instanceof CommitResolutionResult.ContentReady(CommitDescriptor commit)) {
			persistResolvedCommit(cacheBinding, revision, branchName, commit);
		}
		return result;
	}

	/**
	 * @return {@link CommitResolutionResult.ContentReady} with the cached commit, or null if nothing cached
	 */
	private @Nullable CommitResolutionResult loadFromPersistentCache(PersistentCacheBinding binding,
			String revision, String branchName)
			throws RepositoryException {
		try {
			CommitDescriptor persistedCommit = binding.index()
					.getCommit(binding.foreignRepositoryIdentifier(), revision, branchName);
			if (persistedCommit == null) {
				return null;
			}
			return new CommitResolutionResult.ContentReady(persistedCommit);
		} catch (StorageException e) {
			// The revision, branch and repository identifier are logged before the
			// StorageException is wrapped, because the wrapped exception does not carry them.
			LOGGER.error("Unable to look up revision {}@{} in {}", revision,
					branchName, binding.foreignRepositoryIdentifier());
			throw new RepositoryException(e);
		}
	}

	private void persistResolvedCommit(PersistentCacheBinding binding, String revision,
			String branchName, CommitDescriptor commit) throws RepositoryException {
		try {
			binding.index().storeCommit(binding.foreignRepositoryIdentifier(), revision,
					branchName, commit);
		} catch (StorageException e) {
			LOGGER.error("Unable to persist revision {}@{} in {}", revision,
					branchName, binding.foreignRepositoryIdentifier());
			throw new RepositoryException(e);
		}
	}

	private CommitResolutionResult computeFreshFromSvn(String revision, String branchName)
			throws RepositoryException {
		// An empty Optional becomes Unresolvable with a message rather than an exception. The type
		// witness lets both branches share the CommitResolutionResult type.
		return SVNUtils.convertRevisionToTimestamp(revision, repository)
				.<CommitResolutionResult>map(
						timestamp -> new CommitResolutionResult.ContentReady(
								new CommitDescriptor(branchName, timestamp)))
				.orElseGet(() -> new CommitResolutionResult.Unresolvable(
						"Revision '%s' not found in SVN repository".formatted(revision)));
	}

	@Override
	public void close() {
		// Ends the session that the constructor opened.
		repository.closeSession();
	}

	@Override
	public ERevisionType getRevisionType() {
		return ERevisionType.SVN;
	}

	/**
	 * Record equality and hashCode over both fields make equal revision and branch pairs hit the
	 * same cache entry.
	 */
	private record CacheKey(String revision, String branchName) {
	}

	/* package */ record PersistentCacheBinding(
			String foreignRepositoryIdentifier,
			ArtifactStoreCommitResolutionCacheIndexBase index
	) {
	}
}
