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

/**
 * Helper to find predecessor commits for a given successor commit. The
 * definition of "predecessor commit" for a given successor commit is that such
 * a commit must have existed before (i.e. must have a lower timestamp) and
 * being on the same branch - either directly on the branch of the successor or
 * via merges. The successor commit itself is not a valid predecessor.
 *
 * This class uses caches for the commit descriptors, their parents, the commit
 * ranges that have to be checked for merge candidates and potential
 * predecessors to speed up consecutive queries.
 */
class PredecessorCommitFinder {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The index used to retrieve parented commit descriptors for commits.
	 */
	private final @Nullable CommitDescriptorIndex commitDescriptorIndex;

	/**
	 * The jobQueue to consider for predecessors during queue optimization.
	 */
	private final JobQueue jobQueue;

	/**
	 * The already assigned jobs, which have not yet been completed.
	 */
	private final AssignedJobs assignedJobs;

	/**
	 * Cache to prevent calls to the index for parented commit descriptors.
	 */
	private final Map<CommitDescriptor, ParentedCommitDescriptor> parentedCommitCache = new HashMap<>();

	/**
	 * The cache of already computed potential predecessor commits.
	 */
	private final Map<CommitDescriptor, List<@Nullable CommitDescriptor>> potentialPredecessorCommitCache = new HashMap<>();

	/**
	 * Cache used to prevent calls to
	 * {@link CommitDescriptorIndex#getAllCommitsOnBranchBetweenInclusive(CommitDescriptor, CommitDescriptor)}.
	 */
	private final Map<Pair<CommitDescriptor, CommitDescriptor>, List<CommitDescriptor>> commitsBetweenCache = new HashMap<>();

	/**
	 * Creates a new predecessor commit finder that uses the given index for its
	 * queries.
	 */
	public PredecessorCommitFinder(JobQueue jobQueue, AssignedJobs assignedJobs,
								   @Nullable CommitDescriptorIndex commitDescriptorIndex) {
		this.commitDescriptorIndex = commitDescriptorIndex;
		this.jobQueue = jobQueue;
		this.assignedJobs = assignedJobs;
	}

	/**
	 * Returns commits from the current {@link #jobQueue} and {@link #assignedJobs} that are potential predecessors.
	 * The predecessors are not checked for their validity to be run.
	 */
	@TestOnly
	public List<@Nullable CommitDescriptor> getPotentialPredecessorCommits(@Nullable ParentedCommitDescriptor schedulingCommit) throws StorageException {
		return getPotentialPredecessorCommits(ISchedulingCommit.of(schedulingCommit));
	}

	@TestOnly
	public List<@Nullable CommitDescriptor> getPotentialPredecessorCommits(@Nullable CommitDescriptor schedulingCommit) throws StorageException {
		return getPotentialPredecessorCommits(ISchedulingCommit.of(schedulingCommit));
	}

	/**
	 * Returns commits from the current {@link #jobQueue} and {@link #assignedJobs} that are potential predecessors.
	 * The predecessors are not checked for their validity to be run.
	 */
	public List<@Nullable CommitDescriptor> getPotentialPredecessorCommits(@Nullable ISchedulingCommit schedulingCommit) throws StorageException {
		LOGGER.traceEntry("getPotentialPredecessorCommits for {}", schedulingCommit);
		// The cache is keyed by the successor commit alone, so a cached list is returned even if
		// the queue or assigned jobs have changed since it was computed.
		List<CommitDescriptor> potentialPredecessorCommits = potentialPredecessorCommitCache
				.get(ISchedulingCommit.getCommit(schedulingCommit));
		if (potentialPredecessorCommits != null) {
			return LOGGER.traceExit("getPotentialPredecessorCommits with cached value {}", potentialPredecessorCommits);
		}


		// A null entry in the queue or assigned jobs stands for a job without a commit and stays a
		// candidate here; it is only dropped from the per-branch map below.
		Set<@Nullable CommitDescriptor> allCommits = CollectionUtils.unionSet(jobQueue.getOrderedCommits(), assignedJobs.getOrderedCommits());
		SetMap<String, CommitDescriptor> allCommitsByBranchname = allCommits.stream().filter(Objects::nonNull)
				.collect(SetMapCollector.groupingBy(CommitDescriptor::getBranchName));
		LOGGER.trace("Checking {} commits for potential predecessors: {}", allCommits.size(), allCommits);
		potentialPredecessorCommits = CollectionUtils.filterWithException(allCommits,
				candidate -> isPotentialPredecessor(candidate, schedulingCommit, allCommitsByBranchname));

		// A null successor is also cached, under a null key, which HashMap permits.
		potentialPredecessorCommitCache.put(ISchedulingCommit.getCommit(schedulingCommit), potentialPredecessorCommits);

		return LOGGER.traceExit("getPotentialPredecessorCommits with computed value {}", potentialPredecessorCommits);
	}

