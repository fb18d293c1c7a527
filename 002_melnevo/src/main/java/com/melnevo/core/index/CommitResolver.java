package com.melnevo.core.index;

import java.util.ArrayList;
import java.util.Comparator;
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
 * Use this class to resolve a requested {@link CommitDescriptor} to a
 * {@link CommitDescriptor} for which a branching
 * layer exists. If the requested commit is present in the history of more than
 * one branch, a deterministic one will be chosen,
 * which is however not guaranteed to be a reasonable choice in terms of use
 * case.
 */
public class CommitResolver {

	/**
	 * Speed up lookup of the first actual commit before a given timestamp. Note
	 * that this is safe to cache because the first commit before a timestamp will
	 * always be the same.
	 */
	private final ConcurrentHashMap<CommitDescriptor, ParentedCommitDescriptor> firstActualCommitCache = new ConcurrentHashMap<>();

	/**
	 * Speed up lookup of the parent commits of a given commit. Note that this
	 * is safe to cache because the parent commits will always be the same.
	 */
	private final ConcurrentHashMap<CommitDescriptor, List<CommitDescriptor>> commitParentCache = new ConcurrentHashMap<>();

	/**
	 * Resolves the commit for the given index.
	 *
	 * @param commit
	 * 		The commit to resolve.
	 * @param branchingLayer
	 * 		The branching layer for the branch of the given commit.
	 * @param projectStorageSystem
	 * 		The project storage system
	 * @return The resolved commit selected by deterministic strategy which will be
	 * contained in the given store.
	 * @throws StorageException
	 * 		in case of IO problems
	 */
	public Optional<CommitDescriptor> resolveCommit(CommitDescriptor commit, IBranchingLayer branchingLayer,
													ProjectStorageSystem projectStorageSystem) throws StorageException {
		return resolveCommit(commit, branchingLayer, openCommitDescriptorIndex(projectStorageSystem));
	}

