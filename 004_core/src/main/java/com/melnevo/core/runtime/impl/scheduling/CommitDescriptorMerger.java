package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.analysis.trigger.RollbackRequestedCommitDescriptor;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.runtime.impl.CommitChildrenIndex;
import com.melnevo.core.utils.CommitDescriptorUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Rewrites incoming commit descriptors to include pre-recorded commits and links the resulting entry in the index
 * correctly.
 */
public class CommitDescriptorMerger {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * In case we rewrite after-commits and have more than one parent, we never merge a after-commit to a commit with a
	 * difference less than the min-offset
	 */
	/* package */static final int PARENT_COMMIT_MERGE_MIN_OFFSET = 10;

	/** maximum offset for merging into a parent - only relevant for after commits */
	public static final int PARENT_COMMIT_MERGE_MAX_OFFSET = 500;

	private final CommitDescriptorIndex commitDescriptorIndex;
	private final CommitChildrenIndex commitChildrenIndex;
	private final SchedulingHelper schedulingHelper;

	/** Initializes the class with the indexes and the scheduling helper supplying backend functions. */
	public CommitDescriptorMerger(CommitDescriptorIndex commitDescriptorIndex,
								  CommitChildrenIndex commitChildrenIndex, SchedulingHelper schedulingHelper) {
		this.commitDescriptorIndex = commitDescriptorIndex;
		this.commitChildrenIndex = commitChildrenIndex;
		this.schedulingHelper = schedulingHelper;
	}

	/**
	 * Stores a single parented commit v in the index and rewrites it into the index such that it preserves the
	 * following invariants
	 *
	 * <ul>
	 * <li>If v has more than one parent, then v contains exactly one parent p, such that the branch of p is v's branch
	 * (v's first parent).
	 * <li>A child c of a commit v is rewritten to have a parent with the same branch as v
	 * </ul>
	 *
	 * @param commitsNeedParentAdjustmentForPreviouslyForkedCommits If an adjustment of the commit descriptor tree did
	 *                                                              not happen just because we don't have the data from
	 *                                                              the previous branch that the commit is originally
	 *                                                              forked from (e.g. not forked from another branch but
	 *                                                              a dead remote-tracking branch or merged from another
	 *                                                              repository). If the data comes later, we check if
	 *                                                              this fact is the reason why the adjustment didn't
	 *                                                              occur and rollback in that case.
	 */
	public void storeCommit(ParentedCommitDescriptor commit,
							boolean commitsNeedParentAdjustmentForPreviouslyForkedCommits) throws StorageException {
		List<ParentedCommitDescriptor> existingCommits = commitDescriptorIndex
				.getCommitsForBranch(commit.getBranchName());
		int index = Collections.binarySearch(existingCommits, commit);

		// An equal descriptor is already stored, so only its parent list is merged; nothing is
		// re-inserted or relinked.
		if (index >= 0) {
			// we have an upload in this commit range (e.G. we got CI info for just
			// one part of the merge but have more) -> check if we have to merge parents
			handlePotentialCommitMerge(commit, existingCommits.get(index));
			return;
		}
		// A miss returns -(insertion point + 1); e.g. -3 means the commit belongs at position 2,
		// after two existing commits.
		index = -index - 1; // Java binary search: search result is -(index + 1)

		// Note: Every commit v has exactly one first-parent commit. This is not necessarily the case for a child
		// c of v, however, as it may not be entered into the database yet

		if (index == 0) {
			// no preceding commit => No adjustment regarding the parent is necessary for v
			commit = adjustParents(commit, commitDescriptorIndex, false);
		} else {
			// we have preceding commits. The one with max timestamp is p. We have to set v's parent (if it has more
			// than one) to p if it is not transitively reachable from any of his parents p'
			// p could have p' = v as a valid parent at this point. We erase all instances of that
			// in adjustParent
			commit = adjustParent(commit, existingCommits.get(index - 1), commitDescriptorIndex);

			// keep the first parent and only adjust the remaining parents
			commit = adjustParents(commit, commitDescriptorIndex, true);
		}
		commitDescriptorIndex.insertCommit(commit);

		// A commit after the insertion point was stored with an older predecessor as parent, so it
		// is relinked to point at the new commit.
		if (index < existingCommits.size()) {
			// the succeeding commit needs v as its new parent
			ParentedCommitDescriptor adjustedCommit = adjustParent(existingCommits.get(index), commit,
					commitDescriptorIndex);
			commitDescriptorIndex.insertCommit(adjustedCommit);
			commitChildrenIndex.insertAsChildForParents(adjustedCommit);
		} else {
			// The new commit is the latest on its branch, so only it needs registering as a child
			// of its parents.
			commitChildrenIndex.insertAsChildForParents(commit);
		}

		// Both rollback checks run after insertion so that the index lookups they perform already
		// see the new commit and relinked successor.
		checkForMergeRollback(commit, commitDescriptorIndex);
		if (commitsNeedParentAdjustmentForPreviouslyForkedCommits) {
			checkForExternalUploadAdjustmentRollback(commit,
					commitDescriptorIndex);
		}
	}