	/**
	 * Determines whether the given predecessor is a valid predecessor of the given successor. The predecessor is not
	 * checked for its validity to be run.
	 */
	private boolean isPotentialPredecessor(
			@Nullable CommitDescriptor predecessorCandidate,
			@Nullable ISchedulingCommit successorCandidate,
			@NonNull SetMap<String, CommitDescriptor> allCommitsByBranchName
	) throws StorageException {
		LOGGER.traceEntry("isPotentialPredecessor predecessorCandidate={} successorCandidate={}", predecessorCandidate, successorCandidate);
		if (predecessorCandidate == null) {
			// Two nulls never form a predecessor pair, so a commit-less job is never its own
			// predecessor.
			if (successorCandidate == null) {
				return LOGGER.traceExit("isPotentialPredecessor: {} (predecessor and successor are null)", false);
			}

			// If the successor commit is not null but the predecessor is, then it is a valid predecessor if and only if
			// the successor commit is not a pre-commit.
			if (PreCommitUtils.isPreCommitBranch(ISchedulingCommit.getCommit(successorCandidate))) {
				return LOGGER.traceExit("isPotentialPredecessor: {} (predecessor is null, successor is pre-commit)", false);
			}

			return LOGGER.traceExit("isPotentialPredecessor: {} (predecessor is null, successor is not null, is no precommit-commit)", true);
		}
		if (successorCandidate == null) {
			return LOGGER.traceExit("isPotentialPredecessor: {} (successor is null)", false);
		}

		// This check runs before the pre-commit short-circuit, so work item integration commits on
		// different branches are always unrelated, even when both are pre-commits.
		if (areIndependentWiaCommits(predecessorCandidate, successorCandidate.commit())) {
			return LOGGER.traceExit("isPotentialPredecessor: {} (independent WIA commits)", false);
		}

		// if at least ONE of the predecessor candidate and successor candidate is a pre-commit candidate, we
		// may be able to short-circuit.
		Optional<Boolean> isPotentialPreCommitPredecessor = checkForPotentialPreCommitPredecessor(predecessorCandidate, successorCandidate.commit());
		// An empty Optional means the pre-commit metadata alone cannot decide, so the history walk
		// below is needed.
		if (isPotentialPreCommitPredecessor.isPresent()) {
			return LOGGER.traceExit("isPotentialPredecessor: {} (pre-commit short-circuit)", isPotentialPreCommitPredecessor.get());
		}

		// no short-circuits possible -> need to compute whether successor is valid. This may very well be expensive, depending
		// on the length of the path until the next commit on the same branch from the successorCandidate.
		if (PreCommitUtils.isPreCommitBranch(successorCandidate.commit())) {
			CommitDescriptor firstCommitOnBranch = getFirstCommitOnSameBranch(successorCandidate);
			LOGGER.trace("Jumped from {} to first pre-commit commit {}", successorCandidate, firstCommitOnBranch);
			successorCandidate = ISchedulingCommit.plain(firstCommitOnBranch);
		}

		return isPotentialPredecessorWithoutShortCircuit(predecessorCandidate, successorCandidate, allCommitsByBranchName);
	}

