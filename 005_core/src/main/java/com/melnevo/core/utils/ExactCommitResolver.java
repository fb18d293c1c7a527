package com.melnevo.core.utils;

import com.melnevo.core.index.CommitDescriptorIndex;

import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Each instance opens the indexes once and serves a single resolution through the static entry
 * point.
 */
class ExactCommitResolver {

	private final CommitDescriptorIndex commitDescriptorIndex;

	private final String defaultBranchName;

	private ExactCommitResolver(ProjectStorageSystem projectStorageSystem) throws StorageException {
		this.commitDescriptorIndex =
				projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null);
		this.defaultBranchName = projectStorageSystem.openProjectIndex(MetaIndex.class, null).getDefaultBranchName();
	}

	public static CommitDescriptor resolve(UnresolvedCommitDescriptor unresolvedCommit,
										   ProjectStorageSystem projectStorageSystem) throws StorageException, UnresolvableCommitDescriptorException {
		return new ExactCommitResolver(projectStorageSystem).resolve(unresolvedCommit);
	}

	/**
	 * Resolves the given unresolved commit into a concrete commit.
	 */
	private CommitDescriptor resolve(UnresolvedCommitDescriptor unresolvedCommit) throws StorageException, UnresolvableCommitDescriptorException {
		// A missing branch name falls back to the project's default branch.
		String branchName = Objects.requireNonNullElse(unresolvedCommit.getBranchName(), defaultBranchName);

		// NavigableMap for O(log(n)) lookup of filtered timestamps
		NavigableMap<Long, CommitDescriptor> commitsOnBranch = collectCommitsOnBranch(branchName);
		// An empty default branch resolves to its root so that queries on a fresh project still
		// succeed, while any other empty branch counts as nonexistent.
		if (commitsOnBranch.isEmpty()) {
			if (branchName.equals(defaultBranchName)) {
				return CommitDescriptor.branchRoot(defaultBranchName);
			}
			throw new UnresolvableCommitDescriptorException(unresolvedCommit, "Branch '%s' does not exist".formatted(branchName));
		}

		// The order matters: ancestors are counted from the commit nearest the timestamp, and the
		// upload window is applied last, to the ancestor that was found.
		CommitDescriptor resolvedCommit = findClosestCommit(commitsOnBranch, unresolvedCommit.getTimestamp());
		resolvedCommit = resolveAncestor(unresolvedCommit, resolvedCommit);
		resolvedCommit = resolveExternalUpload(unresolvedCommit, branchName, resolvedCommit, commitsOnBranch);
		return resolvedCommit;
	}

	/**
	 * If external uploads are included, moves to the latest commit on the resolved commit's branch that is at most
	 * 500 ms after the resolved commit.
	 */
	private CommitDescriptor resolveExternalUpload(UnresolvedCommitDescriptor unresolvedCommit,
												   String branchName, CommitDescriptor resolvedCommit, NavigableMap<Long, CommitDescriptor> commitsOnBranch) throws
			StorageException {
		if (!unresolvedCommit.isIncludeExternalUploads()) {
			return resolvedCommit;
		}
		NavigableMap<Long, CommitDescriptor> commitsOnResolvedBranch;
		// The branch map is reused when the ancestor walk stayed on the same branch, and reloaded
		// only after it moved to another branch.
		if (branchName.equals(resolvedCommit.getBranchName())) {
			commitsOnResolvedBranch = commitsOnBranch;
		} else {
			commitsOnResolvedBranch = collectCommitsOnBranch(resolvedCommit.getBranchName());
		}
		// For example, a commit at 10000 selects the latest commit on its branch at or before
		// 10500.
		resolvedCommit = findClosestCommit(commitsOnResolvedBranch, resolvedCommit.getTimestamp() + 500);
		return resolvedCommit;
	}

	/** Walks up the requested number of parents, stopping at the root of the default branch. */
	private CommitDescriptor resolveAncestor(UnresolvedCommitDescriptor unresolvedCommit, CommitDescriptor resolvedCommit) throws StorageException {
		CommitDescriptor branchRoot = CommitDescriptor.branchRoot(defaultBranchName);
		int i = 0;
		// The walk stops early at the default branch root, so a parent index larger than the
		// history returns that root.
		while (i < unresolvedCommit.getParentIndex() && !resolvedCommit.equals(branchRoot)) {
			resolvedCommit = getParent(resolvedCommit).orElse(branchRoot);
			i++;
		}
		return resolvedCommit;
	}

	/**
	 * Collect all commits on a branch, keyed by their timestamp.
	 */
	private NavigableMap<Long, CommitDescriptor> collectCommitsOnBranch(String branchName) throws StorageException {
		// Two commits with the same timestamp on one branch make the throwing merger fail, because
		// the timestamp is used as a unique key.
		return commitDescriptorIndex.getCommitsForBranch(branchName).stream().map(ParentedCommitDescriptor::getCommit)
				.collect(Collectors.toMap(CommitDescriptor::getTimestamp, Function.identity(),
						CollectionUtils.throwingMerger(CommitDescriptor::getTimestamp),
						TreeMap::new));
	}


	/**
	 * Finds the commit in {@code commitsOnBranch} which is closest to the given
	 * timestamp {@code refTimestamp}, i.e. the latest commit at or before it.
	 * <p>
	 * If no commit on the branch is at or before the timestamp, the parents of the
	 * first commit are followed until a commit at or before the timestamp is found,
	 * falling back to the root of the default branch.
	 */
	private CommitDescriptor findClosestCommit(NavigableMap<Long, CommitDescriptor> commitsOnBranch, long refTimestamp)
			throws StorageException {
		// An exact match, or the closest previous commit (with a smaller timestamp)
		NavigableMap<Long, CommitDescriptor> previousCommits =  commitsOnBranch.headMap(refTimestamp, true);
		if (!previousCommits.isEmpty()) {
			return previousCommits.lastEntry().getValue();
		}

		// This is only reached when every commit on the branch lies after the timestamp, so the
		// walk starts from the oldest one. The map is never empty here because the caller has
		// already checked for that.
		CommitDescriptor resolvedCommit = commitsOnBranch.firstEntry().getValue();
		// Termination depends on the default branch root having a timestamp no later than any
		// requested one.
		while (resolvedCommit.getTimestamp() > refTimestamp) {
			resolvedCommit = getParent(resolvedCommit).orElseGet(() -> CommitDescriptor.branchRoot(defaultBranchName));
		}
		return resolvedCommit;
	}

	private Optional<CommitDescriptor> getParent(CommitDescriptor commit) throws StorageException {
		// A commit that is missing from the index fails here with its description as the message,
		// rather than being treated as having no parent.
		List<CommitDescriptor> parents = Objects.requireNonNull(commitDescriptorIndex.getCommit(commit), commit::toString)
				.getParentCommits();
		if (parents.isEmpty()) {
			return Optional.empty();
		}

		// Prefer parents on the same branch, otherwise take the first parent
		return parents.stream().filter(parent -> parent.isOnSameBranchAs(commit))
					.findFirst()
					.or(() -> Optional.of(parents.getFirst()));
	}
}
