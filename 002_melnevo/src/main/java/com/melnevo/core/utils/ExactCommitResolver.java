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
 * Resolves {@link UnresolvedCommitDescriptor}s to exact {@link CommitDescriptor}s.
 */
class ExactCommitResolver {

	private final CommitDescriptorIndex commitDescriptorIndex;

	private final String defaultBranchName;

	/** Constructor. */
	private ExactCommitResolver(ProjectStorageSystem projectStorageSystem) throws StorageException {
		commitDescriptorIndex = projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null);
		defaultBranchName = projectStorageSystem.openProjectIndex(MetaIndex.class, null).getDefaultBranchName();
	}

	/**
	 * Resolves the unresolved commit to an exact {@link CommitDescriptor}, i.e. a commit that actually exists in the
	 * index. If no commit with the exact timestamp exists on the branch, resolves to the closest older one. Afterwards
	 * the parent index and external uploads are taken into account.
	 *
	 * @throws UnresolvableCommitDescriptorException if the commit cannot be resolved because its branch does not exist
	 */
	public static CommitDescriptor resolve(UnresolvedCommitDescriptor unresolvedCommit,
			ProjectStorageSystem projectStorageSystem) throws StorageException, UnresolvableCommitDescriptorException {
		return new ExactCommitResolver(projectStorageSystem).resolve(unresolvedCommit);
	}

	/** See {@link #resolve(UnresolvedCommitDescriptor, ProjectStorageSystem)}. */
	private CommitDescriptor resolve(UnresolvedCommitDescriptor unresolvedCommit)
			throws StorageException, UnresolvableCommitDescriptorException {
		// A null branch means the default branch.
		String branchName = Objects.requireNonNullElse(unresolvedCommit.getBranchName(), defaultBranchName);
		NavigableMap<Long, CommitDescriptor> commitsOnBranch = collectCommitsOnBranch(branchName);
		if (commitsOnBranch.isEmpty()) {
			// An empty default branch resolves to its root instead of failing; any other empty
			// branch counts as nonexistent.
			if (branchName.equals(defaultBranchName)) {
				return CommitDescriptor.branchRoot(defaultBranchName);
			}
			throw new UnresolvableCommitDescriptorException(unresolvedCommit,
					"Branch '%s' does not exist".formatted(branchName));
		}

		CommitDescriptor resolvedCommit = findClosestCommit(commitsOnBranch, unresolvedCommit.getTimestamp());
		resolvedCommit = resolveParentIndex(unresolvedCommit, resolvedCommit);
		resolvedCommit = resolveExternalUpload(unresolvedCommit, branchName, resolvedCommit, commitsOnBranch);
		return resolvedCommit;
	}

	private CommitDescriptor resolveExternalUpload(UnresolvedCommitDescriptor unresolvedCommit, String branchName,
			CommitDescriptor resolvedCommit, NavigableMap<Long, CommitDescriptor> commitsOnBranch) throws StorageException {
		if (!unresolvedCommit.isIncludeExternalUploads()) {
			return resolvedCommit;
		}

		NavigableMap<Long, CommitDescriptor> commitsOnResolvedBranch;
		if (branchName.equals(resolvedCommit.getBranchName())) {
			commitsOnResolvedBranch = commitsOnBranch;
		} else {
			commitsOnResolvedBranch = collectCommitsOnBranch(resolvedCommit.getBranchName());
		}
		// Adds 500 ms so an external upload stored slightly after the commit is picked up, e.g.
		// commit at 1000 finds an upload at 1400 but not one at 1600.
		resolvedCommit = findClosestCommit(commitsOnResolvedBranch, resolvedCommit.getTimestamp() + 500);
		return resolvedCommit;
	}

	private CommitDescriptor resolveParentIndex(UnresolvedCommitDescriptor unresolvedCommit, CommitDescriptor resolved)
			throws StorageException {
		// Steps back parentIndex times; running out of parents stops at the default branch root,
		// and further steps keep returning the same root.
		for (int i = 0; i < unresolvedCommit.getParentIndex(); i++) {
			resolved = getParent(resolved).orElseGet(() -> CommitDescriptor.branchRoot(defaultBranchName));
		}
		return resolved;
	}

	private NavigableMap<Long, CommitDescriptor> collectCommitsOnBranch(String branchName) throws StorageException {
		return commitDescriptorIndex.getCommitsForBranch(branchName).stream()
			.map(ParentedCommitDescriptor::getCommit)
			.collect(Collectors.toMap(CommitDescriptor::getTimestamp, Function.identity(),
					CollectionUtils.throwingMerger(CommitDescriptor::getTimestamp),
					// We need a TreeMap here because otherwise the entries are not sorted.
					TreeMap::new));
	}

	/**
	 * Finds the commit with the closest timestamp, going back the first parent lines. Only considers the first parent
	 * lines since a timestamp on a branched line can only be resolved to a commit on the original branch if the branch
	 * point is before that timestamp. Otherwise, the user needs to specify the commit explicitly.
	 */
	private CommitDescriptor findClosestCommit(NavigableMap<Long, CommitDescriptor> commitsOnBranch, long timestamp)
			throws StorageException {
		// Inclusive, so an exact timestamp match returns that very commit.
		NavigableMap<Long, CommitDescriptor> previousCommits = commitsOnBranch.headMap(timestamp,
				/* inclusive = */true);
		if (!previousCommits.isEmpty()) {
			return previousCommits.lastEntry().getValue();
		}

		CommitDescriptor resolved = commitsOnBranch.firstEntry().getValue();
		// The timestamp precedes every commit on the branch, so this walks the parents back into
		// the branch it forked from; it stops at the default branch root at the latest.
		while (resolved.getTimestamp() > timestamp) {
			resolved = getParent(resolved).orElseGet(() -> CommitDescriptor.branchRoot(defaultBranchName));
		}
		return resolved;
	}

	/**
	 * Finds the parent of the given commit. If the commit has several parents, a parent on the same branch is returned.
	 * Otherwise the first parent is returned.
	 */
	private Optional<CommitDescriptor> getParent(CommitDescriptor commit) throws StorageException {
		// The commit must be in the index; a missing one fails here with its description.
		List<CommitDescriptor> parents = Objects.requireNonNull(commitDescriptorIndex.getCommit(commit), commit::toString)
			.getParentCommits();
		if (parents.isEmpty()) {
			return Optional.empty();
		}

		return parents.stream().filter(parent -> parent.isOnSameBranchAs(commit)).findFirst()
				.or(() -> Optional.of(parents.getFirst()));
	}
}
