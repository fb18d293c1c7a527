package com.melnevo.core.index;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Resolves norm commit to actual commit that has indexed data.
 */
public class CommitResolver {

	/**
	 * cache to find real commits that match what SolmeRio asks for: essentially commits that have data in the index selected.
	 */
	private final ConcurrentHashMap<CommitDescriptor, ParentedCommitDescriptor> firstActualCommitCache = new ConcurrentHashMap<>();

	/**
	 * a cache of commit hierarchies: SolmeRio asks for a commit that does not have any data (or is not at all in the index), normalizes the commit, 
	 * and then we take the actual data associated to the parent commit.
	 */
	private final ConcurrentHashMap<CommitDescriptor, List<CommitDescriptor>> commitParentCache = new ConcurrentHashMap<>();

	/**
	 * @see #resolveCommit(CommitDescriptor, IBranchingLayer, CommitDescriptorIndex)
	 */
	public Optional<CommitDescriptor> resolveCommit(CommitDescriptor commit,
			IBranchingLayer branchingLayer, ProjectStorageSystem projectStorageSystem) throws StorageException {
		return resolveCommit(commit, branchingLayer, openCommitDescriptorIndex(projectStorageSystem));
	}

	private static CommitDescriptorIndex openCommitDescriptorIndex(ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		// The commit descriptor index is opened without a project id argument.
		return projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null);
	}

	/**
	 * Our commit normalization steps deal with coming up with a potential commit(descriptor) for our queries.
	 * 
	 * <p>
	 * Basically, we create a commit by simply attaching the project's commit timestamp to our branch.
	 * <p>
	 * Unfortunately, many projects have noise such as no-op commits or commits that only changed excluded variants. In
	 * this case, we have a commit in our index, but don't have any actual index data.
	 * <p>
	 * 
	 * @param commitDescriptor
	 *            The commit asked for by SolmeRio
	 * @param branchingLayer
	 *            The branching layer to find data for
	 * @return the updated commit descriptor that actually has data, or empty if the input commit is invalid or absent.
	 */
	protected Optional<CommitDescriptor> resolveCommit(CommitDescriptor commitDescriptor,
			IBranchingLayer branchingLayer, CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		if (commitDescriptor == null) {
			return Optional.empty();
		}
		// A commit that already has data in the branching layer is returned unchanged, without
		// touching the caches.
		if (commitExists(commitDescriptor, branchingLayer)) {
			return Optional.of(commitDescriptor);
		}

		// If the branch has no head and the layer holds no data, no ancestor can have data either,
		// so the search is skipped.
		if (branchingLayer.readHeadCommit(commitDescriptor.getBranchName()) == null && branchingLayer.isEmpty()) {
			return Optional.empty();
		}

		Optional<ParentedCommitDescriptor> commit =
				getFirstActualCommitBeforeOrAt(commitDescriptor, commitDescriptorIndex);
		if (commit.isPresent() && commitExists(commit.get(), branchingLayer)) {
			return Optional.of(commit.get());
		}

		// No stored commit at or before the requested one, so there is no ancestor to walk.
		if (commit.isEmpty()) {
			return Optional.empty();
		}
		return resolveCommitFromCache(commitDescriptor, branchingLayer, commit.get(), commitDescriptorIndex);
	}

	private Optional<CommitDescriptor> resolveCommitFromCache(CommitDescriptor commitDescriptor,
			IBranchingLayer branchingLayer, ParentedCommitDescriptor firstActualCommit,
			CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		List<CommitDescriptor> knownCachedParents =
				commitParentCache.computeIfAbsent(commitDescriptor, ignored -> new ArrayList<>());

		// Locking the per-commit list makes threads resolving the same commit wait, while other
		// commits resolve in parallel.
		synchronized (knownCachedParents) {
			if (knownCachedParents.isEmpty()) {
				// On the first request the walk starts from the stored commit and records every
				// ancestor it visits in the list.
				return findParentCommitForStore(knownCachedParents, firstActualCommit, branchingLayer, commitDescriptorIndex);
			}

			// Ancestors that had data before may have lost it, for example after a rollback, so
			// each one is checked again.
			for (CommitDescriptor parent : knownCachedParents) {
				if (commitExists(parent, branchingLayer)) {
					return Optional.of(parent);
				}
			}

			// none of the known parents exists anymore: continue the search from the oldest known parent
			CommitDescriptor oldestParent = knownCachedParents.stream()
					.min(CommitDescriptor.BY_TIMESTAMP_COMPARATOR)
					.orElseThrow(() -> new NoSuchElementException("Could not find oldest parent commit"));
			// Restarting from the oldest recorded ancestor avoids walking the ancestors already
			// checked again.
			return findParentCommitForStore(knownCachedParents, oldestParent, branchingLayer, commitDescriptorIndex);
		}
	}

	private static Optional<CommitDescriptor> findParentCommitForStore(List<CommitDescriptor> knownCachedParents,
			CommitDescriptor firstActualCommit, IBranchingLayer branchingLayer,
			CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		CommitDescriptor lookupCommit = firstActualCommit;
		// The walk follows only first parents until a commit with data is found; a root commit
		// without data gives empty.
		while (!commitExists(lookupCommit, branchingLayer)) {
			ParentedCommitDescriptor parentedCommitDescriptor = commitDescriptorIndex.getCommit(lookupCommit);
			if (parentedCommitDescriptor == null) {
				// Every visited commit is expected to be in the descriptor index; a gap means
				// index and branching layer disagree.
				throw new StorageException("Did not find parented commit descriptor for " + lookupCommit);
			}

			List<CommitDescriptor> parents = parentedCommitDescriptor.getParentCommits();
			if (parents.isEmpty()) {
				return Optional.empty();
			}

			// we might have merges here, but we just take the first one: otherwise queries might become too expensive.
			lookupCommit = parents.get(0);
			knownCachedParents.add(lookupCommit);
		}
		return Optional.of(lookupCommit);
	}

	/**
	 * Returns the first commit that has indexed data
	 */
	public Optional<ParentedCommitDescriptor> getFirstActualCommitBeforeOrAt(CommitDescriptor commit,
			ProjectStorageSystem projectStorageSystem) throws StorageException {
		return getFirstActualCommitBeforeOrAt(commit, openCommitDescriptorIndex(projectStorageSystem));
	}

	/**
	 * @see #getFirstActualCommitBeforeOrAt(CommitDescriptor, ProjectStorageSystem)
	 */
	private static Optional<CommitDescriptor> searchFirstParentHierarchyForCommitBeforeOrAt(
			String branch, long timestamp, CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		List<ParentedCommitDescriptor> commitsOnBranch = commitDescriptorIndex.getCommitsForBranch(branch);

		if (commitsOnBranch.isEmpty()) {
			return Optional.empty();
		}

		// The list is sorted ascending, so this starts from the oldest stored commit on the
		// branch.
		CommitDescriptor mostRecentCommitInHierarchy = commitsOnBranch.get(0);

		// The walk follows first parents while the commit is newer than the timestamp, and gives
		// empty if it runs past the root.
		while (mostRecentCommitInHierarchy != null && mostRecentCommitInHierarchy.getTimestamp() > timestamp) {
			mostRecentCommitInHierarchy =
					Objects.requireNonNull(commitDescriptorIndex.getCommit(mostRecentCommitInHierarchy))
							.getFirstParentCommit();
		}

		return mostRecentCommitInHierarchy != null ? Optional.of(mostRecentCommitInHierarchy) : Optional.empty();
	}

	private static boolean commitExists(CommitDescriptor commit, IBranchingLayer branchingLayer)
			throws StorageException {
		return branchingLayer.commitExists(commit.getBranchName(), commit.getTimestamp());
	}

	/**
	 * @see #resolveCommit(CommitDescriptor, Class, String, ProjectStorageSystem)
	 */
	public CommitDescriptor resolveCommit(CommitDescriptor commit, Class<? extends IStorageIndex> indexClass,
			ProjectStorageSystem projectStorageSystem) throws StorageException {
		return resolveCommit(commit, indexClass, IStorageIndex.getIndexAnnotation(indexClass).name(), projectStorageSystem);
	}

	/**
	 * Convenience wrapper around the other resolveCommit method:
	 */
	public CommitDescriptor resolveCommit(CommitDescriptor commit,
			Class<? extends IStorageIndex> indexClass,
			String indexName,
			ProjectStorageSystem projectStorageSystem) throws StorageException {

		IBranchingLayer branchingLayer = projectStorageSystem.openBranchingLayer(indexName, indexClass);

		// If nothing can be resolved, the requested commit is returned as is and callers never see
		// empty.
		return resolveCommit(commit, branchingLayer, projectStorageSystem).orElse(commit);
	}

	/**
	 * @see #resolveCommit(CommitDescriptor, Class, String, ProjectStorageSystem)
	 */
	public CommitDescriptor resolveCommit(HistoryAccessOption historyAccessOption,
			Class<? extends IStorageIndex> indexClass, ProjectStorageSystem projectStorageSystem) throws StorageException {
		return resolveCommit(convertToCommit(historyAccessOption), indexClass, projectStorageSystem);
	}

	/**
	 * @see #resolveCommit(CommitDescriptor, Class, String, ProjectStorageSystem)
	 */
	public CommitDescriptor resolveCommit(HistoryAccessOption historyAccessOption,
			Class<? extends IStorageIndex> indexClass, String indexName, ProjectStorageSystem projectStorageSystem) throws StorageException {
		return resolveCommit(convertToCommit(historyAccessOption), indexClass, indexName, projectStorageSystem);
	}

	private static CommitDescriptor convertToCommit(HistoryAccessOption historyAccessOption) {
		String branchName = historyAccessOption.getBranchName();
		// Reading the head becomes the branch's latest-commit descriptor; otherwise the option's
		// timestamp is used.
		return historyAccessOption.isReadHead() ? CommitDescriptor.latestOnBranch(branchName) :
				new CommitDescriptor(branchName, historyAccessOption.getTimestamp());
	}

	/**
	 * Returns the first commit that has indexed data, using and filling the cache.
	 */
	protected Optional<ParentedCommitDescriptor> getFirstActualCommitBeforeOrAt(CommitDescriptor commit, CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		ParentedCommitDescriptor cachedDescriptor = firstActualCommitCache.get(commit);
		// Cached results are never evicted or updated, so a rollback does not change what is
		// returned for a commit already cached.
		if (cachedDescriptor != null) {
			return Optional.of(cachedDescriptor);
		}

		// Lower bound 0 searches the whole branch up to and including the commit's timestamp.
		Optional<CommitDescriptor> commitDescriptor = commitDescriptorIndex.getFirstActualCommitBeforeOrAt(commit, 0L);
		if (commitDescriptor.isEmpty()) {
			// The branch fallback runs only when nothing is stored on the branch at or before the
			// timestamp.
			commitDescriptor = searchFirstParentHierarchyForCommitBeforeOrAt(commit.getBranchName(),
					commit.getTimestamp(), commitDescriptorIndex);
		}
		if (commitDescriptor.isEmpty()) {
			return Optional.empty();
		}

		ParentedCommitDescriptor parentedCommit = commitDescriptorIndex.getCommit(commitDescriptor.get());

		if (parentedCommit == null) {
			return Optional.empty();
		}

		// putIfAbsent and re-reading let all racing callers get the same cached value.
		firstActualCommitCache.putIfAbsent(commit, parentedCommit);
		return Optional.of(firstActualCommitCache.get(commit));
	}

}
