/*
 * Caches the FirstLastCommit of issues read from a RepositoryCommitIssueMappingIndex. Each public
 * method turns its MelnevoIssueId arguments into internal ID strings before handing them to the
 * delegate, and the loaders turn those strings back into issue IDs, so the cache itself is keyed
 * by strings.
 */
package com.melnevo.index.repository;

import com.melnevo.core.index.IndexCache;
import com.melnevo.wia.MelnevoIssueId;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.FunctionWithException;

/**
 * Wrapper around {@link IndexCache} to cache and efficiently preload the {@link FirstLastCommit} objects of issues.
 */
public class RepositoryCommitIssueMappingIndexCache {

	private final IndexCache<String, FirstLastCommit, FirstLastCommit> delegate;

	public RepositoryCommitIssueMappingIndexCache(RepositoryCommitIssueMappingIndex index,
			List<MelnevoIssueId> keysToPreload) throws StorageException {
		// The given issues are preloaded. The single-key loader turns an empty Optional into null,
		// and the batch loader returns values in the order of its keys.
		this.delegate = new IndexCache<>(
				CollectionUtils.map(keysToPreload, MelnevoIssueId::getInternalId),
				FunctionWithException.identity(),
				key -> index.getFirstAndLastCommitForIssue(MelnevoIssueId.fromInternalId(key)).orElse(null),
				keys -> index.getFirstAndLastCommitsForIssues(CollectionUtils.map(keys, MelnevoIssueId::fromInternalId))
		);
	}

	/**
	 * @see IndexCache#loadValues(List)
	 */
	public void loadValues(List<MelnevoIssueId> keys) throws StorageException {
		delegate.loadValues(CollectionUtils.map(keys, MelnevoIssueId::getInternalId));
	}

	/**
	 * @see IndexCache#getValue(Object)
	 */
	public FirstLastCommit getValue(MelnevoIssueId key) throws StorageException {
		// The issue is looked up by its internal ID, the same form the constructor uses for
		// preloading, so preloaded issues are found here.
		return delegate.getValue(key.getInternalId());
	}

	/**
	 * @see IndexCache#getValues(List)
	 */
	public List<FirstLastCommit> getValues(List<MelnevoIssueId> keys) throws StorageException {
		return delegate.getValues(CollectionUtils.map(keys, MelnevoIssueId::getInternalId));
	}

}