	/** Returns the project-wide commit descriptor index. */
	private static CommitDescriptorIndex openCommitDescriptorIndex(ProjectStorageSystem projectStorageSystem) throws StorageException {
		return projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null);
	}

	/**
	 * Resolves the commit for the given index.
	 *
	 * @param commit
	 * 		The commit to resolve.
	 * @param branchingLayer
	 * 		The branching layer for the branch of the given commit.
	 * @param commitDescriptorIndex
	 * 		The commit descriptor index to use for commit lookups.
	 * @return The resolved commit selected by deterministic strategy which will be
	 * contained in the given branching layer.
	 * @throws StorageException
	 * 		in case of IO problems
	 */
	protected Optional<CommitDescriptor> resolveCommit(CommitDescriptor commit, IBranchingLayer branchingLayer,
													   CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		if (commit == null) {
			return Optional.empty();
		}

		// branchingLayer supports reading head revisions regardless of timestamp

		if (branchingLayer.commitExists(commit)) {
			return Optional.of(commit);
		}

		// If the branch doesn't exist and the layer holds no data, return empty
		if (!branchingLayer.hasBranch(commit.getBranchName()) && branchingLayer.isEmpty()) {
			return Optional.empty();
		}

		Optional<CommitDescriptor> commitDescriptor = getFirstActualCommitBeforeOrAt(commit, commitDescriptorIndex)
				.map(ParentedCommitDescriptor::getCommit);

		if (commitDescriptor.isPresent() && branchingLayer.commitExists(commitDescriptor.get())) {
			// fastest and common case, we can just return the commit descriptor found in
			// first parent hierarchy
			return commitDescriptor;
		}

		if (commitDescriptor.isEmpty()) {
			// in this case the branch does not exist actually because there is data
			// (checked above) but no matching commit
			return Optional.empty();
		}

		return resolveCommitFromCache(commit, branchingLayer, commitDescriptor.get(), commitDescriptorIndex);
	}

	private Optional<CommitDescriptor> resolveCommitFromCache(CommitDescriptor originalCommit, IBranchingLayer branchingLayer, CommitDescriptor commitDescriptor, CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		// The parent chain is cached per requested commit, not per branching layer. Different
		// layers searched for the same commit reuse and extend one shared list.
		List<CommitDescriptor> knownCachedParents = commitParentCache.computeIfAbsent(originalCommit, ignored -> new ArrayList<>());
		// Locking the per-commit list serializes searches for the same commit, so the list is
		// extended by one thread at a time while other commits proceed in parallel.
		synchronized (knownCachedParents) {
			if (knownCachedParents.isEmpty()) {
				// initial search of the branching layer
				return findParentCommitForStore(knownCachedParents, commitDescriptor, branchingLayer, commitDescriptorIndex);
			}

			for (CommitDescriptor parent : knownCachedParents) {
				if (branchingLayer.commitExists(parent)) {
					// we have seen this parent commit before, and it is part of the branching layer
					// the same commit will be returned for every search on this branching layer
					// given the search triggered for the origin commit
					return Optional.of(parent);
				}
			}

			// The oldest known parent is where the previous walk stopped. Continuing from it
			// avoids re-walking parents already checked against this layer.
			CommitDescriptor oldestParent = knownCachedParents.stream()
					.min(Comparator.naturalOrder())
					.orElseThrow(() -> new NoSuchElementException("Could not find oldest parent commit"));

			// the oldest parent is only traversed if we have not seen any commit already in the branching layer
			// otherwise the result for the origin commit is already determined
			return findParentCommitForStore(knownCachedParents, oldestParent, branchingLayer, commitDescriptorIndex);
		}
	}

	private static Optional<CommitDescriptor> findParentCommitForStore(List<CommitDescriptor> knownCachedParents, CommitDescriptor lookupCommit, IBranchingLayer branchingLayer, CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		// Each step follows only the first parent and records it. A root commit with no parents
		// ends the search empty.
		while (!branchingLayer.commitExists(lookupCommit)) {
			ParentedCommitDescriptor parentedCommitDescriptor = commitDescriptorIndex.getCommit(lookupCommit);
			if (parentedCommitDescriptor == null) {
				// A missing entry in the index breaks the first-parent chain, and this is reported
				// as a storage error instead of an empty result.
				throw new StorageException("Did not find parented commit descriptor for " + lookupCommit);
			}
			List<CommitDescriptor> parents = parentedCommitDescriptor.getParentCommits();
			if (parents.isEmpty()) {
				return Optional.empty();
			}
			lookupCommit = parents.getFirst();
			knownCachedParents.add(lookupCommit);
		}

		return Optional.of(lookupCommit);
	}

	/**
	 * Returns the {@link ParentedCommitDescriptor} for which to retrieve the parents.
	 * <p>
	 * In detail: gets the commit using the given timestamp. If there is no data (== no actual
	 * commit) for the timestamp, finds the first existing commit by searching the history (following
	 * first parents). It uses the {@link CommitDescriptorIndex} to perform the lookup.
	 * It will search the first parent hierarchy to find the first commit before the given timestamp.
	 * Then, it uses the commit cache to find the commit descriptor for the given commit.
	 *
	 * @param commit
	 * 		The {@link CommitDescriptor} for which the parents should be retrieved
	 * @param projectStorageSystem
	 * 		The {@link ProjectStorageSystem} to use for the commit descriptor lookup
	 */
	public Optional<ParentedCommitDescriptor> getFirstActualCommitBeforeOrAt(CommitDescriptor commit, ProjectStorageSystem projectStorageSystem) throws StorageException {
		return getFirstActualCommitBeforeOrAt(commit, openCommitDescriptorIndex(projectStorageSystem));
	}

	private static Optional<CommitDescriptor> searchFirstParentHierarchyForCommitBeforeOrAt(String branch, long timestamp, CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		// we use the commit descriptor index to help us find the actual commit we should use.
		// Starting from the oldest commit stored for the requested branch, we follow the
		// first parent chain and compare the timestamps of the commits.
		List<ParentedCommitDescriptor> commitsOnBranch = commitDescriptorIndex.getCommitsForBranch(branch);

		if (!commitsOnBranch.isEmpty()) {
			// The branch list is sorted oldest first, so the walk starts from the oldest commit on
			// the branch and follows its first parents into other branches.
			CommitDescriptor parent = commitsOnBranch.getFirst().getCommit();

			while (parent != null && parent.getTimestamp() > timestamp) {
				// we find the first parent with a timestamp <= the requested timestamp.
				parent = Objects.requireNonNull(commitDescriptorIndex.getCommit(parent)).getFirstParentCommit();
			}

			if (parent != null) {
				return Optional.of(parent);
			}
		}

		return Optional.empty();
	}

	/**
	 * Resolves the commit for the given index.
	 *
	 * @param commit
	 * 		The commit to resolve.
	 * @param indexClass
	 * 		The index class for which to resolve the commit.
	 * @param projectStorageSystem
	 * 		The project storage system
	 * @return The resolved commit selected by deterministic strategy which will be
	 * contained in the given store.
	 * @throws StorageException
	 * 		in case of IO problems
	 */
	public CommitDescriptor resolveCommit(CommitDescriptor commit, Class<? extends IStorageIndex> indexClass,
										  ProjectStorageSystem projectStorageSystem) throws StorageException {
		return resolveCommit(commit, indexClass, IStorageIndex.getIndexAnnotation(indexClass).name(),
				projectStorageSystem);
	}

	/**
	 * Resolves the commit to use for an index with the given name.
	 * <p>
	 * <b>Attention: the index name must exactly match when creating the index to
	 * narrow down the resolution
	 * more</b>
	 *
	 * @param commit
	 * 		The requested commit to resolve
	 * @param indexClass
	 * 		The index class for which to resolve the commit
	 * @param indexName
	 * 		The index name to be indexed
	 * @param storageSystem
	 * 		The storage system to get contents from
	 * @return The resolved commit to use or the requested if it could not resolve
	 * anything based on the index.
	 * @throws StorageException
	 * 		in case of IO problems
	 */
	public CommitDescriptor resolveCommit(CommitDescriptor commit, Class<? extends IStorageIndex> indexClass,
										  String indexName, ProjectStorageSystem storageSystem) throws StorageException {
		IBranchingLayer branchingLayer = storageSystem.openBranchingLayer(indexName, indexClass);
		// When nothing can be resolved, the requested commit is returned unchanged instead of an
		// empty result.
		return resolveCommit(commit, branchingLayer, storageSystem).orElse(commit);
	}

	/**
	 * Resolves the timestamp provided by the {@link HistoryAccessOption} into an actual commit,
	 * for the given index T. For more detailed explanation on the result,
	 * see {@link #resolveCommit(CommitDescriptor, Class, ProjectStorageSystem)}.
	 *
	 * @param historyAccessOption
	 * 		option to create the commit from
	 * @param indexClass
	 * 		the index for which the commit should resolve to a branching layer
	 * @param storageSystem
	 * 		system that contains the historized content
	 */
	public CommitDescriptor resolveCommit(HistoryAccessOption historyAccessOption,
										  Class<? extends IStorageIndex> indexClass, ProjectStorageSystem storageSystem) throws StorageException {
		return resolveCommit(convertToCommit(historyAccessOption), indexClass, storageSystem);
	}

	/**
	 * Resolves the timestamp provided by the {@link HistoryAccessOption} into an actual commit,
	 * for a given storage index with the given name.
	 * See {@link #resolveCommit(CommitDescriptor, Class, String, ProjectStorageSystem)} for more details.
	 *
	 * @param historyAccessOption
	 * 		option to create the commit from
	 * @param indexClass
	 * 		the index for which the commit should resolve to a branching layer
	 * @param indexName
	 * 		name of the index or branching layer
	 * @param storageSystem
	 * 		system that contains the historized content
	 */
	public CommitDescriptor resolveCommit(HistoryAccessOption historyAccessOption, Class<? extends IStorageIndex> indexClass,
										  String indexName, ProjectStorageSystem storageSystem) throws StorageException {
		return resolveCommit(convertToCommit(historyAccessOption), indexClass, indexName, storageSystem);
	}

	private static CommitDescriptor convertToCommit(HistoryAccessOption historyAccessOption) {
		String branchName = historyAccessOption.getBranchName();

		if (historyAccessOption.isReadHead()) {
			// Reading head maps to the latest-on-branch descriptor. Its maximal timestamp takes
			// the overflow-safe paths in the index scans.
			return CommitDescriptor.latestOnBranch(branchName);
		}

		return new CommitDescriptor(branchName, historyAccessOption.getTimestamp());
	}

	/**
	 * Returns the {@link ParentedCommitDescriptor} for which to retrieve the parents.
	 * <p>
	 * In detail: gets the commit using the given timestamp. If there is no data (== no actual
	 * commit) for the timestamp, finds the first existing commit by searching the history (following
	 * first parents). It will search the first parent hierarchy to find the first commit before
	 * the given timestamp.
	 * Then, it uses such reference inside the commitDescriptorIndex to retrieve the parented
	 * commit descriptor for the given commit.
	 *
	 * @param commit
	 * 		The {@link CommitDescriptor} for which the parents should be retrieved
	 * @param commitDescriptorIndex
	 * 		The {@link CommitDescriptorIndex} to use for the commit descriptor lookup
	 */
	protected Optional<ParentedCommitDescriptor> getFirstActualCommitBeforeOrAt(CommitDescriptor commit, CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		ParentedCommitDescriptor cachedDescriptor = firstActualCommitCache.get(commit);
		if (cachedDescriptor != null) {
			return Optional.of(cachedDescriptor);
		}

		// A lower boundary of 0 searches the branch's whole history in the index.
		Optional<CommitDescriptor> commitDescriptor = commitDescriptorIndex.getFirstActualCommitBeforeOrAt(commit, 0);

		if (commitDescriptor.isEmpty()) {
			// in case no other commit is found, we also search the first parent history of the
			// respective timestamp. This is relevant for cases when a merge from one branch to another
			// is done in which case the source branch was no longer updated. In this case, there
			// is no path from the merge to any commit of the source branch (other than by going
			// through the ancestors of the source branch → adding a big a overhead)
			commitDescriptor = searchFirstParentHierarchyForCommitBeforeOrAt(commit.getBranchName(), commit.getTimestamp(), commitDescriptorIndex);
		}

		if (commitDescriptor.isEmpty()) {
			// when we use the commit descriptor to resolve the branch that the commit
			// descriptor lies on, but actually the branch can't be identified, we return empty
			return Optional.empty();
		}

		ParentedCommitDescriptor parentedCommit = commitDescriptorIndex.getCommit(commitDescriptor.get());
		if (parentedCommit == null) {
			return Optional.empty();
		}
		// putIfAbsent with a re-read means concurrent resolvers for the same commit all return the
		// first stored descriptor. Empty results are never cached and are looked up again each
		// time.
		firstActualCommitCache.putIfAbsent(commit, parentedCommit);
		return Optional.of(firstActualCommitCache.get(commit));
	}

}
