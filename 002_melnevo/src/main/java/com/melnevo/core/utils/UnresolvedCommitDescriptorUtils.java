package com.melnevo.core.utils;

import com.melnevo.core.index.CommitDescriptorIndex;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NonNull;

/**
 * Utilities to parse {@link UnresolvedCommitDescriptor}s and resolve them into {@link CommitDescriptor}s.
 */
public final class UnresolvedCommitDescriptorUtils {

	/**
	 * The correct way to obtain an {@link UnresolvedCommitDescriptor}, with up-front validation that the commitString is in a reasonable format.
	 * Uploads with the resulting commit may still fail later if the specified branch does not exist.
	 */
	public static UnresolvedCommitDescriptor parseCommit(String commitString) throws IllegalArgumentException {
		// Invalid input is rejected here with an IllegalArgumentException. Whether the branch
		// exists is not checked at this point.
		return UnresolvedCommitDescriptor.getInstance(commitString);
	}

	/** Resolves the given commit to the exact {@link CommitDescriptor} in the given project. */
	public static CommitDescriptor resolveExact(
			UnresolvedCommitDescriptor unresolvedCommit, ProjectStorageSystem projectStorageSystem)
			throws StorageException, UnresolvableCommitDescriptorException {
		return ExactCommitResolver.resolve(unresolvedCommit, projectStorageSystem);
	}

	/**
	 * Turns this potentially abstract definition of a commit into a {@link CommitDescriptor}.
	 * May contact Melnevo's storage engine and incur some overhead, so consider using another existing resolve method if you already know which commit you want to resolve to.
	 *
	 * @param unresolvedCommitDescriptor the instance to resolve.
	 * @param projectStorageSystemFactory a factory to fetch the {@link ProjectStorageSystem} when needed.
	 * @return the resolved {@link CommitDescriptor}.
	 * @deprecated Use {@link #resolveExact(UnresolvedCommitDescriptor, ProjectStorageSystem)} instead.
	 */
	@Deprecated(since = "2026.4", forRemoval = true)
	public static @NonNull CommitDescriptor resolve(
			UnresolvedCommitDescriptor unresolvedCommitDescriptor,
			IFactory<ProjectStorageSystem, StorageException> projectStorageSystemFactory)
			throws StorageException {
		String branchName = unresolvedCommitDescriptor.getBranchName();
		if (branchName == null) {
			// Without an explicit branch, the project's default branch is used. This opens storage
			// only in that case.
			branchName = getDefaultBranchName(projectStorageSystemFactory);
		}

		long timestamp = unresolvedCommitDescriptor.getTimestamp();
		CommitDescriptor commit = new CommitDescriptor(branchName, timestamp);

		int parentIndex = unresolvedCommitDescriptor.getParentIndex();
		// The commit index is opened only when parents must be walked. Parent index 0 keeps the
		// commit as it is.
		if (parentIndex > 0) {
			CommitDescriptorIndex commitDescriptorIndex = projectStorageSystemFactory.create().openProjectIndex(CommitDescriptorIndex.class, null);
			// The walk is capped at 1000 steps. Once the branch root is reached, further steps
			// keep returning a root, since an unknown commit yields its branch root.
			for (int i = 0; i < Math.min(parentIndex, 1000); i++) {
				commit = resolveParent(commit, commitDescriptorIndex);
			}
		}

		if (unresolvedCommitDescriptor.isIncludeExternalUploads()) {
			// The timestamp is shifted by 500 on the same branch. The branch from before the shift
			// is kept.
			commit = new CommitDescriptor(commit.getBranchName(), commit.getTimestamp() + 500);
		}
		return commit;
	}

	/** Resolves the first parent of the given commit or returns its branch root, if the commit itself is unknown or has no parents. */
	public static @NonNull CommitDescriptor resolveParent(
			CommitDescriptor commit, CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		ParentedCommitDescriptor parentedCommit = commitDescriptorIndex.getCommit(commit);
		// Only the first parent is followed. For merges this walks the first-parent line.
		if (parentedCommit != null && !parentedCommit.getParentCommits().isEmpty()) {
			return parentedCommit.getParentCommits().getFirst();
		}
		return CommitDescriptor.branchRoot(commit.getBranchName());
	}

	/** Obtains the default branch name for the given project. */
	private static String getDefaultBranchName(IFactory<ProjectStorageSystem, StorageException> projectStorageSystemFactory) throws StorageException {
		return projectStorageSystemFactory.create().openProjectIndex(MetaIndex.class, null)
				.getDefaultBranchName();
	}

	private UnresolvedCommitDescriptorUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
