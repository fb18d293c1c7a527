package com.melnevo.index.repository.git.cross_repo_merge_requests;

import java.util.List;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.function.FunctionWithException;

/**
 * This index tracks "active" and "inactive" branches for cross repository merge requests. "Active" means that the branches are used by current merge requests.
 * "Inactive" means that the branches are used by merge requests which are closed or merged.
 */
@Index(name = "(dynamic)", options = { EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK }, valueClasses = { CrossRepositoryMergeRequestSourceBranch.class })
public class CrossRepositoryMergeRequestSourceBranchesIndex implements IProjectIndexWithDynamicName {

	public static final String BASE_NAME = "cross-repo-merge-request-source-branches";

	private static final String ACTIVE_BRANCHES_KEY_PREFIX = "active";
	private static final String INACTIVE_BRANCHES_KEY_PREFIX = "inactive";

	/** Name of the lock held by {@link #runWithLock} and {@link #computeWithLock}. */
	private static final String BRANCHES_LOCK = "branches";

	// Local branch name -> SourceBranch
	private final ValueIndex<CrossRepositoryMergeRequestSourceBranch> activeBranchesDelegateIndex;

	// Local branch name -> SourceBranch
	private final ValueIndex<CrossRepositoryMergeRequestSourceBranch> inactiveBranchesDelegateIndex;

	private UnmodifiableList<CrossRepositoryMergeRequestSourceBranch> activeSourceBranches;
	private UnmodifiableList<CrossRepositoryMergeRequestSourceBranch> inactiveSourceBranches;

	private String indexName;

	/** The store of this index, which provides the lock of {@link #runWithLock} and {@link #computeWithLock}. */
	private final IStore store;

	/** Constructor. */
	public CrossRepositoryMergeRequestSourceBranchesIndex(IStore store) {
		this.store = store;
		// Each delegate is a partition of the same store under its own key prefix, so the same
		// branch key can exist in both without colliding.
		activeBranchesDelegateIndex = ValueIndex
				.forSerializable(new DelegatingPartitionStore(store, ACTIVE_BRANCHES_KEY_PREFIX));
		inactiveBranchesDelegateIndex = ValueIndex
				.forSerializable(new DelegatingPartitionStore(store, INACTIVE_BRANCHES_KEY_PREFIX));
	}

	/** Convenience method to construct index names. */
	public static String createIndexName(String connectorIdentifier) {
		// For example, identifier "abc" gives "abc-cross-repo-merge-request-source-branches".
		return connectorIdentifier + "-" + BASE_NAME;
	}

	@Override
	public void setName(String indexName) {
		this.indexName = indexName;
	}

	@Override
	public String getName() {
		return indexName;
	}

	/**
	 * Returns all source branches from active merge requests of cross repository merge requests.
	 */
	public UnmodifiableList<CrossRepositoryMergeRequestSourceBranch> readAllActiveBranches() throws StorageException {
		// The list is loaded once and cached until a write sets the field back to null, so every
		// write must clear the cache for the index it changes.
		if (activeSourceBranches == null) {
			activeSourceBranches = CollectionUtils
					.asUnmodifiable(activeBranchesDelegateIndex.getAllEntries().extractSecondList());
		}
		return activeSourceBranches;
	}

	/**
	 * If the source branch is not already stored as active, stores it as active. Returns true if the source branch was
	 * updated.
	 */
	public boolean updateActive(CrossRepositoryMergeRequestSourceBranch sourceBranch) throws StorageException {
		String branchKey = getKey(sourceBranch);

		// An unchanged value returns false without touching the caches or the store, so repeated
		// calls for the same branch cost only one read.
		if (sourceBranch.equals(activeBranchesDelegateIndex.getValue(branchKey))) {
			return false;
		}

		// Both cached lists are dropped before writing, so the next read reloads from the store
		// instead of returning stale entries.
		inactiveSourceBranches = null;
		activeSourceBranches = null;

		// The branch is active now, so it must no longer be stored as inactive.
		inactiveBranchesDelegateIndex.removeValue(branchKey);
		activeBranchesDelegateIndex.setValue(branchKey, sourceBranch);
		return true;
	}

	/**
	 * Marks the given source branch as inactive by moving it from 'active' to 'inactive' INDEX.
	 */
	public void storeInactive(CrossRepositoryMergeRequestSourceBranch sourceBranch) throws StorageException {
		// invalidate "cache" since persisted INDEX changed
		activeSourceBranches = null;
		inactiveSourceBranches = null;

		String branchKey = getKey(sourceBranch);
		// Removing from active before writing inactive keeps a key from ending up in both indexes;
		// the key comes from the branch itself, so a branch not stored as active is still written
		// as inactive.
		activeBranchesDelegateIndex.removeValue(branchKey);
		inactiveBranchesDelegateIndex.setValue(branchKey, sourceBranch);
	}

