package com.melnevo.index.repository;

import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.index.repository.committree.BranchRenamingCommitTreeFacade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * This class is used to decide whether a potential merge commit is indeed a merge commit or not and to decide whether a
 * revision belongs to a merge commit at all. E.g., revisions from merges due to re-applying changes should be excluded.
 * <p>
 * This is necessary to compute the findings excluding revisions from imported merges. Computing the findings excluding
 * merges due to importing branches is necessary for excluding only added/modified findings. Or said differently: From
 * the changes, the revisions from imported merges must be excluded prior to starting the diffing.
 * <p>
 * This filter is based on the commit tree.
 */
public abstract class MergedRevisionsFilter {

	private final BranchRenamingCommitTreeFacade branchRenamingCommitTreeFacade;

	/**
	 * @param branchRenamingCommitTreeFacade The commit tree facade used to look up the commit tree node of a commit.
	 */
	protected MergedRevisionsFilter(@Nullable BranchRenamingCommitTreeFacade branchRenamingCommitTreeFacade) {
		this.branchRenamingCommitTreeFacade = branchRenamingCommitTreeFacade;
	}

	/** The branch of the first processed revision that is not part of a merge. */
	private String initialBranch = null;

	/**
	 * All merges seen while processing the revisions so far whose merged revisions have not all been seen yet.
	 * <p>
	 * A merge is removed from #merges once it has no more merged revisions left.
	 */
	private final Set<MergeInfo> merges = new HashSet<>();

	/**
	 * Maps fork timestamps to the name of the branch forked from, starting with the timestamp of the first revision on
	 * the initial branch.
	 */
	private final Map<Long, String> transitiveForksToInitial = new HashMap<>();

	/**
	 * @return true if the given revision is part of a seen merge or on (a transitive fork of) the initial branch, or if
	 *         it has no commit tree node.
	 */
	public boolean isContainedInMergeOrOnInitialBranch(ParentedCommitDescriptor commit) throws RepositoryException {
		ICommitTreeNode commitTreeNode = getCommitTreeNodeForCommitDescriptor(commit);
		if (commitTreeNode == null) {
			// branchRenamingCommitTreeFacade may not contain this branch at all.
			return true;
		}

		boolean isPartOfMerge = isPartOfMerge(commitTreeNode, merges);
		boolean isOnInitialBranch = false;
		String branchName = commit.getBranchName();

		if (!isPartOfMerge) {
			if (initialBranch == null) {
				initialBranch = branchName;
				long forkTimestamp = commit.getTimestamp();
				// The first commit that is not part of a merge anchors the fork map on the initial
				// branch at its own timestamp.
				transitiveForksToInitial.put(forkTimestamp, initialBranch);
				isOnInitialBranch = true;
			} else {
				isOnInitialBranch = onTransitiveForkOfInitial(commit);
			}
		}

		if (!isOnInitialBranch && !isPartOfMerge) {
			// if revision is neither on initial branch nor part of merge
			return false;
		}

		UnmodifiableList<CommitDescriptor> parentCommits = commit.getParentCommits();
		if (parentCommits.size() >= 2) {
			// if revision is a merge
			merges.add(MergeInfo.getMergeInfo(commit, commitTreeNode, this));
		} else if (isOnInitialBranch && parentCommits.size() == 1
				&& !parentCommits.getFirst().getBranchName().equals(branchName)) {
			// If we have seen the first commit on branch B which is on transitive fork of the initial branch, then all
			// subsequent commits are also on a transitive fork of the initial branch. This means we only have to store
			// these as we need them for lookup in #onTransitiveForkOfInitial.
			String forkSourceBranch = parentCommits.getFirst().getBranchName();
			transitiveForksToInitial.put(parentCommits.getFirst().getTimestamp(), forkSourceBranch);
		}

		return true;
	}

