package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.precommit.PreCommitUtils;
import com.melnevo.core.runtime.impl.analysis.ISchedulingCommit;
import com.melnevo.wia.WiaUtils;

import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.SequencedSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.SetMapCollector;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Stores reasoning about the potential predecessors for commits in a commit schedule graph */
class PredecessorCommitFinder {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Used to access the repository, which must provide the functionality for
	 * caching or reading commit info and parents from the hard drive. May be null.
	 */
	private final @Nullable CommitDescriptorIndex commitDescriptorIndex;

	private final JobQueue jobQueue;
	private final AssignedJobs assignedJobs;

	/**
	 * Commit descriptors from the JobQueue that have already been read from the
	 * index and the info if they have any (actual) parents. ParentedCommitDescriptor
	 * instances without actual parents are stored as placeholders that let us know
	 * that we already checked them.
	 */
	private final Map<CommitDescriptor, ParentedCommitDescriptor> parentedCommitCache = new HashMap<>();

	/** Cached potential predecessors for given commits. */
	private final Map<CommitDescriptor, List<@Nullable CommitDescriptor>> potentialPredecessorCommitCache = new HashMap<>();

	/** Cache for getCommitsBetween calls with (CommitDescriptor, CommitDescriptor) pairs */
	private final Map<Pair<CommitDescriptor, CommitDescriptor>, List<CommitDescriptor>> commitsBetweenCache = new HashMap<>();

	public PredecessorCommitFinder(JobQueue jobQueue, AssignedJobs assignedJobs,
			@Nullable CommitDescriptorIndex commitDescriptorIndex) {
		this.commitDescriptorIndex = commitDescriptorIndex;
		this.jobQueue = jobQueue;
		this.assignedJobs = assignedJobs;
	}

	/**
	 * See {@link #getPotentialPredecessorCommits(ISchedulingCommit)}.
	 */
	@TestOnly
	public List<CommitDescriptor> getPotentialPredecessorCommits(@Nullable ParentedCommitDescriptor schedulingCommit)
			throws StorageException {
		return getPotentialPredecessorCommits(ISchedulingCommit.of(schedulingCommit));
	}

	/**
	 * See {@link #getPotentialPredecessorCommits(ISchedulingCommit)}.
	 */
	@TestOnly
	public List<CommitDescriptor> getPotentialPredecessorCommits(@Nullable CommitDescriptor schedulingCommit)
			throws StorageException {
		return getPotentialPredecessorCommits(ISchedulingCommit.of(schedulingCommit));
	}

	/**
	 * Returns the commits in the commit list of the analysis that might be possible
	 * predecessor commits for the current commit.
	 */
	public List<CommitDescriptor> getPotentialPredecessorCommits(@Nullable ISchedulingCommit schedulingCommit)
			throws StorageException {

		LOGGER.traceEntry("getPotentialPredecessorCommits for {}", schedulingCommit);
		if (schedulingCommit == null) {
			return LOGGER.traceExit("getPotentialPredecessorCommits with empty value for null commit",
					CollectionUtils.emptyList());
		}

		// The cache is keyed by the plain commit, so two scheduling commits that wrap the same
		// commit share one result even if their parent info differs.
		List<CommitDescriptor> potentialPredecessorCommits = potentialPredecessorCommitCache
				.get(ISchedulingCommit.getCommit(schedulingCommit));
		if (potentialPredecessorCommits != null) {
			return LOGGER.traceExit("getPotentialPredecessorCommits with cached value {}", potentialPredecessorCommits);
		}

		// Queued and assigned commits are both candidates; the union drops a commit that appears
		// in both lists.
		Set<CommitDescriptor> allCommits = CollectionUtils.unionSet(jobQueue.getOrderedCommits(),
				assignedJobs.getOrderedCommits());

		// The ordered commits may contain null entries, which must not be considered.
		allCommits.remove(null);

		// The null filter here is redundant after the remove above but keeps the grouping safe if
		// that line moves.
		final SetMap<String, CommitDescriptor> allCommitsByBranchname = allCommits.stream().filter(Objects::nonNull)
				.collect(SetMapCollector.groupingBy(CommitDescriptor::getBranchName));

		LOGGER.trace("Checking {} commits for potential predecessors: {}", allCommits.size(), allCommits);
		// Each candidate runs its own parent walk, so the cost grows with the number of queued and
		// assigned commits times the walk size.
		potentialPredecessorCommits = CollectionUtils.filterWithException(allCommits,
				predecessorCandidate -> isPotentialPredecessor(predecessorCandidate, schedulingCommit,
						allCommitsByBranchname));

		potentialPredecessorCommitCache.put(ISchedulingCommit.getCommit(schedulingCommit),
				potentialPredecessorCommits);
		return LOGGER.traceExit("getPotentialPredecessorCommits with computed value {}", potentialPredecessorCommits);
	}

