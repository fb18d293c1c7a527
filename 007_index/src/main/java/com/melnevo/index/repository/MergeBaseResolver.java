package com.melnevo.index.repository;

import com.melnevo.core.index.CommitDescriptorIndex;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * This class can compute so called "merge-base commits" for a given merge. It can give both the commit that best
 * mimics what we would do in order to merge and the commit from which on the merged branch was seperated on (if the
 * branch was maintained according to best-practices). Both can aid (together with the take-theirs-option) to implement
 * excluding imported revisions from findings.
 */
public class MergeBaseResolver {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The timespan by which branches may diverge from a merge commit. This can happen if a developer first pulls from
	 * master and then merges back into master. See {@link #loadRelevantCommits} for more details.
	 */
	@VisibleForTesting
	public static final long BACKOFF_TIMESPAN = TimeUnit.DAYS.toMillis(7);

	/** A shared cache for parented commits from when computing the merge base. */
	private final Map<CommitDescriptor, ParentedCommitDescriptor> parentedCommits = new HashMap<>();

	private final MergeAncestorExplorer mergeAncestorExplorer;

	private MergeBaseResolver(MergeAncestorExplorer mergeAncestorExplorer) {
		this.mergeAncestorExplorer = mergeAncestorExplorer;
	}

	/**
	 * Computes the best guess of the merge-base-info without filtering for merges due to pulling partial merges.
	 * Use this method if you are sure that there were no partial merges, or you cannot detect them. Otherwise, use
	 * the overload that takes a {@link MergeAncestorExplorer}.
	 *
	 * @see MergeBaseInfo
	 */
	public static Optional<MergeBaseInfo> computeMergeBaseInfo(CommitDescriptor inputSourceCommit,
			CommitDescriptor inputTargetCommit, CommitDescriptorIndex commitIndex)
			throws StorageException, CommitResolutionException {
		// A RepositoryException from the accept-all explorer is logged and turned into an empty
		// result, so this overload never throws it.
		try {
			return computeMergeBaseInfo(inputSourceCommit, inputTargetCommit, commitIndex,
					MergeAncestorExplorer.getMergeAncestorExplorerWithAcceptAllFilters());
		} catch (RepositoryException e) {
			LOGGER.error(
					"A RepositoryException occurred while computing the MergeBaseInfo without filtering for partial merges.",
					e);
			return Optional.empty();
		}
	}

	/**
	 * Computes the best guess of the merge-base-info and filters for merges due to pulling partial merges.
	 *
	 * @see MergeBaseInfo
	 */
	public static Optional<MergeBaseInfo> computeMergeBaseInfo(CommitDescriptor inputSourceCommit,
			CommitDescriptor inputTargetCommit, CommitDescriptorIndex commitIndex,
			MergeAncestorExplorer mergeAncestorExplorer) throws StorageException, RepositoryException, CommitResolutionException {
		ParentedCommitDescriptor sourceCommit = resolveCommit(inputSourceCommit, commitIndex)
				.orElseThrow(() -> new CommitResolutionException(inputSourceCommit));
		ParentedCommitDescriptor targetCommit = resolveCommit(inputTargetCommit, commitIndex)
				.orElseThrow(() -> new CommitResolutionException(inputTargetCommit));

		MergeBaseResolver mergeBaseResolver = new MergeBaseResolver(mergeAncestorExplorer);

		// Commits must be loaded into the shared cache before the cycle check and the ancestor
		// exploration, because both read only from parentedCommits.
		mergeBaseResolver.loadRelevantCommits(sourceCommit, targetCommit, commitIndex);
		mergeBaseResolver.assertNoCyclesInLoadedCommits();

		return mergeBaseResolver.computeMergeParentInfo(sourceCommit, targetCommit);
	}

	/**
	 * Computes the commit on the given branch that is either the given timestamp or the next earlier commit.
	 */
	private static Optional<ParentedCommitDescriptor> resolveCommit(CommitDescriptor commit,
			CommitDescriptorIndex commitIndex) {
		try {
			// The offset 0 resolves to the commit at this timestamp or the closest earlier one on
			// the same branch.
			Optional<CommitDescriptor> firstActualCommitBeforeOrAt = commitIndex.getFirstActualCommitBeforeOrAt(commit,
					0);

			if (firstActualCommitBeforeOrAt.isEmpty()) {
				LOGGER.error("No commit on branch '{}' up to timestamp '{}' could be resolved.", commit.getBranchName(),
						commit.getTimestamp());
			}

			return firstActualCommitBeforeOrAt.flatMap(c -> getParentedCommit(commitIndex, c));
		} catch (StorageException e) {
			LOGGER.error("Could not resolve commit '{}'", commit, e);
		}
		return Optional.empty();
	}

	private static Optional<ParentedCommitDescriptor> getParentedCommit(CommitDescriptorIndex commitIndex,
			CommitDescriptor commit) {
		try {
			ParentedCommitDescriptor resolvedCommit = commitIndex.getCommit(commit);
			if (resolvedCommit == null) {
				LOGGER.error("Could not resolve parented commit for '{}'", commit);
			}
			return Optional.ofNullable(resolvedCommit);
		} catch (StorageException e) {
			LOGGER.error("Could not resolve commit '{}'", commit, e);
		}
		return Optional.empty();
	}

	/**
	 * Scans through all loaded commits for occurrences of cycles. If a cycle is found, this is recorded via
	 * {@link CCSMAssert}.
	 */
	private void assertNoCyclesInLoadedCommits() {
		List<ParentedCommitDescriptor> cycleCommits = new ArrayList<>();
		for (ParentedCommitDescriptor commit : parentedCommits.values()) {
			// Parents must be strictly older than their child; a parent with an equal or later
			// timestamp is reported as a cycle, because the exploration relies on moving only
			// backward in time.
			if (commit.getParentCommits().stream()
					.anyMatch(parent -> parent.getTimestamp() >= commit.getTimestamp())) {
				cycleCommits.add(commit);
			}
		}
		if (!cycleCommits.isEmpty()) {
			CCSMAssert.fail("Computation of merge-base aborted because "
					+ "there is a or more cycle in the commit graph involving these commits: \n"
					+ StringUtils.concat(
					CollectionUtils.map(cycleCommits, ParentedCommitDescriptor::toStringWithParents), "\n"));
		}
	}

	/**
	 * Explores the neighborhood of both the given nodes until a common ancestor of both is found.
	 * <p>
	 * A common ancestor of A and B is any node that is an ancestor of both A and B. Note that ancestor here means that
	 * this node must be reachable from either A or B by traversing the parents. Also note that ancestors may be behind
	 * merges. So if A' and B are direct fast-forward merges incl. date of A and B and AB is the merge commit, then both
	 * A' and B are ancestors of AB!
	 * <p>
	 * As we are mostly interested in finding the common ancestor, it is actually enough to find a common ancestor and
	 * then stop the exploration ("early abort").
	 * <p>
	 * Assumptions:
	 * <ol>
	 * <li>Any node has an actual commit that has the same date and branch as itself (otherwise, there may be missing
	 * ancestors as exploration stops early), it can be a merge commit (which has multiple parents) or other commits
	 * (which have exactly one parent).
	 * <li>If there are two nodes X,Y on the same branch with X&lt;Y (X is older than Y), then there is no commit on
	 * another branch Z such that X&lt;Z&lt;Y (e.g. no branches are "jumped" over).</li>
	 * <li>If the parent of X is Z, then Z<X (I.e. only allowed to go backward in time)
	 * <li>If a node X is on branch R, then the start (go back into the history) of R and X are between A and B. See
	 * also the previous assumption.</li>
	 * <li>There is no one at the repository while the index is running.</li>
	 * </ol>
	 */
	private void loadRelevantCommits(ParentedCommitDescriptor sourceCommit,
			ParentedCommitDescriptor targetCommit, CommitDescriptorIndex commitIndex) throws StorageException {

		// Both endpoints are cached up front so that later lookups never load them again from the
		// index.
		parentedCommits.put(sourceCommit, sourceCommit);
		parentedCommits.put(targetCommit, targetCommit);

		Set<CommitDescriptor> sourceTree = new HashSet<>();
		Set<CommitDescriptor> targetTree = new HashSet<>();
		Set<CommitDescriptor> sourceTreeFrontier = new HashSet<>(Collections.singleton(sourceCommit));
		Set<CommitDescriptor> targetTreeFrontier = new HashSet<>(Collections.singleton(targetCommit));
		while (!sourceTreeFrontier.isEmpty()) {

			// The loaded part of the tree is extended in two steps:
			//   1. We first load all nodes on the path from the oldest leaf of the
			//      source tree to the oldest common ancestor. The leaves of source
			//      and target tree are the oldest nodes in respective tree that do
			//      not have a parent yet in the tree.
			//   2. The same for the nodes on the path from the oldest leaf of the
			//      target tree to the new oldest ancestor of the source tree (which
			//      may now be older then before since the target tree has been
			//      extended as well).
			//
			// To understand how this algorithm works, we need 2 observations:
			//   1. The most recent common ancestor is the oldest node A so that A is
			//      included in the source tree and there is a node B with A &ne; B and so that
			//      B is included in the subtree of the target tree.
			//      (Two nodes A,B can be checked for equality by comparing their
			//      commit descriptors)
			//   2. The set of loaded leaves of both trees only grows.
			//      This follows from the fact that once a leaf has been included in either
			//      tree, all of its parents will be as well.
			//
			// In step 1, we check in each iteration if we have found a common ancestor.
			// We find at least one common ancestor because the root of both trees is included
			// as a parent of each leaf (ensured by load), and thus both roots will be
			// loaded in at the latest step 2.
		
			// includes step 1 of algorithm description. Extend source tree up to the oldest leaf of the target tree,
			// allowing for a backoff of BACKOFF_TIMESPAN.
			sourceTreeFrontier = advanceTree(sourceTreeFrontier, sourceTree, 
					getTimestampOrZeroIfNull(oldest(targetTreeFrontier)) - BACKOFF_TIMESPAN, commitIndex);
			// An empty source frontier means every source ancestor back to the break timestamp has
			// no older commit left to load, so nothing further can be found.
			if (sourceTreeFrontier.isEmpty()) {
				// source tree is fully loaded (no more leaves)
				return;
			}
			// includes step 2 of the algorithm description. Extend target tree up to the oldest leaf of the source tree.
			// The -1 is necessary to model a leaf as ancestor of itself (transitive hull).
			// This way, we can avoid special handling of the merge-base resolution in loaded leaves.
			targetTreeFrontier = advanceTree(targetTreeFrontier, targetTree, 
					getTimestampOrZeroIfNull(oldest(sourceTreeFrontier)) - 1, commitIndex);
			
			// Source leaves that the target tree already reached are common ancestors, so they are
			// not explored again; once none remain the loop ends.
			sourceTreeFrontier.removeAll(targetTreeFrontier);
			sourceTreeFrontier.removeAll(targetTree);
		}
	}

	/**
	 * @return the timestamp of the given commit or 0 if it is null
	 */
	private static long getTimestampOrZeroIfNull(CommitDescriptor commit) {
		if (commit != null) {
			return commit.getTimestamp();
		}
		return 0;
	}

	/**
	 * Goes through each of the given {@code frontierNodes} and explores their ancestors (caching them in
	 * {@link #parentedCommits}) back to the given break timestamp. Explored nodes are added to {@code treeNodes}.
	 *
	 * @return the new leaves of the frontier (those seen so far)
	 * <p>
	 * note: this is breadth first search.
	 */
	private Set<CommitDescriptor> advanceTree(Set<CommitDescriptor> frontierNodes,
			Set<CommitDescriptor> treeNodes, long breakTimestamp, CommitDescriptorIndex commitIndex) throws StorageException {
		// Subtracting the seven-day backoff from an early or zero timestamp can go negative;
		// clamping to zero keeps the lower bound a valid timestamp for the branch lookup.
		if (breakTimestamp < 0) {
			breakTimestamp = 0;
		}

		HashSet<CommitDescriptor> newFrontier = new HashSet<>();
		Deque<CommitDescriptor> worklist = new ArrayDeque<>(frontierNodes);

		while (!worklist.isEmpty()) {
			CommitDescriptor frontierNode = worklist.poll();

			// A node reached again through another path or an earlier frontier is skipped, so each
			// commit is expanded at most once per tree.
			if (treeNodes.contains(frontierNode)) {
				continue;
			}
			treeNodes.add(frontierNode);
			Set<CommitDescriptor> advancedFrontier = advanceFrontierNode(frontierNode, breakTimestamp, newFrontier,
					treeNodes, commitIndex);

			// A node with no parents on other branches is itself kept as a leaf.
			if (advancedFrontier.isEmpty()) {
				newFrontier.add(frontierNode);
			}

			worklist.addAll(advancedFrontier);
		}
		return newFrontier;
	}

	/**
	 * Advances the given frontier node up to the given timestamp breakTimestamp (execludes the commit at breakTimestamp but includes the oldest commit before).
	 */
	private Set<CommitDescriptor> advanceFrontierNode(CommitDescriptor frontierNode, long breakTimestamp,
			HashSet<CommitDescriptor> newFrontier, Set<CommitDescriptor> treeNodes, CommitDescriptorIndex commitIndex)
			throws StorageException {
		Set<CommitDescriptor> newWorklistItems = new HashSet<>(
				getParentsOnOtherBranch(cacheParentedCommit(frontierNode, commitIndex)));

		// FIXME - Use CommitTree for optimization
		List<ParentedCommitDescriptor> commitsInTimeframe = getAllCommitsOnBranchExcludingBounds(
				frontierNode.getBranchName(), breakTimestamp, frontierNode.getTimestamp(), commitIndex);

		if (!commitsInTimeframe.isEmpty()) {
			CommitDescriptor oldestInTimeframe = oldest(commitsInTimeframe);
			for (ParentedCommitDescriptor commitOnBranch : commitsInTimeframe) {
				cacheParentedCommit(commitOnBranch, commitIndex);
				newWorklistItems.addAll(getParentsOnOtherBranch(commitOnBranch));
				// Reference comparison is enough here because oldestInTimeframe was picked from
				// this same list. Only the oldest commit in the window stays a leaf for the next
				// round; the newer ones become inner tree nodes.
				if (commitOnBranch != oldestInTimeframe) {
					treeNodes.add(commitOnBranch);
				} else {
					newFrontier.add(oldestInTimeframe);
				}
			}
		} else {
			// No commit lies strictly between the break timestamp and this node, so the closest
			// earlier commit on the branch (timestamp minus one) becomes the new leaf, even though
			// it is older than the break timestamp.
			Optional<CommitDescriptor> nextParent = commitIndex.getFirstActualCommitBeforeOrAt(
					new CommitDescriptor(frontierNode.getBranchName(), frontierNode.getTimestamp() - 1), 0);
			if (nextParent.isPresent()) {
				newFrontier.add(nextParent.get());
				newWorklistItems.addAll(getParentsOnOtherBranch(cacheParentedCommit(nextParent.get(), commitIndex)));
			}
		}
		return newWorklistItems;
	}

	private ParentedCommitDescriptor cacheParentedCommit(CommitDescriptor commit, CommitDescriptorIndex commitIndex)
			throws StorageException {
		ParentedCommitDescriptor storedCommit = parentedCommits.get(commit);
		if (storedCommit != null) {
			return storedCommit;
		}
		ParentedCommitDescriptor parentedCommit;
		// A descriptor that already carries its parents is cached as it is, which avoids a lookup
		// in the index.
		if (commit instanceof ParentedCommitDescriptor) { // may also be if type is CommitDescriptor
			parentedCommit = (ParentedCommitDescriptor) commit;
		} else {
			parentedCommit = commitIndex.getCommit(commit);
		}
		// A null from the index is cached as well, so later calls return null for that commit
		// without querying the index again.
		parentedCommits.put(commit, parentedCommit);

		return parentedCommit;
	}

	/**
	 * @return the oldest commit in list or null if empty
	 */
	private static CommitDescriptor oldest(Collection<? extends CommitDescriptor> commits) {
		if (commits.isEmpty()) {
			return null;
		}
		return Collections.min(commits, CommitDescriptor.BY_TIMESTAMP_COMPARATOR);
	}

	/**
	 * Returns all commits on the given branch between the given timestamps (excluding the bounds).
	 *
	 * @return an empty list if there is no timestamp strictly between the bounds.
	 */
	private static List<ParentedCommitDescriptor> getAllCommitsOnBranchExcludingBounds(String branchName,
			long fromTimestamp, long toTimestamp, CommitDescriptorIndex commitIndex) throws StorageException {
		// The bounds are narrowed by one on each side so that they become exclusive. For example,
		// bounds 100 and 101 become 101 and 100, which gives an empty list.
		fromTimestamp += 1;
		toTimestamp -= 1;

		if (fromTimestamp > toTimestamp) {
			return Collections.emptyList();
		}

		return commitIndex
				.getCommits(commitIndex.getAllCommitsOnBranchBetweenInclusive(new CommitDescriptor(branchName,
						fromTimestamp), new CommitDescriptor(branchName, toTimestamp)));
	}

	/**
	 * @return all parent commits of commit with a different branch name.
	 */
	private static List<CommitDescriptor> getParentsOnOtherBranch(ParentedCommitDescriptor commit) {
		return CollectionUtils.filter(commit.getParentCommits(),
				parent -> !parent.getBranchName().equals(commit.getBranchName()));
	}

	/**
	 * Computes the merge base info (merge base commit, branch point commit and oldest non-merge child in the source
	 * history) based on the loaded commit graph. Returns an empty optional if no common ancestor was found.
	 * <p>
	 * WARNING: This algorithm can be expensive for large merges.
	 * <p>
	 * Assumptions for this method:
	 * <ul>
	 * <li>There is a connection from both commits to some other commit (they do have a common ancestor)
	 * <li>There are no cycles of merges between commits. I.e. if a commit X is a common ancestor of A and B, and X is a
	 * (transitive) parent of A, then A is not a (transitive) parent of X.
	 */
	private Optional<MergeBaseInfo> computeMergeParentInfo(CommitDescriptor sourceCommit,
			CommitDescriptor targetCommit) throws RepositoryException {
		Set<CommitDescriptor> ancestorsOfTarget = mergeAncestorExplorer.exploreAncestorsOfTargetCommit(targetCommit,
				Collections.singleton(sourceCommit), parentedCommits);

		Set<CommitDescriptor> ancestorsOfSource = mergeAncestorExplorer.exploreAncestorsOfSourceCommit(sourceCommit,
				ancestorsOfTarget, parentedCommits);

		// If exploratino did not find a common ancestor that means we cannot compute MergeBaseInfo
		if (!CollectionUtils.anyMatch(ancestorsOfSource, ancestorsOfTarget::contains)) {
			return Optional.empty();
		}

		// The source is already reachable from the target, or it is its own only ancestor. In
		// either case the source itself is the merge base and no revisions are imported.
		if (!ancestorsOfTarget.contains(sourceCommit) && ancestorsOfSource.size() != 1) {
			Set<ParentedCommitDescriptor> ancestorsOfSourceButNotOfTarget =
					getCachedParentedCommits(CollectionUtils.differenceSet(ancestorsOfSource, ancestorsOfTarget));

			MergeBaseCommits mergeBase = computeMergeBase(ancestorsOfSourceButNotOfTarget);

			return Optional.of(new MergeBaseInfo(mergeBase.getMergeBaseCommit(),
					mergeBase.getBranchPointCommit().orElse(null),
					mergeBase.getOldestNonMergeChildInSourceHistory().orElse(null),
					ancestorsOfSourceButNotOfTarget));
		}
		return Optional.of(new MergeBaseInfo(sourceCommit, null, null, Collections.emptySet()));
	}

	private static MergeBaseCommits computeMergeBase(Set<ParentedCommitDescriptor> ancestorsOfSourceButNotOfTarget) {
		// The merge base is the newest parent that lies just outside the source-only set, which
		// means the newest commit where the source-only history attaches to shared history. The
		// get() cannot fail because a common ancestor was confirmed above.
		CommitDescriptor mergeBase = CollectionUtils
				.unionSetAll(CollectionUtils.map(ancestorsOfSourceButNotOfTarget, ParentedCommitDescriptor::getParentCommits)).stream()
				.filter(commit -> !ancestorsOfSourceButNotOfTarget.contains(commit))
				.max(CommitDescriptor.BY_TIMESTAMP_COMPARATOR).get();

		Set<ParentedCommitDescriptor> nonMergeChildrenInSourceHistory = computeNonMergeChildrenOfCommit(mergeBase,
				ancestorsOfSourceButNotOfTarget);

		// max by timestamp picks the newest of these children, even though the name says oldest.
		Optional<ParentedCommitDescriptor> oldestNonMergeChildInSourceHistory = nonMergeChildrenInSourceHistory.stream()
				.max(CommitDescriptor.BY_TIMESTAMP_COMPARATOR);

		Optional<CommitDescriptor> branchPoint = computeBranchPoint(ancestorsOfSourceButNotOfTarget);
		return new MergeBaseCommits(mergeBase, branchPoint.orElse(null), oldestNonMergeChildInSourceHistory.orElse(null));
	}

	private static Optional<CommitDescriptor> computeBranchPoint(Set<ParentedCommitDescriptor> commits) {
		if (commits.isEmpty()) {
			return Optional.empty();
		}
		// Uses the natural ordering of the descriptors, not BY_TIMESTAMP_COMPARATOR. The first
		// parent of the minimum is taken as the branch point and may be null.
		ParentedCommitDescriptor oldestCommit = Collections.min(commits);
		return Optional.ofNullable(oldestCommit.getFirstParentCommit());
	}

	private static Set<ParentedCommitDescriptor> computeNonMergeChildrenOfCommit(CommitDescriptor spawnCommit,
			Set<ParentedCommitDescriptor> ancestorsOfSource) {
		Set<ParentedCommitDescriptor> nonMergeChildrenInSourceHistory = new HashSet<>();
		Set<ParentedCommitDescriptor> processedChildren = new HashSet<>();
		Deque<ParentedCommitDescriptor> childrenToProcess = new ArrayDeque<>(
				CollectionUtils.filterToSet(ancestorsOfSource,
						commit -> commit.getParentCommits().contains(spawnCommit)));

		while (!childrenToProcess.isEmpty()) {
			ParentedCommitDescriptor current = childrenToProcess.pop();
			if (!processedChildren.add(current)) {
				continue;
			}

			// Merge commits are passed through to their own children inside the source set, so
			// only the first non-merge descendants of the spawn commit are collected.
			if (current.isMergeCommit()) {
				Set<ParentedCommitDescriptor> childrenOfCurrent = CollectionUtils.filterToSet(ancestorsOfSource,
						commit -> commit.getParentCommits().contains(current));
				childrenToProcess.addAll(childrenOfCurrent);
			} else {
				nonMergeChildrenInSourceHistory.add(current);
			}

		}
		return nonMergeChildrenInSourceHistory;
	}

	/**
	 * @return the given set of commits with their fully loaded state from the parentedCommits cache.
	 */
	private Set<ParentedCommitDescriptor> getCachedParentedCommits(HashSet<CommitDescriptor> shallowCommits) {
		Set<ParentedCommitDescriptor> fullCommits = new HashSet<>(shallowCommits.size());
		for (CommitDescriptor commit : shallowCommits) {
			ParentedCommitDescriptor fullCommit = parentedCommits.get(commit);
			CCSMAssert.isNotNull(fullCommit, "Cache failure for " + commit);
			fullCommits.add(fullCommit);
		}
		return fullCommits;
	}

	private static class MergeBaseCommits {
		/** Commit on target branch right before re-a merge was introduced. This is the git default merge-base */
		private final CommitDescriptor mergeBaseCommit;

		/**
		 * The first commit on the branch to be merged pointing at a merge base but oldest non merge commit in the source
		 * history of the merge.
		 */
		private final CommitDescriptor branchPointCommit;

		private final ParentedCommitDescriptor oldestNonMergeChildInSourceHistory;

		private MergeBaseCommits(CommitDescriptor mergeBaseCommit, CommitDescriptor branchPointCommit,
								 ParentedCommitDescriptor oldestNonMergeChildInSourceHistory) {
			this.mergeBaseCommit = mergeBaseCommit;
			this.branchPointCommit = branchPointCommit;
			this.oldestNonMergeChildInSourceHistory = oldestNonMergeChildInSourceHistory;
		}

		private CommitDescriptor getMergeBaseCommit() {
			return mergeBaseCommit;
		}

		private Optional<CommitDescriptor> getBranchPointCommit() {
			return Optional.ofNullable(branchPointCommit);
		}

		private Optional<ParentedCommitDescriptor> getOldestNonMergeChildInSourceHistory() {
			return Optional.ofNullable(oldestNonMergeChildInSourceHistory);
		}
	}

}