	/**
	 * Returns whether the predecessor is a potential predecessor for the successor without using any short-circuits.
	 * @return true if the predecessor is a potential predecessor, false otherwise.
	 */
	private boolean isPotentialPredecessorWithoutShortCircuit(@NonNull CommitDescriptor predecessorCandidate, @NonNull ISchedulingCommit successorCandidate, @NonNull SetMap<String, CommitDescriptor> allCommitsByBranchName) throws StorageException {
		// go back in time on the history of the successor commit
		Deque<ISchedulingCommit> successorCandidates = new LinkedList<>();
		Set<CommitDescriptor> seenSuccessorCommits = new HashSet<>();
		successorCandidates.add(successorCandidate);
		seenSuccessorCommits.add(successorCandidate.commit());
		while (!successorCandidates.isEmpty()) {
			successorCandidate = successorCandidates.poll();
			// Timestamps are compared before branches, so a candidate with the same timestamp as
			// the successor on the same branch is rejected; this is what keeps the successor out
			// of its own predecessors.
			if (successorCandidate.commit().getTimestamp() <= predecessorCandidate.getTimestamp()) {
				// we are before the predecessor, no need to continue checking earlier commits
				continue;
			}
			// if we are on the same branch, we can check timestamps to determine predecessor/successor relationship
			if (predecessorCandidate.isOnSameBranchAs(successorCandidate.commit())) {
				return LOGGER.traceExit("isPotentialPredecessor: {} (same branch with lower timestamp)", true);
			}

			List<CommitDescriptor> parents = determineParents(successorCandidate);
			LOGGER.trace("Got {} parent commits: {}", parents.size(), parents);
			for (CommitDescriptor successorParent : parents) {
				if (successorParent.equals(predecessorCandidate)) {
					return LOGGER.traceExit("isPotentialPredecessor: {} (parent commit is predecessor candidate)", true);
				}
				// The seen set stops the walk from revisiting commits reached both through a
				// parent and through a merge candidate, so diamond-shaped histories are expanded
				// only once.
				if (seenSuccessorCommits.add(successorParent)) {
					successorCandidates.add(ISchedulingCommit.plain(successorParent));
				}

				// Merge candidates cover commits on the parent's branch that the index does not
				// link as parents, such as queued commits close after the parent.
				Set<CommitDescriptor> mergeCandidates = getMergeCandidates(successorCandidate.commit(),
						successorParent, allCommitsByBranchName);
				LOGGER.trace("Got {} merge candidates for parent {}: {}", mergeCandidates.size(), successorParent, mergeCandidates);
				for (CommitDescriptor mergeCandidate : mergeCandidates) {
					if (mergeCandidate.equals(predecessorCandidate)) {
						return LOGGER.traceExit("isPotentialPredecessor: {} (merge candidate is predecessor candidate)", true);
					}
					if (seenSuccessorCommits.add(mergeCandidate)) {
						successorCandidates.add(ISchedulingCommit.plain(mergeCandidate));
					}
				}
			}
		}
		LOGGER.trace("Checked {} successor candidates", seenSuccessorCommits.size());

		return LOGGER.traceExit("isPotentialPredecessor: {}", false);
	}

	/**
	 * Returns, if possible, if the predecessorCandidate is a potential predecessor of the successorCandidate by only inspecting pre-commit metadata.
	 * These enforce that a pre-commit is successor of a pre-commit on the same branch.
	 * If it is not immediately able to tell, it returns {@link Optional#empty()}
	 */
	@VisibleForTesting
	static Optional<Boolean> checkForPotentialPreCommitPredecessor(CommitDescriptor predecessorCandidate, CommitDescriptor successorCandidate) {
		// Rules: pre-commit after pre-commit needs the same branch and a strictly lower timestamp;
		// a pre-commit never precedes a normal commit; a normal commit before a pre-commit is left
		// to the history walk.
		if (PreCommitUtils.isPreCommitBranch(successorCandidate)) {
			if (PreCommitUtils.isPreCommitBranch(predecessorCandidate)) {
				boolean isPredecessor = successorCandidate.isOnSameBranchAs(predecessorCandidate) &&
						predecessorCandidate.getTimestamp() < successorCandidate.getTimestamp();
				return Optional.of(isPredecessor);
			}
			return Optional.empty();
		} else if (PreCommitUtils.isPreCommitBranch(predecessorCandidate)) {
			return Optional.of(false);
		}
		return Optional.empty();
	}