	/**
	 * Returns true if the given CommitDescriptor is on a transitive fork of the initial branch. Note that it is checked
	 * directly if the source branch of the transitive respectively direct fork from the initial branch is named the
	 * same. In an edge case, the result may be incostintent if the branch has been renamed while it has already existed.
	 * In this case there could be two forks from the initial branch in {@link #transitiveForksToInitial} despite the
	 * fact that in fact all forks stem from a single fork.
	 *
	 * @param commitDescriptor The commit to check against the recorded forks.
	 * @return true if the branch recorded for the oldest fork at or after the commit's timestamp is the commit's branch.
	 */
	private boolean onTransitiveForkOfInitial(ParentedCommitDescriptor commitDescriptor) {
		Map<Long, String> transitiveForkList = transitiveForksToInitial;
		if (transitiveForkList.isEmpty()) {
			return false;
		}

		// Timestamps are walked from newest to oldest. The loop keeps the oldest fork at or after
		// the commit's timestamp; if even the newest fork is older than the commit, the result is
		// false.
		List<Long> forkTimestamps = new ArrayList<>(transitiveForkList.keySet().stream().sorted().toList());
		Collections.reverse(forkTimestamps);
		long timestampOfCurrentFork = -1;

		for (long timestampOfFork : forkTimestamps) {
			if (timestampOfFork >= commitDescriptor.getTimestamp()) {
				timestampOfCurrentFork = timestampOfFork;
			} else {
				// This happens when the first fork seen, the newest one, is already older than the
				// commit.
				if (timestampOfCurrentFork == -1) {
					return false;
				}
				break;
			}
		}

		String sourceOfForkBranch = transitiveForkList.get(timestampOfCurrentFork);
		return sourceOfForkBranch.equals(commitDescriptor.getBranchName());
	}

	private boolean isPartOfMerge(ICommitTreeNode commitTreeNode, Set<MergeInfo> potentialMerges) {
		if (potentialMerges.isEmpty()) {
			return false;
		}
		String revision = getRevisionFromCommitTreeRevision(commitTreeNode.getRevision());
		// The first merge whose remaining revisions contain this revision claims it. A revision
		// listed under several merges is consumed from only one of them.
		Optional<MergeInfo> merge =
				potentialMerges.stream().filter(mergeInfo -> mergeInfo.mergedRevisions.contains(revision)).findFirst();

		if (merge.isPresent()) {
			sawRevisionOfMerge(revision, merge.get(), potentialMerges);
			return true;
		} else {
			return false;
		}
	}

	private static void sawRevisionOfMerge(String revision, MergeInfo merge, Set<MergeInfo> potentialMerges) {
		merge.mergedRevisions.remove(revision);
		if (merge.mergedRevisions.isEmpty()) {
			// if there are no merged revisions left, merge can be cleared out; the merge's hash code changed with its
			// revisions, so it is removed by identity
			potentialMerges.removeIf(potentialMerge -> potentialMerge == merge);
		}
	}

	private record MergeInfo(String sourceBranchName, String targetBranchName, Set<String> mergedRevisions) {
		private static MergeInfo getMergeInfo(CommitDescriptor commitDescriptor, ICommitTreeNode commitTreeNode,
				MergedRevisionsFilter mergedRevisionsFilter) throws RepositoryException {
			UnmodifiableList<CommitDescriptor> parents = ((ParentedCommitDescriptor) commitDescriptor).getParentCommits();
			// The second parent supplies the source branch and the first parent supplies the
			// target branch, which matches the usual parent order of a merge.
			return new MergeInfo(parents.get(1).getBranchName(), parents.get(0).getBranchName(),
					mergedRevisionsFilter.getMergedRevisionsForMergeCommit(commitTreeNode));
		}
	}

	private ICommitTreeNode getCommitTreeNodeForCommitDescriptor(CommitDescriptor commitDescriptor) {
		// The branch name is un-renamed before the lookup, so commits on renamed branches still
		// find their node in the commit tree.
		return branchRenamingCommitTreeFacade.getNodeByBranchAndAdjustedTimestamp(
				branchRenamingCommitTreeFacade.unrenameBranch(commitDescriptor.getBranchName()),
				commitDescriptor.getTimestamp());
	}

	/**
	 * Extract the revision identifier from the given commitTreeRevision. Used to later check its membership in
	 * {@link #merges}.
	 */
	protected abstract String getRevisionFromCommitTreeRevision(CommitTreeRevision commitTreeRevision);

	/**
	 * Used by this filter to get the merged revisions of the given merge commit.
	 */
	protected abstract Set<String> getMergedRevisionsForMergeCommit(ICommitTreeNode commitTreeNode) throws RepositoryException;

}
