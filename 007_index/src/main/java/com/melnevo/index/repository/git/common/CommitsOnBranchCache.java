package com.melnevo.index.repository.git.common;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.melnevo.core.index.CommitDescriptorIndex;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Caches results from {@link CommitDescriptorIndex#getCommitsForBranch(String)} calls. */
public class CommitsOnBranchCache {
	/** Caches branch commits via their name. */
	private final Cache<String, List<ParentedCommitDescriptor>> branchCommitsCache = CacheBuilder.newBuilder().build();
	private final CommitDescriptorIndex commitDescriptorIndex;

	public CommitsOnBranchCache(CommitDescriptorIndex commitDescriptorIndex) {
		this.commitDescriptorIndex = commitDescriptorIndex;
	}

	/**
	 * For a given branch, returns the commits which already have been analyzed and are in the archive. The list is
	 * cached per branch and never refreshed.
	 */
	public List<ParentedCommitDescriptor> getCommitsOnBranchFromCache(String branch) throws StorageException {
		try {
			// The index is queried only on the first call for a branch; later commits on that
			// branch are not visible through the cache.
			return branchCommitsCache.get(branch, () -> commitDescriptorIndex.getCommitsForBranch(branch));
		} catch (ExecutionException e) {
			// The loader's StorageException is rethrown unwrapped to keep the method's declared
			// exception; any other cause is treated as a programming error.
			Throwables.throwIfInstanceOf(e.getCause(), StorageException.class);

			return CCSMAssert.fail("Unexpected exception was thrown: ", e);
		}
	}

	/**
	 * Returns the latest commit on a given branch.
	 *
	 * @see #getCommitsOnBranchFromCache(String)
	 */
	public Optional<CommitDescriptor> getLatestCommitOnBranchFromCache(String branch) throws StorageException {
		List<ParentedCommitDescriptor> commits = getCommitsOnBranchFromCache(branch);
		// An empty list gives an empty Optional, and the last element is taken as the latest
		// commit.
		return Optional.ofNullable(CollectionUtils.getLast(commits));
	}
}