	/**
	 * Returns the first commit on the same branch as the given commit, going back over simple commits in the history if necessary.
	 */
	private CommitDescriptor getFirstCommitOnSameBranch(ISchedulingCommit schedulingCommit) throws StorageException {
		ParentedCommitDescriptor result = getParentedCommit(schedulingCommit);
		// This loop only ends if a non-simple commit is reached; getParentedCommit supplies at
		// most the branch parent when the index has no parents.
		while (result.isSimpleCommit()) {
			result = getParentedCommit(ISchedulingCommit.plain(result.getFirstParentCommit()));
		}
		return result.getCommit();
	}

	/**
	 * Determines whether the two given commits are independent with respect to work item integration.
	 * 
	 * @return true, if exactly one of them is a work item integration commit, or if both are work item integration
	 * 		commits on distinct branches. false either when no commit is a work item integration commit, or when both
	 * 		are on the same branch.
	 */
	private static boolean areIndependentWiaCommits(CommitDescriptor commit1, CommitDescriptor commit2) {
		boolean predecessorIsWiaCommit = WiaUtils.isWorkItemConnectorCommit(commit1);
		boolean successorIsWiaCommit = WiaUtils.isWorkItemConnectorCommit(commit2);
		// Exactly one side being a work item integration commit makes them independent.
		if (predecessorIsWiaCommit != successorIsWiaCommit) {
			return true;
		}

		if (predecessorIsWiaCommit) {
			return !commit1.getBranchName().equals(commit2.getBranchName());
		}

		return false;
	}

	/**
	 * Returns the commits on the branch of the given parent commit whose timestamps lie shortly after the parent and
	 * before the successor commit. These commits are possible merge candidates from the same branch.
	 * <p>
	 * This method uses the index to get all commits between the given timestamp
	 * range (provided by
	 * {@link CommitDescriptorIndex#getAllCommitsOnBranchBetweenInclusive(CommitDescriptor, CommitDescriptor)})
	 * as well as all commits from the given map which have the same branch and are within the correct timestamp range.
	 */
	private Set<CommitDescriptor> getMergeCandidates(
			CommitDescriptor successorCandidate,
			CommitDescriptor successorParent,
			SetMap<String, CommitDescriptor> allCommitsByBranchName
	) throws StorageException {

		// The minimum time stamp can be larger as we already know that, if there
		// is a commit with the same time stamp on the branch, it is not the one
		// we are looking for. However, we leave a margin as the two parent
		// commits could be pretty close on the same branch.
		long minTimestamp = successorParent.getTimestamp() + 10;

		// We could be on different branches but with "near" timestamps so we use
		// min.
		long maxTimestamp = Math.min(successorCandidate.getTimestamp() - 1, successorParent.getTimestamp() + 500);

		// For example, a successor only 10 ms after the parent gives a minimum of parent+10 and a
		// maximum of parent+9, an empty window.
		if (minTimestamp > maxTimestamp) {
			return Collections.emptySet();
		}

		Set<CommitDescriptor> mergeCandidates = new HashSet<>();
		String successorBranchName = successorParent.getBranchName();
		CommitDescriptor startCommit = new CommitDescriptor(successorBranchName, minTimestamp);
		CommitDescriptor endCommit = new CommitDescriptor(successorBranchName, maxTimestamp);

		if (commitDescriptorIndex != null) {
			Pair<CommitDescriptor, CommitDescriptor> startEndPair = Pair.createPair(startCommit, endCommit);
			// The cache key holds the branch and both bounds, so a repeated window on the same
			// branch reuses the index result.
			if (commitsBetweenCache.containsKey(startEndPair)) {
				mergeCandidates.addAll(commitsBetweenCache.get(startEndPair));
			} else {
				List<CommitDescriptor> allCommitsOnBranchBetweenInclusive = commitDescriptorIndex.getAllCommitsOnBranchBetweenInclusive(startCommit, endCommit);
				commitsBetweenCache.put(startEndPair, allCommitsOnBranchBetweenInclusive);
				mergeCandidates.addAll(allCommitsOnBranchBetweenInclusive);
			}
		}

		// Queued and assigned commits are added as well, because they may not be in the index yet.
		Set<CommitDescriptor> commitsOnSuccessorBranch = allCommitsByBranchName.getCollectionOrEmpty(successorBranchName);
		mergeCandidates.addAll(CollectionUtils.filter(commitsOnSuccessorBranch, commit -> minTimestamp <= commit.getTimestamp() && commit.getTimestamp() <= maxTimestamp));

		return mergeCandidates;
	}