	/**
	 * Checks if a merge of an external upload with the code commit might need to be rolled back if the commit of the
	 * external upload is too short for the adjustments to be applied to the commit tree. External uploads are usually
	 * attached directly to a code commit on the branch but might have another parent commit. In this case the commit
	 * tree would need to be rebased as these external upload branches contain all application areas in a state with no
	 * changes so that tests on this branch cover all areas.
	 */
	private void checkForExternalUploadAdjustmentRollback(ParentedCommitDescriptor commit,
														  CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		Optional<ParentedCommitDescriptor> possibleCodeCommit = CommitDescriptorUtils
				.guessCorrespondingCodeCommit(commit, commitDescriptorIndex);
		if (possibleCodeCommit.isEmpty()) {
			return;
		}
		long maxAfterMergeOffset = PARENT_COMMIT_MERGE_MAX_OFFSET;
		// E.g. with a code commit at 1000 and the upload at 1600, 1000 < 1600 - 500, so the upload
		// lies outside the merge window and nothing is rolled back.
		if (possibleCodeCommit.get().getTimestamp() < commit.getTimestamp() - maxAfterMergeOffset) {
			// if the external upload happened too long after the code commit, no adjustment was done during storing the
			// other commits
			return;
		}

		List<ParentedCommitDescriptor> parentsThatMightNeedAdjustment = new ArrayList<>();
		// Walks back from the upload's parents along its own branch while commits stay newer than
		// the code commit; these are the ones an earlier adjustment may have missed.
		Deque<CommitDescriptor> parentsToCheck = new LinkedList<>(commit.getParentCommits());
		while (!parentsToCheck.isEmpty()) {
			CommitDescriptor currentCommit = parentsToCheck.pop();
			if (possibleCodeCommit.get().getTimestamp() < currentCommit.getTimestamp()
					&& currentCommit.getBranchName().equals(commit.getBranchName())) {
				// Assumes each parent on the same branch is present in the index, since its own
				// parents are read from the result.
				ParentedCommitDescriptor parentedCurrentCommit = commitDescriptorIndex.getCommit(currentCommit);
				parentsThatMightNeedAdjustment.add(parentedCurrentCommit);
				parentsToCheck.addAll(parentedCurrentCommit.getParentCommits());
			}
		}

		List<CommitDescriptor> rollbackRequiredCommits = new ArrayList<>();
		for (ParentedCommitDescriptor parentedCommitDescriptor : parentsThatMightNeedAdjustment) {
			boolean hasAdjustableChildrenFromOtherBranches = commitChildrenIndex
					.getChildCommits(parentedCommitDescriptor).stream()
					.anyMatch(child -> !child.getBranchName().equals(parentedCommitDescriptor.getBranchName()));
			if (hasAdjustableChildrenFromOtherBranches) {
				rollbackRequiredCommits.add(parentedCommitDescriptor);
			}
		}

		if (!rollbackRequiredCommits.isEmpty()) {
			String rollbackReason = "Detected external upload that needs to be re-integrated into the commit tree structure "
					+ commit;
			// Rolling back to one millisecond before each affected commit makes the commit itself
			// be reprocessed.
			RollbackRequestedCommitDescriptor schedulingCommit = new RollbackRequestedCommitDescriptor(
					CollectionUtils.map(rollbackRequiredCommits,
							descriptor -> new CommitDescriptor(
									descriptor.getBranchName(), descriptor.getTimestamp() - 1
							)),
					rollbackReason);
			schedulingHelper.scheduleRollback(schedulingCommit, rollbackReason,
					schedulingCommit.getRollbackId());
		}
	}

	/**
	 * The current commit is a potential parent for a commit that is already stored. Merge its parent entries with the
	 * parent entries of the existing commit if at least one of them is unknown yet.
	 */
	private void handlePotentialCommitMerge(ParentedCommitDescriptor commit,
											ParentedCommitDescriptor existingCommit) throws StorageException {
		List<CommitDescriptor> existingCommitParents = existingCommit.getParentCommits();
		List<CommitDescriptor> commitParents = mergeParents(existingCommitParents, commit.getParentCommits());

		// Rewrites the index only when the merge changed the parents, which avoids needless
		// child-index updates.
		if (!commitParents.equals(existingCommitParents)) {
			ParentedCommitDescriptor parentedCommitDescriptor = new ParentedCommitDescriptor(commit, commitParents);
			commitDescriptorIndex.insertCommit(parentedCommitDescriptor);
			commitChildrenIndex.insertAsChildForParents(parentedCommitDescriptor);
		}
	}