	/**
	 * Determines whether predecessorCandidate is a transitive parent of successor or
	 * not.
	 * <p>
	 * This calculation needs to be performed with the jumped information in
	 * successorCandidate, not on the DSG.
	 */
	private boolean isPotentialPredecessor(@NonNull CommitDescriptor predecessorCandidate,
			@NonNull ISchedulingCommit successorCandidate,
			@NonNull SetMap<String, CommitDescriptor> allCommitsByBranchName) throws StorageException {

		LOGGER.traceEntry("isPotentialPredecessor predecessorCandidate={} successorCandidate={}", predecessorCandidate,
				successorCandidate);

		// The WIA check runs before the pre-commit check, so two independent WIA commits are
		// rejected even when one of them is on a pre-commit branch.
		if (areIndependentWiaCommits(predecessorCandidate, successorCandidate.commit())) {
			return LOGGER.traceExit("isPotentialPredecessor: {} (independent WIA commits)", false);
		}

		Optional<Boolean> isPotentialPreCommitPredecessor = checkForPotentialPreCommitPredecessor(predecessorCandidate,
				successorCandidate.commit());
		if (isPotentialPreCommitPredecessor.isPresent()) {
			return LOGGER.traceExit("isPotentialPredecessor: {} (pre-commit short-circuit)",
					isPotentialPreCommitPredecessor.get());
		}

		// If the successor is a pre-commit commit, we need to jump to the start of that
		// pre-commit branch (i.e., the first commit in that branch)
		// to properly determine potential predecessors of the successor commit.
		if (PreCommitUtils.isPreCommitBranch(successorCandidate.commit())) {
			// The jump happens only after the pre-commit short-circuit has returned empty, which
			// means the candidate is not on a pre-commit branch.
			CommitDescriptor firstCommitOnBranch = getFirstCommitOnSameBranch(successorCandidate);
			LOGGER.trace("Jumped from {} to first pre-commit commit {}", successorCandidate, firstCommitOnBranch);
			successorCandidate = ISchedulingCommit.plain(firstCommitOnBranch);
		}

		return isPotentialPredecessorWithoutShortCircuit(predecessorCandidate, successorCandidate,
				allCommitsByBranchName);
	}

