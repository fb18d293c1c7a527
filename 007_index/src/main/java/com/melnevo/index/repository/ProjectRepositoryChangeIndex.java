package com.melnevo.index.repository;

import com.melnevo.core.committree.CommitTree;
import com.melnevo.core.precommit.PreCommitUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Index storing the repository changes and the repository retrieval status of a project.
 */
@Index(name = ProjectRepositoryChangeIndex.INDEX_NAME,
	valueClasses = { RepositoryChangeEntry.class, ProjectRepositoryChangeIndex.ProjectRepositoryStatus.class },
	options = EStorageOption.COMMIT_ISOLATED)
public class ProjectRepositoryChangeIndex extends RepositoryChangeIndexBase implements IProjectIndex {

	/** The index name. */
	public static final String INDEX_NAME = "project-repositorychanges";

	/** Key used for retrieval status in the index. */
	private static final String RETRIEVAL_STATUS_KEY = "retrieval-status";

	/** Key prefix used to store live branch names, one entry per connection. */
	private static final String LIVE_BRANCHES_KEY_PREFIX = "live-branches:";

	/** Constructor. */
	public ProjectRepositoryChangeIndex(IStore store) {
		super(store);
	}

	/** Returns the status of the repository retrieval. */
	public ProjectRepositoryStatus getRepositoryStatus() throws StorageException {
		// A missing status yields a placeholder whose default branch name is the literal
		// "unknown"; callers cannot tell it apart from a stored status except by that name.
		ProjectRepositoryStatus status = StorageUtils.deserialize(store.getWithString(RETRIEVAL_STATUS_KEY));
		if (status == null) {
			return new ProjectRepositoryStatus("unknown");
		}
		return status;
	}

	/**
	 * Merges the given commit tree into the current repository status and updates that status in the index. Also stores the live
	 * branch names in the index, under an entry that contains and is specific for the given connection ID.
	 */
	public void mergeCommitTree(CommitTree commitTree, String defaultBranchName, String connectionIdentifier) throws StorageException {
		// The read-modify-write of the status entry below must not interleave with another merge,
		// or one merge's branch names would be lost; the lock name is shared by every caller of
		// this method on the same store.
		Lock lock = store.obtainLock("merge-commit-tree");
		lock.lock();
		try {
			ProjectRepositoryStatus repositoryStatus = StorageUtils.deserialize(store.getWithString(RETRIEVAL_STATUS_KEY));
			// Only the first merge fixes the default branch name; later calls keep the stored one
			// and ignore the argument.
			if (repositoryStatus == null) {
				repositoryStatus = new ProjectRepositoryStatus(defaultBranchName);
			}
			// Branch names only accumulate here; a branch absent from a later tree stays in the
			// set.
			repositoryStatus.mergeIn(commitTree);
			// Live branches, unlike known branches, are recomputed on every merge from all
			// connections' stored entries, so a branch disappears once no connection reports it.
			repositoryStatus.setLiveBranchNames(updateAndDetermineLiveBranches(commitTree, connectionIdentifier));
			store.putWithString(RETRIEVAL_STATUS_KEY, StorageUtils.serialize(repositoryStatus));
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Updates the live branch names of the given connection in the index and determines all live branch names, across all
	 * connections.
	 */
	private Set<String> updateAndDetermineLiveBranches(CommitTree commitTree, String connectionIdentifier) throws StorageException {
		// Written before the scan so the current connection's fresh list is included in the union
		// below; a second call with the same connection ID overwrites its earlier list.
		store.putWithString(LIVE_BRANCHES_KEY_PREFIX + connectionIdentifier,
				StorageUtils.serialize(new ArrayList<>(CollectionUtils.sort(commitTree.getLiveBranchNames()))));

		Set<String> liveBranches = new HashSet<>();
		// The scan callback cannot throw checked exceptions directly, so failures are captured and
		// rethrown after the scan.
		ExceptionHandlingKeyValueCallbackBase callback = new @ThreadSafe ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				// The union across connections removes duplicates; a branch live in two
				// connections appears once.
				liveBranches.addAll(StorageUtils.deserializeStringList(value));
			}
		};
		store.scan(LIVE_BRANCHES_KEY_PREFIX, callback);
		// Without this call a deserialization failure during the scan would go unnoticed and a
		// partial set would be stored.
		callback.throwCaughtException();
		return liveBranches;
	}

	/** Information about the retrieval status of all repository elements of a project. */
	@IndexValueClass
	public static class ProjectRepositoryStatus implements Serializable {

		/** Serialization version. */
		private static final long serialVersionUID = 1L;

		/** Name of the default branch. */
		private final String defaultBranchName;

		/** The names of all branches known from the merged commit trees. */
		private final Set<String> branchNames = new HashSet<>();

		/** The names of all live branches across all connections. */
		private Set<String> liveBranchNames = new HashSet<>();

		/** Constructor. */
		public ProjectRepositoryStatus(String defaultBranchName) {
			this.defaultBranchName = defaultBranchName;
		}

		/**
		 * Merge information about retrieved trees into the current status.
		 */
		public void mergeIn(CommitTree commitTree) {
			branchNames.addAll(commitTree.getKnownBranchNames());
		}

		/** @see #defaultBranchName */
		public String getDefaultBranchName() {
			return defaultBranchName;
		}

		/** @see #branchNames */
		public Set<String> getBranchNames() {
			return branchNames;
		}

		/** @see #liveBranchNames */
		public Set<String> getLiveBranchNames() {
			return liveBranchNames;
		}

		/** @see #liveBranchNames */
		private void setLiveBranchNames(Set<String> liveBranchNames) {
			this.liveBranchNames = liveBranchNames;
		}

		/**
		 * @return all known branches of this project, except pre-commit branches.
		 */
		public Set<String> getNonPrecommitBranchNames() {
			// Filters on every call and returns a new set; the stored branch names are left
			// unchanged.
			return CollectionUtils.filterToSet(branchNames, name -> !PreCommitUtils.isPreCommitBranch(name));
		}
	}

}
