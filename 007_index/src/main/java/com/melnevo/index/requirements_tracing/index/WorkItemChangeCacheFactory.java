package com.melnevo.index.requirements_tracing.index;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * See {@link WorkItemChangeCache} for details.
 */
public final class WorkItemChangeCacheFactory {

	/* package */ static final String CACHE_BRANCH_PREFIX = "__WorkItemChangeCache__";

	/**
	 * For persisting and fetching
	 */
	private final TempWorkItemIndex tempWorkItemIndex;

	/**
	 * Common prefix of the branches of all caches created by this factory, each extended by {@link #cacheIndex}
	 */
	private final String baseBranch = CACHE_BRANCH_PREFIX + UUID.randomUUID();
	/**
	 * Gives every cache from this factory its own branch suffix, also when caches are created from
	 * several threads.
	 */
	private final AtomicInteger cacheIndex = new AtomicInteger();

	WorkItemChangeCacheFactory(TempWorkItemIndex tempWorkItemIndex) {
		this.tempWorkItemIndex = tempWorkItemIndex;
	}

	/**
	 * Creates a cache with a new, empty branch.
	 * <p>
	 * Subsequent calls to create a cache will always return caches with other branch ids.
	 * </p>
	 */
	public WorkItemChangeCache createCache() {
		return new WorkItemChangeCache(tempWorkItemIndex, getNextBranch());
	}

	private String getNextBranch() {
		// For example the second cache gets the base branch followed by "_1".
		return baseBranch + "_" + cacheIndex.getAndIncrement();
	}

	/**
	 * Deletes all cached changes from all caches created with this factory
	 */
	public void clearCaches() throws StorageException {
		// A prefix removal of the base branch removes the branches of all caches from this
		// factory, since each one starts with it.
		tempWorkItemIndex.removeChangesForBranch(baseBranch);
	}

}