	/**
	 * Breadth-first walk over parents and merge candidates of the successor; it returns true as
	 * soon as the predecessor candidate is reached.
	 */
	private boolean isPotentialPredecessorWithoutShortCircuit(@NonNull CommitDescriptor predecessorCandidate,
			@NonNull ISchedulingCommit successorCandidate,
			@NonNull SetMap<String, CommitDescriptor> allCommitsByBranchName) throws StorageException {
		Deque<ISchedulingCommit> successorCandidates = new LinkedList<>();
		Set<CommitDescriptor> seenSuccessorCommits = new HashSet<>();
		successorCandidates.add(successorCandidate);
		// The seen set keeps commits that are reachable both as a parent and as a merge candidate
		// from being queued twice, so the walk ends on cyclic or diamond-shaped graphs.
		seenSuccessorCommits.add(successorCandidate.commit());

		// check up the parents
		while (!successorCandidates.isEmpty()) {
			successorCandidate = successorCandidates.poll();
			// Equal timestamps are pruned as well, so a candidate with the same timestamp as the
			// successor is never found by this walk.
			if (successorCandidate.commit().getTimestamp() <= predecessorCandidate.getTimestamp()) {
				// Parent commits are always older than their children
				// This means we only need to check commits that are newer than the current
				// predecessorCandidate
				continue;
			}

			if (predecessorCandidate.isOnSameBranchAs(successorCandidate.commit())) {
				// If candidate and successor are on the same branch, we might have a commit on
				// the branch that has a lower timestamp than the successor but does not link to
				// it in the dependency graph. We detect that here and assume, based on the
				// timestamps, that the candidate is a parent of the successor despite being
				// unconnected in the parent chain.
				return LOGGER.traceExit("isPotentialPredecessor: {} (same branch with lower timestamp)", true);
			}

			List<CommitDescriptor> parents = determineParents(successorCandidate);
			LOGGER.trace("Got {} parent commits: {}", parents.size(), parents);
			for (CommitDescriptor successorParent : parents) {
				if (successorParent.equals(predecessorCandidate)) {
					return LOGGER.traceExit("isPotentialPredecessor: {} (parent commit is predecessor candidate)",
							true);
				} else {
					// The candidate itself is never added to the seen set, so it can still be
					// matched when reached by another path.
					if (seenSuccessorCommits.add(successorParent)) {
						successorCandidates.add(ISchedulingCommit.plain(successorParent));
					}
				}

				// Merge candidates are computed for every parent, including a parent that was
				// already seen, so the same window may be computed repeatedly; the cache below
				// absorbs repeated index reads.
				Set<CommitDescriptor> mergeCandidates = getMergeCandidates(successorCandidate.commit(), successorParent,
						allCommitsByBranchName);
				LOGGER.trace("Got {} merge candidates for parent {}: {}", mergeCandidates.size(), successorParent,
						mergeCandidates);
				for (CommitDescriptor mergeCandidate : mergeCandidates) {
					if (mergeCandidate.equals(predecessorCandidate)) {
						return LOGGER.traceExit(
								"isPotentialPredecessor: {} (merge candidate is predecessor candidate)", true);
					} else {
						if (seenSuccessorCommits.add(mergeCandidate)) {
							successorCandidates.add(ISchedulingCommit.plain(mergeCandidate));
						}
					}
				}
			}
		}

		LOGGER.trace("Checked {} successor candidates", seenSuccessorCommits.size());
		return LOGGER.traceExit("isPotentialPredecessor: {}", false);
	}

	/**
	 * An empty result means the pre-commit rules do not decide the case and the regular parent
	 * search has to.
	 */
	@VisibleForTesting
	static Optional<Boolean> checkForPotentialPreCommitPredecessor(CommitDescriptor predecessorCandidate,
			CommitDescriptor successorCandidate) {
		if (PreCommitUtils.isPreCommitBranch(successorCandidate)) {
			if (PreCommitUtils.isPreCommitBranch(predecessorCandidate)) {
				// For PRE_COMMIT_REFS, only consider candidates on the same logical branch
				// with an earlier timestamp as potential predecessors to respect dependencies
				// within a pre-commit cycle per branch.
				boolean isPredecessor = successorCandidate.isOnSameBranchAs(predecessorCandidate)
						&& predecessorCandidate.getTimestamp() < successorCandidate.getTimestamp();
				return Optional.of(isPredecessor);
			}

			// Non-PRE_COMMIT_REFS candidates for PRE_COMMIT_REFS are decided by the
			// regular parent search.
			return Optional.empty();
		}

		if (PreCommitUtils.isPreCommitBranch(predecessorCandidate)) {
			// PRE_COMMIT_REFS commits are never predecessors of non-PRE_COMMIT_REFS
			// commits.
			return Optional.of(false);
		}

		return Optional.empty();
	}