	/**
	 * Marks the given source branches as inactive by moving them from 'active' to 'inactive' INDEX.
	 */
	public void storeInactive(List<CrossRepositoryMergeRequestSourceBranch> sourceBranches) throws StorageException {
		// invalidate "cache" since persisted INDEX changed
		activeSourceBranches = null;
		inactiveSourceBranches = null;

		List<String> branchKeys = sourceBranches.stream().map(CrossRepositoryMergeRequestSourceBranchesIndex::getKey)
				.toList();
		// Keys and branches are zipped by position, so the key list must stay in the same order
		// and length as the input list.
		activeBranchesDelegateIndex.removeValues(branchKeys);
		inactiveBranchesDelegateIndex.setValues(PairList.zip(branchKeys, sourceBranches));
	}

	/**
	 * Returns all source branches from inactive merge requests of cross repository merge requests.
	 */
	public UnmodifiableList<CrossRepositoryMergeRequestSourceBranch> readAllInactiveBranches() throws StorageException {
		if (inactiveSourceBranches == null) {
			inactiveSourceBranches = CollectionUtils
					.asUnmodifiable(inactiveBranchesDelegateIndex.getAllEntries().extractSecondList());
		}
		return inactiveSourceBranches;
	}

	/**
	 * Removes the source branch from the 'inactive' INDEX.
	 */
	public void removeBranch(CrossRepositoryMergeRequestSourceBranch sourceBranch) throws StorageException {
		// Only the inactive cache is cleared because this method never changes the active index.
		inactiveSourceBranches = null;
		inactiveBranchesDelegateIndex.removeValue(getKey(sourceBranch));
	}

	/**
	 * Runs the given operation on a {@link LockedIndexAccess} while holding the index lock, so that reading and
	 * changing the branches is not interleaved with other such operations.
	 */
	public <E extends Exception> void runWithLock(ILockedIndexOperation<E> operation) throws StorageException, E {
		Lock lock = store.obtainLock(BRANCHES_LOCK);
		lock.lock();
		try {
			operation.run(new LockedIndexAccess());
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Computes a result from a {@link LockedIndexAccess} while holding the index lock.
	 */
	public <R, E extends Exception> R computeWithLock(FunctionWithException<LockedIndexAccess, R, E> computation)
			throws E {
		Lock lock = store.obtainLock(BRANCHES_LOCK);
		lock.lock();
		try {
			return computation.apply(new LockedIndexAccess());
		} finally {
			lock.unlock();
		}
	}

	/** An operation on a {@link LockedIndexAccess} that may throw a {@link StorageException} and {@code E}. */
	@FunctionalInterface
	public interface ILockedIndexOperation<E extends Exception> {

		/** Runs the operation. */
		void run(LockedIndexAccess indexAccess) throws StorageException, E;
	}

	/**
	 * Access to the active source branches, handed out only while the index lock is held.
	 */
	public class LockedIndexAccess {

		private LockedIndexAccess() {
			// only created under the lock
		}

		/** Returns all source branches of active cross repository merge requests. */
		public UnmodifiableList<CrossRepositoryMergeRequestSourceBranch> readAllBranches() throws StorageException {
			return readAllActiveBranches();
		}

		/**
		 * Stores the source branch as active, if it is not already. Returns true if the source branch was updated.
		 */
		public boolean updateBranch(CrossRepositoryMergeRequestSourceBranch sourceBranch) throws StorageException {
			return updateActive(sourceBranch);
		}

		/**
		 * Removes the source branch from the active branches; it is kept as inactive until the branch is cleaned up
		 * (see {@link CrossRepositoryMergeRequestSourceBranchesIndex#readAllInactiveBranches()}).
		 */
		public void removeBranch(CrossRepositoryMergeRequestSourceBranch sourceBranch) throws StorageException {
			storeInactive(sourceBranch);
		}

		/** Removes the source branches from the active branches, like {@link #removeBranch}. */
		public void removeBranch(List<CrossRepositoryMergeRequestSourceBranch> sourceBranches)
				throws StorageException {
			storeInactive(sourceBranches);
		}
	}

	// Keys are derived only from the local branch name, so two branches with the same identifier
	// and remote branch share one entry and the later write replaces the earlier one.
	private static String getKey(CrossRepositoryMergeRequestSourceBranch branch) {
		return branch.localBranchName();
	}
}
