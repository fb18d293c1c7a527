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

/** Helper functions for handling {@link UnresolvedCommitDescriptor}s. */
public final class UnresolvedCommitDescriptorUtils {

	/** Delegate to {@link UnresolvedCommitDescriptor}. */
	public static UnresolvedCommitDescriptor parseCommit(String commitString) throws IllegalArgumentException {
		return UnresolvedCommitDescriptor.getInstance(commitString);
	}

	/**
	 * Resolves the given unresolved commit into a concrete commit.
	 *
	 * @throws UnresolvableCommitDescriptorException if the commit cannot be resolved
	 */
	public static CommitDescriptor resolveExact(UnresolvedCommitDescriptor unresolvedCommit,
												ProjectStorageSystem projectStorageSystem) throws StorageException, UnresolvableCommitDescriptorException {
		return ExactCommitResolver.resolve(unresolvedCommit, projectStorageSystem);
	}

	/**
	 * Resolves the baseline commit to a real timestamp. <br/>
	 * If the commit does not refer to a parent, its given timestamp is used as is. Otherwise, the commit is
	 * resolved via {@link #resolveExact(UnresolvedCommitDescriptor, ProjectStorageSystem)} and the timestamp of
	 * the resolved commit is returned.
	 */
	public static long resolveBaselineTimestamp(UnresolvedCommitDescriptor baselineCommit,
												ProjectStorageSystem projectStorageSystem) throws StorageException, UnresolvableCommitDescriptorException {
		// A parent index of 0 needs no index lookup, so the raw timestamp is returned even if no
		// commit exists exactly at it.
		if (baselineCommit.getParentIndex() == 0) {
			return baselineCommit.getTimestamp();
		}
		return resolveExact(baselineCommit, projectStorageSystem).getTimestamp();
	}

	/**
	 * Resolves an unresolved commit descriptor into a commit descriptor
	 *
	 * @throws StorageException if commit lookup fails.
	 */
	@Deprecated(since = "2026.4", forRemoval = true)
	public static @NonNull CommitDescriptor resolve(UnresolvedCommitDescriptor unresolvedCommitDescriptor,
													IFactory<ProjectStorageSystem, StorageException> projectStorageSystemFactory) throws StorageException {
		// Unlike the exact resolver, this keeps the requested timestamp and does not snap it to a
		// stored commit.
		String branchName = unresolvedCommitDescriptor.getBranchName();
		if (branchName == null) {
			branchName = getDefaultBranchName(projectStorageSystemFactory);
		}

		long timestamp = unresolvedCommitDescriptor.getTimestamp();
		CommitDescriptor commit = new CommitDescriptor(branchName, timestamp);
		int parentIndex = unresolvedCommitDescriptor.getParentIndex();
		if (parentIndex > 0) {
			CommitDescriptorIndex commitDescriptorIndex =
					projectStorageSystemFactory.create().openProjectIndex(CommitDescriptorIndex.class, null);

			// The walk is capped at 1000 steps, so larger parent indexes behave like 1000.
			for (int i = 0; i < Math.min(parentIndex, 1000); i++) {
				commit = resolveParent(commit, commitDescriptorIndex);
			}
		}

		if (unresolvedCommitDescriptor.isIncludeExternalUploads()) {
			// This shifts the timestamp by 500 ms, for example 10000 becomes 10500, without
			// looking up any commit in that window.
			commit = new CommitDescriptor(commit.getBranchName(), commit.getTimestamp() + 500);
		}

		return commit;
	}

	/**
	 * Looks up the given commit in the {@link CommitDescriptorIndex} and returns its first
	 * parent, or the root of the commit's branch if the commit is unknown or has no parents.
	 *
	 * @param commit                    The commit descriptor to look up.
	 * @param commitDescriptorIndex     The index used to look up the commit.
	 *
	 */
	public static @NonNull CommitDescriptor resolveParent(CommitDescriptor commit, CommitDescriptorIndex commitDescriptorIndex)
			throws StorageException {
		ParentedCommitDescriptor parentedCommitDescriptor = commitDescriptorIndex.getCommit(commit);
		// An unknown commit and a root commit are treated alike and map to the root of the
		// commit's own branch, not the default branch.
		if (parentedCommitDescriptor == null || parentedCommitDescriptor.getParentCommits().isEmpty()) {
			return CommitDescriptor.branchRoot(commit.getBranchName());
		} else {
			// Only the first parent is taken, even when another parent is on the same branch.
			return parentedCommitDescriptor.getParentCommits().getFirst();
		}
	}

	private static String getDefaultBranchName(
			IFactory<ProjectStorageSystem, StorageException> projectStorageSystemFactory)
			throws StorageException {
		return projectStorageSystemFactory.create().openProjectIndex(MetaIndex.class, null).getDefaultBranchName();
	}

	private UnresolvedCommitDescriptorUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}


}