	/**
	 * Returns the first CommitDescriptor on the same branch as the given
	 * CommitDescriptor. The given CommitDescriptor has a parent dependency on the
	 * returned CommitDescriptor.
	 *
	 * @param schedulingCommit The CommitDescriptor to start from
	 * @return The first CommitDescriptor on the same branch
	 */
	private CommitDescriptor getFirstCommitOnSameBranch(ISchedulingCommit schedulingCommit) throws StorageException {
		ParentedCommitDescriptor result = getParentedCommit(schedulingCommit);
		// The walk ends at the first commit that is not simple, which is the branch start or a
		// merge, and it returns that commit. If the parent chain had a cycle of simple commits,
		// this loop would not end.
		while (result.isSimpleCommit()) {
			// Walk up the first-parent chain until we reach the first commit on the
			// same branch.
			result = getParentedCommit(ISchedulingCommit.plain(result.getFirstParentCommit()));
		}
		return result.getCommit();
	}

	/**
	 * Checks whether the given commits are independent with respect to WIA. They
	 * are independent if only one of them is a WIA commit, or if both are WIA
	 * commits on different branches.
	 */
	private static boolean areIndependentWiaCommits(CommitDescriptor commit1, CommitDescriptor commit2) {
		boolean predecessorIsWiaCommit = WiaUtils.isWorkItemConnectorCommit(commit1);
		boolean successorIsWiaCommit = WiaUtils.isWorkItemConnectorCommit(commit2);
		if (predecessorIsWiaCommit != successorIsWiaCommit) {
			// If only one of both is a WIA commit, they are independent.
			return true;
		}

		if (predecessorIsWiaCommit) {
			// If both are WIA commits, they are independent if they are on different WIA
			// branches.
			return !commit1.getBranchName().equals(commit2.getBranchName());
		}

		return false;
	}

	/**
	 * Returns a set of all commits that are (1) on the same branch as
	 * successorParent, (2) younger than successorParent and
	 * (3) older than the successor itself. Therefore, the set contains all
	 * predecessor candidates of successor that are on the same branch as
	 * successorParent. As such, this means that all merge candidates
	 * returned also count as parents (not taking merges back from the main branch
	 * into the working branch into account) of successor, but not every commit on
	 * the same branch with lower timestamp is a parent of successor, because
	 * branches may split off and merge back into the main branch later on.
	 *
	 * The result of this call should not depend on the actual scenario. We might
	 * want to cache the results, which is not possible if we take additional
	 * scenario properties into account.
	 */
	private Set<CommitDescriptor> getMergeCandidates(CommitDescriptor successorCandidate,
			CommitDescriptor successorParent, SetMap<String, CommitDescriptor> allCommitsByBranchName)
			throws StorageException {

		// Example: a parent at 1000 and a successor at 1300 give the window 1010..1299; a
		// successor at 2000 gives 1010..1500. A successor at 1005 gives 1010..1004, which is
		// empty.
		long minTimestamp = successorParent.getTimestamp() + 10;// Commits that are younger than
		// successorParent plus 10ms, because this is our maximum accuracy for
		// asserting the right order of commits.
		long maxTimestamp = Math.min(successorCandidate.getTimestamp() - 1, successorParent.getTimestamp() + 500);
		// We assume that the time difference between the merge commit and the last
		// commit on the branch will be below half a second.
		if (minTimestamp > maxTimestamp) {
			// This return prevents an inverted range from being passed to the index query.
			return Collections.emptySet();
		}

		Set<CommitDescriptor> mergeCandidates = new HashSet<>();
		String successorBranchName = successorParent.getBranchName();
		// These are synthetic descriptors that mark only the bounds of the range query; they need
		// not be real commits.
		CommitDescriptor startCommit = new CommitDescriptor(successorBranchName, minTimestamp);
		CommitDescriptor endCommit = new CommitDescriptor(successorBranchName, maxTimestamp);

		if (commitDescriptorIndex != null) {
			Pair<CommitDescriptor, CommitDescriptor> startEndPair = Pair.createPair(startCommit, endCommit);
			// The key holds both bounds, so only an identical window reuses a result. The cached
			// list is copied into the set, so the cached entry is never changed.
			if (commitsBetweenCache.containsKey(startEndPair)) {
				mergeCandidates.addAll(commitsBetweenCache.get(startEndPair));
			} else {
				List<CommitDescriptor> allCommitsOnBranchBetweenInclusive = commitDescriptorIndex
						.getAllCommitsOnBranchBetweenInclusive(startCommit, endCommit);
				commitsBetweenCache.put(startEndPair, allCommitsOnBranchBetweenInclusive);
				mergeCandidates.addAll(allCommitsOnBranchBetweenInclusive);
			}
		}

		// it is possible that allCommitsByBranchName contains commits
		// from jobQueue/assignedJobs but not the commit index, so we need this
		// additional filtering here
		Set<CommitDescriptor> commitsOnSuccessorBranch = allCommitsByBranchName.getCollectionOrEmpty(successorBranchName);
		mergeCandidates
				.addAll(CollectionUtils.filter(commitsOnSuccessorBranch,
						commit -> minTimestamp <= commit.getTimestamp() && commit.getTimestamp() <= maxTimestamp));
		return mergeCandidates;
	}