	/**
	 * Merges the given parent commits into the existing parents. A parent on the same branch as an existing parent
	 * replaces it if it is the later one; parents on other branches are appended.
	 */
	static List<CommitDescriptor> mergeParents(List<CommitDescriptor> existingCommitParents,
											   List<CommitDescriptor> parentCommits) {
		List<CommitDescriptor> mergedCommits = new ArrayList<>(existingCommitParents);
		for (CommitDescriptor parentCommit : parentCommits) {
			boolean wasMergedWithExisting = false;
			// Only the original parents are scanned, so two new parents on the same new branch are
			// both appended.
			for (int i = 0; i < existingCommitParents.size(); i++) {
				CommitDescriptor existingCommitParent = existingCommitParents.get(i);
				if (existingCommitParent.getBranchName().equals(parentCommit.getBranchName())) {
					// Keeps the later of the two parents on the same branch, so a known parent is
					// never replaced by an older one.
					mergedCommits.set(i, CommitDescriptor.max(existingCommitParent, parentCommit));
					wasMergedWithExisting = true;
					break;
				}
			}
			if (!wasMergedWithExisting) {
				mergedCommits.add(parentCommit);
			}
		}
		return mergedCommits;
	}

	/**
	 * Determines a new set of parents for the given commit. Parents that are not kept unchanged are replaced by the
	 * result of {@link #determineAdjustedParent(ParentedCommitDescriptor, CommitDescriptor, CommitDescriptorIndex)}.
	 *
	 * @param onlyMergeParents If set to true, the first parent is kept unchanged and only the other parents are
	 *                         adjusted. Otherwise, all parents are adjusted.
	 */
	private static ParentedCommitDescriptor adjustParents(ParentedCommitDescriptor commit,
														  CommitDescriptorIndex commitDescriptorIndex, boolean onlyMergeParents)
			throws StorageException, AssertionError {

		int parentsToKeep = 0;
		if (onlyMergeParents) {
			parentsToKeep = 1;
		}

		List<CommitDescriptor> parentCommits = commit.getParentCommits();

		// A commit with a single parent, or none, is returned unchanged when the first parent is
		// kept.
		if (parentCommits.size() <= parentsToKeep) {
			// no more than 'parentsToKeep' parent commits -> nothing to do
			return commit;
		}

		// keep the first 'parentsToKeep' parents and adjust the others
		List<CommitDescriptor> newParents = new ArrayList<>();
		for (int i = 0; i < parentsToKeep; i++) {
			newParents.add(parentCommits.get(i));
		}
		for (int i = parentsToKeep; i < parentCommits.size(); i++) {
			newParents.add(determineAdjustedParent(commit, parentCommits.get(i), commitDescriptorIndex));
		}
		ParentedCommitDescriptor parentedCommitDescriptor = new ParentedCommitDescriptor(commit, newParents);
		return parentedCommitDescriptor;
	}

	/**
	 * Determines the youngest commit on the branch of parentCommit within the timespan [parentCommit +
	 * PARENT_COMMIT_MERGE_MIN_OFFSET, min(commit - 1, parentCommit + PARENT_COMMIT_MERGE_MAX_OFFSET)]. Returns
	 * parentCommit if there is no such commit.
	 */
	private static CommitDescriptor determineAdjustedParent(ParentedCommitDescriptor commit,
															CommitDescriptor parentCommit, CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		long minMergeTimestamp = parentCommit.getTimestamp() + PARENT_COMMIT_MERGE_MIN_OFFSET;
		// E.g. parent 1000 and commit 1200 give the window [1010, 1199]; a commit at 1005 gives
		// 1004 < 1010, so the parent is kept.
		long maxMergeTimestamp = Math.min(commit.getTimestamp() - 1,
				parentCommit.getTimestamp() + PARENT_COMMIT_MERGE_MAX_OFFSET);

		// The window is empty when the commit is fewer than MIN_OFFSET + 1 after the parent.
		if (maxMergeTimestamp < minMergeTimestamp) {
			return parentCommit;
		}

		// we have pre-recorded commits in the merge threshold that are younger than the
		// first parent. Check
		// for these (forward from the available parent) other commits in this threshold.
		List<CommitDescriptor> potentialNewParents = commitDescriptorIndex
				.getAllCommitsOnBranchBetweenInclusive(
						new CommitDescriptor(parentCommit.getBranchName(), minMergeTimestamp),
						new CommitDescriptor(parentCommit.getBranchName(), maxMergeTimestamp));

		if (potentialNewParents.isEmpty()) {
			return parentCommit;
		}
		// The latest commit within the window becomes the parent.
		return Collections.max(potentialNewParents);
	}