	/**
	 * Get the parent commits from the given commit. This method checks the local cache before calling the index.
	 */
	private List<CommitDescriptor> determineParents(ISchedulingCommit commit) throws StorageException {
		return getParentedCommit(commit).getParentCommits();
	}

	/**
	 * Return the {@link ParentedCommitDescriptor} for the given commit. This method checks the local cache before
	 * calling the index.
	 */
	public ParentedCommitDescriptor getParentedCommit(ISchedulingCommit commit) throws StorageException {
		CommitDescriptor key = ISchedulingCommit.getCommit(commit);
		ParentedCommitDescriptor parentedCommit = null;
		// containsKey is used instead of a null check because a commit missing from the index is
		// cached as null and must not be looked up again.
		if (parentedCommitCache.containsKey(key)) {
			parentedCommit = parentedCommitCache.get(key);
		} else if (commitDescriptorIndex != null) {
			parentedCommit = commitDescriptorIndex.getCommit(key);
			parentedCommitCache.put(key, parentedCommit);
		}


		// A known commit without parents, whether a root or one not in the index, is rebuilt from
		// the scheduling commit and the branch parent, and the result replaces the cache entry.
		if (parentedCommit != null && !parentedCommit.getParentCommits().isEmpty()) {
			// the parents are already known, there is no need to check for further parents
			return parentedCommit;
		}

		parentedCommit = getParentsForNonIndexedCommit(commit);
		parentedCommitCache.put(key, parentedCommit);
		return parentedCommit;
	}

	/**
	 * @return A parented commit descriptor for the given commit. Its parents are those of the given commit (if known)
	 * with the parent on the same branch, if any, first. The parents never contain null values.
	 */
	private ParentedCommitDescriptor getParentsForNonIndexedCommit(@NonNull ISchedulingCommit commit) throws StorageException {
		SequencedSet<CommitDescriptor> parents = new LinkedHashSet<>();

		if (commit instanceof ISchedulingCommit.ParentedCommit(ParentedCommitDescriptor parentedCommit)) {
			parents.addAll(parentedCommit.getParentCommits());
		}

		// addFirst places the branch parent at the front; if it was already among the given
		// parents, it is moved there, because the set is a LinkedHashSet.
		getBranchParent(commit.commit()).ifPresent(parents::addFirst);

		return new ParentedCommitDescriptor(commit.commit(), List.copyOf(parents));
	}

	/**
	 * Find the parent of the given commit on the same branch. It is used for both pre-commit and regular commits.
	 */
	private Optional<CommitDescriptor> getBranchParent(CommitDescriptor commit) throws StorageException {
		if (commitDescriptorIndex == null) {
			return Optional.empty();
		}
		// The decremented timestamp excludes the commit itself, so only a strictly earlier commit
		// on the branch is found.
		Optional<CommitDescriptor> commitParent = commitDescriptorIndex.getFirstActualCommitBeforeOrAt(commit.cloneWithDecrementedTimestamp(), 0);
		if (commitParent.isEmpty()) {
			return Optional.empty();
		}

		return Optional.ofNullable(commitDescriptorIndex.getCommit(commitParent.get())).map(ParentedCommitDescriptor::getCommit);
	}

}