	/**
	 * Returns all parent commits for the given commit.
	 */
	private List<CommitDescriptor> determineParents(ISchedulingCommit commit) throws StorageException {
		return getParentedCommit(commit).getParentCommits();
	}

	/**
	 * Gets a parented commit descriptor to a scheduling commit. If the cache or the
	 * index deliver a commit with parents, it is returned. Otherwise, the parents
	 * are determined from the scheduling commit and the previous commit on the
	 * branch, and the result is cached.
	 */
	public ParentedCommitDescriptor getParentedCommit(ISchedulingCommit commit) throws StorageException {
		CommitDescriptor key = ISchedulingCommit.getCommit(commit);
		ParentedCommitDescriptor parentedCommit = null;

		// containsKey is used instead of get, so a cached null from the index still counts as
		// already looked up, and the index is not asked again.
		if (parentedCommitCache.containsKey(key)) {
			parentedCommit = parentedCommitCache.get(key);
		} else if (commitDescriptorIndex != null) {
			parentedCommit = commitDescriptorIndex.getCommit(key);
			parentedCommitCache.put(key, parentedCommit);
		}

		/*
		 * Check for a null value and respect the placeholder value: only commits that
		 * have parents are used directly.
		 */
		if (parentedCommit != null && !parentedCommit.getParentCommits().isEmpty()) {
			return parentedCommit;
		}

		parentedCommit = getParentsForNonIndexedCommit(commit);
		parentedCommitCache.put(key, parentedCommit);
		return parentedCommit;
	}

	private ParentedCommitDescriptor getParentsForNonIndexedCommit(@NonNull ISchedulingCommit commit)
			throws StorageException {
		SequencedSet<CommitDescriptor> parents = new LinkedHashSet<>();
		// Parents carried by the scheduling commit are kept, and the estimated branch parent is
		// put in front of them so that it becomes the first parent.
		if (commit instanceof ISchedulingCommit.ParentedCommit(ParentedCommitDescriptor parentedCommit)) {
			parents.addAll(parentedCommit.getParentCommits());
		}
		getBranchParent(commit.commit()).ifPresent(parents::addFirst);
		// If there is no index and no carried parents, the parent list is empty, and the walk in
		// the caller stops at this commit.
		return new ParentedCommitDescriptor(commit.commit(), List.copyOf(parents));
	}

	/**
	 * Estimates the parent of the given commit by looking for the previous available
	 * commit on the branch before the given commit or the commit's older branch
	 * parent. The returned commit descriptor does not have any parent information
	 */
	private Optional<CommitDescriptor> getBranchParent(CommitDescriptor commit) throws StorageException {
		if (commitDescriptorIndex == null) {
			return Optional.empty();
		}
		Optional<CommitDescriptor> commitParent = commitDescriptorIndex
				.getFirstActualCommitBeforeOrAt(commit.cloneWithDecrementedTimestamp(), 0);

		if (commitParent.isEmpty()) {
			return Optional.empty();
		}
		// The index is read again so that only a commit the index actually resolves is used as a
		// parent.
		return Optional.ofNullable(commitDescriptorIndex.getCommit(commitParent.get()))
				.map(ParentedCommitDescriptor::getCommit);
	}
}