	/**
	 * Always adds newParent to adjustee. The first parent of adjustee is added as well if it is not null and not
	 * transitively reachable from newParent. Other parents on the branch of newParent are dropped.
	 */
	private static ParentedCommitDescriptor adjustParent(ParentedCommitDescriptor adjustee,
														 ParentedCommitDescriptor newParent, CommitDescriptorIndex commitDescriptorIndex)
			throws StorageException {
		List<CommitDescriptor> newParents = new ArrayList<>();

		// The new parent always goes first, so it becomes the first parent of the result.
		newParents.add(newParent);

		// The old first parent is dropped when it is already an ancestor of newParent, which would
		// only duplicate history.
		if (adjustee.getFirstParentCommit() != null
				&& !isTransitivelyReachable(adjustee.getFirstParentCommit(), newParent, commitDescriptorIndex)) {
			newParents.add(adjustee.getFirstParentCommit());
		}

		// we need to merge potential commits from the previous branch
		newParents.addAll(CollectionUtils.filter(adjustee.getOtherParentCommits(),
				parent -> !parent.getBranchName().equals(newParent.getBranchName())));

		return new ParentedCommitDescriptor(adjustee, newParents);
	}

	/**
	 * Determines whether {@code searchTarget} can be reached by following the first-parent path from
	 * {@code searchStart}.
	 */
	private static boolean isTransitivelyReachable(CommitDescriptor searchTarget,
												   CommitDescriptor searchStart, CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		// Stops once searchStart is older than the target, because first-parent paths only move
		// back in time.
		while (searchTarget.getTimestamp() <= searchStart.getTimestamp()) {

			if (searchTarget.equals(searchStart)) {
				return true;
			}

			// Assumes every first-parent commit on the path is present in the index.
			searchStart = commitDescriptorIndex.getCommit(searchStart).getFirstParentCommit();

			if (searchStart == null) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Checks, whether a rollback is warranted when inserting the commit to prevent merging of external upload branches
	 * with other commits.
	 */
	private void checkForMergeRollback(ParentedCommitDescriptor commit,
									   CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		if (commit.getFirstParentCommit() == null) {
			return;
		}
		// Offset to the first parent; outside [10, 500] no merge heuristic applies.
		long timestampOffset = commit.getTimestamp() - commit.getFirstParentCommit().getTimestamp();
		if (!isInMergeWindow(timestampOffset)) {
			return;
		}
		List<ParentedCommitDescriptor> rollbackParents = findOtherCommitsWithIdenticalParent(commit,
				commitDescriptorIndex);
		if (rollbackParents.isEmpty()) {
			return;
		}

		String rollbackReason = "Performing rollback, caused by " + commit + ", to " + rollbackParents + " in project '" +
				schedulingHelper.getInternalProjectId() + " (" + schedulingHelper.getPublicProjectId() +
				")'. Caused by possible merge of external uploads.";
		LOGGER.warn(rollbackReason);
		RollbackRequestedCommitDescriptor schedulingCommit = new RollbackRequestedCommitDescriptor(
				CollectionUtils.map(rollbackParents,
						descriptor -> new CommitDescriptor(
								descriptor.getBranchName(), descriptor.getTimestamp() - 1
						)), rollbackReason);
		schedulingHelper.scheduleRollback(schedulingCommit, rollbackReason,
				schedulingCommit.getRollbackId());
	}

	/**
	 * Whether an easy heuristic decision is possible to determine if the given commit and the upstream commit which was
	 * uploaded later are merged by TIA.
	 */
	public static boolean isInMergeWindow(long timestampOffset) {
		// Both bounds are inclusive: offsets 10 and 500 count as inside the window.
		return timestampOffset >= PARENT_COMMIT_MERGE_MIN_OFFSET &&
				timestampOffset <= PARENT_COMMIT_MERGE_MAX_OFFSET;
	}

	/**
	 * Finds and returns all commits in the table with the same first-parent as the passed commit.
	 */
	private static List<ParentedCommitDescriptor> findOtherCommitsWithIdenticalParent(
			ParentedCommitDescriptor commit,
			CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		// Scans every commit in the index, so the cost grows with the total number of commits.
		return CollectionUtils.filter(commitDescriptorIndex.getAllCommits(),
				descriptor -> hasIdenticalParent(commit, descriptor));
	}

	/** Whether the given other commit will also be merged by TIA when merging the commit */
	private static boolean hasIdenticalParent(ParentedCommitDescriptor commit,
											  ParentedCommitDescriptor otherCommit) {
		// Only commits on other branches that are newer than this commit and share its first
		// parent qualify.
		return !commit.getBranchName().equals(otherCommit.getBranchName()) &&
				commit.getTimestamp() < otherCommit.getTimestamp() &&
				otherCommit.getParentCommits().contains(commit.getFirstParentCommit());
	}
}
