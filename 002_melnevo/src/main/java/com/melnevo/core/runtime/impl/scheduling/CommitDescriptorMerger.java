package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.runtime.api.rollback.RollbackRequest;
import com.melnevo.core.runtime.impl.CommitChildrenIndex;
import com.melnevo.core.utils.CommitDescriptorUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.compare.ComparableUtils;

public class CommitDescriptorMerger {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * When an external upload has a timestamp slightly in the future compared to
	 * the current time of the Melnevo scheduling loop, it will appear as if it
	 * were the only new one. This means it could be scheduled as the newest commit,
	 * while it really should be analyzed before other non-external-uploads.
	 * Therefore, rollback a few commits if this occurs to reintegrate external
	 * uploads at the correct spot
	 * <p>
	 * Note: the value has to be greater than 0.
	 */
	/* package */ static final int PARENT_COMMIT_MERGE_MIN_OFFSET = 10;
	/**
	 * See {@link #PARENT_COMMIT_MERGE_MIN_OFFSET}.
	 * <p>
	 * Note: the value needs to be exclusive with respect to the minimum.
	 */
	public static final int PARENT_COMMIT_MERGE_MAX_OFFSET = 500;

	/** The commit descriptor index. */
	private final CommitDescriptorIndex commitDescriptorIndex;

	/** The commit children index. */
	private final CommitChildrenIndex commitChildrenIndex;

	/** Helper from the task. */
	private final SchedulingHelper schedulingHelper;

	/**
	 * Constructor
	 * 
	 * @param commitDescriptorIndex
	 *            The index of commits
	 */
	public CommitDescriptorMerger(CommitDescriptorIndex commitDescriptorIndex,
								  CommitChildrenIndex commitChildrenIndex, SchedulingHelper schedulingHelper) {
		this.commitDescriptorIndex = commitDescriptorIndex;
		this.commitChildrenIndex = commitChildrenIndex;
		this.schedulingHelper = schedulingHelper;
	}

	/**
	 * Check whether the specified commit is already present via {@link #commitDescriptorIndex}.
	 * Otherwise add it reattaching other entries if necessary.
	 *
	 * @param commitsNeedParentAdjustmentForPreviouslyForkedCommits
	 * 		Set to {@code true} to additionally check whether previously forked external uploads need to be
	 * 		re-integrated via a rollback.
	 */
	public void storeCommit(ParentedCommitDescriptor commit, boolean commitsNeedParentAdjustmentForPreviouslyForkedCommits)
			throws StorageException {
		List<ParentedCommitDescriptor> existingCommits = commitDescriptorIndex
				.getCommitsForBranch(commit.getBranchName());
		// The list is searched by commit order, so it must already be sorted that way; a hit means
		// a commit with the same branch and timestamp is already stored and only its parents are
		// merged.
		int index = Collections.binarySearch(existingCommits, commit,
				Comparator.comparing(ParentedCommitDescriptor::getCommit));
		if (index >= 0) {
			handlePotentialCommitMerge(commit, existingCommits.get(index));
			return;
		}

		// Converts the binarySearch result to the insertion point, e.g. -3 becomes 2, so
		// existingCommits[index - 1] is the predecessor and existingCommits[index] the successor.
		index = -index - 1;
		// Insertion point 0 means the new commit is older than every stored commit on its branch,
		// so there is no predecessor to use as first parent.
		if (index == 0) {
			// no anchor parent for insertion, so we cannot relate the commit to another
			// upload. We simply leave whatever parents exist
			commit = adjustParents(commit, commitDescriptorIndex, false);
		} else {
			// direct parent of commit, just set it accordingly in case there is more than
			// one
			commit = adjustParent(commit, existingCommits.get(index - 1).getCommit(), commitDescriptorIndex);
			// adjust the merge parents of the commit, keeping the first parent
			commit = adjustParents(commit, commitDescriptorIndex, true);
		}

		// The new commit is stored before its successor is re-parented, so that the successor's
		// first parent, which now points at this commit, refers to a commit that is already in the
		// index.
		commitDescriptorIndex.insertCommit(commit);

		// A successor exists only when the new commit is inserted in the middle of the branch. Its
		// first parent is redirected to the new commit, which keeps the branch a single chain
		// ordered by timestamp.
		if (index < existingCommits.size()) {
			ParentedCommitDescriptor adjustedCommit = adjustParent(existingCommits.get(index), commit.getCommit(),
					commitDescriptorIndex);
			commitDescriptorIndex.insertCommit(adjustedCommit);
			commitChildrenIndex.insertAsChildForParents(adjustedCommit);
		} else {
			// When the new commit is the newest on its branch, no successor is re-linked, and the
			// commit itself is registered as a child of its parents.
			commitChildrenIndex.insertAsChildForParents(commit);
		}

		// This merge check runs for every inserted commit. The external-upload check below runs
		// only when the caller requests it.
		checkForMergeRollback(commit, commitDescriptorIndex);
		if (commitsNeedParentAdjustmentForPreviouslyForkedCommits) {
			// Previously forked branches are not merged once they were created. This is why we have to check for rollbacks whenever the parents were adjusted, not just when the commits have identical parents.
			checkForExternalUploadAdjustmentRollback(commit, commitDescriptorIndex);
		}
	}

	/**
	 * Transitively fetches the upstream parents of {@code upload} that are on the same branch and newer than the
	 * guessed corresponding code commit.
	 * Then checks whether any of them has children on OTHER branches, i.e. children which originated from other uploads.
	 * In that case, this would mean that there are other uploads (uploaded before the {@code upload}) detached from the committree that are supposed to be attached after {@code upload} was uploaded.
	 * <p>
	 * This would be triggered, e.g., when:
	 * <ol>
	 *   <li>during upload a, code commits that were created after a are already uploaded to a branch in Melnevo</li>
	 *   <li>during upload a, upload b is also fakely attached to said code commits</li>
	 *   <li>during upload b, upload a is afterwards also fakely attached to said code commits</li>
	 *   <li>upload a 'steals' these children and will be marked as parent of upload b erroneously.</li>
	 * </ol>
	 * {@code upload} here is the latest said upload. In this example we would check whether one of the commits upload b is attached to has upload a as child
	 *
	 * @param uploadDescriptor
	 * 		the just uploaded upload
	 * @param commitDescriptorIndex
	 * 		the index from which the consistency will be checked
	 */
	private void checkForExternalUploadAdjustmentRollback(ParentedCommitDescriptor uploadDescriptor,
														  CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		Optional<ParentedCommitDescriptor> possibleCodeCommit = CommitDescriptorUtils.guessCorrespondingCodeCommit(uploadDescriptor.getCommit(), commitDescriptorIndex);
		if (possibleCodeCommit.isEmpty()) {
			// cannot check for this case as we don't know what code commit it should be associated to
			return;
		}

		// Example: with the maximum offset of 500, an upload at 10,000 is skipped when its guessed
		// code commit is older than 9,500.
		if (possibleCodeCommit.get().getTimestamp() < uploadDescriptor.getTimestamp() - PARENT_COMMIT_MERGE_MAX_OFFSET) {
			// this means we are > 500 ms away from likely posing any problems -> disable re-integration
			return;
		}

		List<ParentedCommitDescriptor> parentsThatMightNeedAdjustment = new ArrayList<>();
		Deque<CommitDescriptor> parentsToCheck = new LinkedList<>(uploadDescriptor.getParentCommits());
		// This walks back through the parents, but only through same-branch commits newer than the
		// guessed code commit. This bounds the walk even though every parent of such a commit is
		// queued.
		while (!parentsToCheck.isEmpty()) {
			CommitDescriptor currentCommit = parentsToCheck.pop();
			// If the original upload's timestamp is not greater than the current commit, we are not within a parent-upload-fork
			// If we are behind a merge or another upload on this branch, this mechanism also cannot be triggered
			if (possibleCodeCommit.get().getTimestamp() < currentCommit.getTimestamp()
					&& currentCommit.isOnSameBranchAs(uploadDescriptor.getCommit())) {
				// we need to check children of this parent. We cannot bail out at the first childless child, as this
				// commit might have another branch with multiple new uploads that have to be checked. Typically, these
				// are branches that were created by multi-branch uploads. Moreover, there might be pairwise, cross-
				// iterative external uploads upon multiple commits, so we can never be really sure where to stop 
				// searching.
				ParentedCommitDescriptor parentedCurrentCommit = commitDescriptorIndex.getCommit(currentCommit);
				parentsThatMightNeedAdjustment.add(parentedCurrentCommit);
				parentsToCheck.addAll(parentedCurrentCommit.getParentCommits());
			}
		}

		List<CommitDescriptor> rollbackRequiredCommits = new ArrayList<>();
		for (ParentedCommitDescriptor parentedCommitDescriptor : parentsThatMightNeedAdjustment) {
			// A child on another branch means another upload has been attached to this commit, so
			// the commit has to be rolled back and reprocessed.
			boolean hasAdjustableChildrenFromOtherBranches = commitChildrenIndex.getChildCommits(parentedCommitDescriptor.getCommit()).stream().anyMatch(Predicate.not(parentedCommitDescriptor.getCommit()::isOnSameBranchAs));
			if (hasAdjustableChildrenFromOtherBranches) {
				rollbackRequiredCommits.add(parentedCommitDescriptor.getCommit());
			}
		}
		if (!rollbackRequiredCommits.isEmpty()) {
			String rollbackReason = "Detected external upload that needs to be re-integrated into the commit tree structure " + uploadDescriptor;
			// INCLUSIVE means the listed commits are rolled back themselves as well.
			RollbackRequest rollbackRequest = RollbackRequest.builder().withRollbackCommits(rollbackRequiredCommits, RollbackRequest.ERollbackInclusiveness.INCLUSIVE).withReason(rollbackReason).build();
			schedulingHelper.scheduleRollback(rollbackRequest, null);
		}
	}

	/**
	 * The new commit timestamp is the same as an existing timestamp. In this case,
	 * we cannot determine which parent should be used for the commit directly.
	 * However, we can at least check the new parents against the existing ones and
	 * merge them.
	 */
	private void handlePotentialCommitMerge(ParentedCommitDescriptor commit, ParentedCommitDescriptor existingCommit)
			throws StorageException {
		List<CommitDescriptor> existingCommitParents = existingCommit.getParentCommits();
		List<CommitDescriptor> commitParents = mergeParents(existingCommitParents, commit.getParentCommits());

		// An identical parent list means there is nothing new, so nothing is written and no child
		// links are added.
		if (!commitParents.equals(existingCommitParents)) {
			ParentedCommitDescriptor parentedCommitDescriptor = new ParentedCommitDescriptor(commit.getCommit(),
					commitParents);
			commitDescriptorIndex.insertCommit(parentedCommitDescriptor);
			commitChildrenIndex.insertAsChildForParents(parentedCommitDescriptor);
		}
	}

	/**
	 * Merges new parents into a list of existing parents. If a new parent is on the
	 * same branch as an existing parent, the newer of the two is kept and added to
	 * the result. All new parents which branch does not equal any existing parents'
	 * are added to the result.
	 */
	/* package */ static List<CommitDescriptor> mergeParents(List<CommitDescriptor> existingCommitParents,
															 List<CommitDescriptor> parentCommits) {
		List<CommitDescriptor> mergedCommits = new ArrayList<>(existingCommitParents);
		for (CommitDescriptor parentCommit : parentCommits) {
			// search for an existing parent on the same branch
			boolean wasMergedWithExisting = false;
			for (int i = 0; i < existingCommitParents.size(); i++) {
				CommitDescriptor existingCommitParent = existingCommitParents.get(i);
				if (existingCommitParent.isOnSameBranchAs(parentCommit)) {
					// When both parents are on the same branch, the newer one replaces the
					// existing parent at the same position, so the order of parents is kept.
					mergedCommits.set(i, ComparableUtils.max(existingCommitParent, parentCommit));
					wasMergedWithExisting = true;
					break;
				}
			}

			// The inner loop compares only against the original existing parents. A new parent on
			// a new branch is therefore appended even if an earlier new parent on that branch was
			// appended already.
			if (!wasMergedWithExisting) {
				// the parent does not match any other, it is added as a non-merged parent
				mergedCommits.add(parentCommit);
			}
		}

		return mergedCommits;
	}

	/**
	 * <p>
	 * When we insert a commit in the existing structure of uploads, the parents of
	 * it could no longer be correct: Earlier uploads might be uploaded after this
	 * one but with a older timestamp -> they now cannot be parents of this upload.
	 * This function updates the parents by looking for the newest commit in the
	 * window between the commits. This commit then becomes the new parent of one of
	 * the parents.
	 * </p>
	 * <p>
	 * Example: Return all commits from from the input to the return value where the
	 * "/" symbolizes the parent relationship. All letters are commits and are just
	 * used for to track identity rather than order. The first column is the original
	 * order.
	 *
	 * <pre>
	 * 		A: 0 a / 1 a 1 a
	 * 		B: 1 b / 3 b 3 b
	 * 		C: 3 c / - - 5 c
	 * 		D: 4 d / 3 b 4 d
	 * 		E: 5 e / 6 e 5 e
	 * 		F: 6 f / - - 6 f
	 * </pre>
	 *
	 * <p>
	 * Settings: {@code PARENT_COMMIT_MERGE_MIN_OFFSET} = 1, {@code PARENT_COMMIT_MERGE_MAX_OFFSET} = 2
	 * <p>
	 * This is the first row {@code onlyMergeParents} set to {@code false}; second row {@code onlyMergeParents} set to {@code true}.
	 * Also note that parents are commits on a different branch. However, the commit is truncated to the branch but retains the timestamp.
	 * Moreover, only commits can become parents if they are newer than the change upload (C should not -- and cannot -- become parent of D)!
	 * </p>
	 *
	 * @param commit
	 *            The commit on which we are operating.
	 * @param index
	 *            The commit index to search this commit and the others in.
	 * @param onlyMergeParents
	 * 		Set to {@code true} to keep the first parent.
	 */
	private static ParentedCommitDescriptor adjustParents(ParentedCommitDescriptor commit,
														  CommitDescriptorIndex index, boolean onlyMergeParents) throws StorageException, AssertionError {

		// With 0, every parent may be replaced; with 1, the first parent, which the caller has
		// just set, is kept as it is.
		int parentsToKeep = 0;
		if (onlyMergeParents) {
			parentsToKeep = 1;
		}

		List<CommitDescriptor> parentCommits = commit.getParentCommits();
		// A commit with no more parents than it keeps is returned unchanged, as the same instance.
		if (parentCommits.size() > parentsToKeep) {
			List<CommitDescriptor> newParents = new ArrayList<>();

			for (int i = 0; i < parentsToKeep; i++) {
				newParents.add(parentCommits.get(i));
			}

			for (int i = parentsToKeep; i < parentCommits.size(); i++) {
				newParents.add(determineAdjustedParent(commit.getCommit(), parentCommits.get(i), index));
			}
			return new ParentedCommitDescriptor(commit.getCommit(), newParents);
		}

		return commit;
	}

	/**
	 * Determines the adjusted commit to be used as parent for the given commit and
	 * parent pair.
	 */
	private static CommitDescriptor determineAdjustedParent(CommitDescriptor commit, CommitDescriptor parentCommit,
															CommitDescriptorIndex index) throws StorageException {
		// Determine the only interval for new parents
		// We want a new parent to at least be parentCommit + PARENT_COMMIT_MERGE_MIN_OFFSET
		// and to be older than the commit itself
		long minMergeTimestamp = parentCommit.getTimestamp() + PARENT_COMMIT_MERGE_MIN_OFFSET;
		// The window ends one unit before the commit itself, so a parent is always strictly older
		// than its child. Example: parent at 100 and commit at 150 give the window [110, 149]; a
		// commit at 105 gives an empty window, and the parent is kept.
		long maxMergeTimestamp = Math.min(commit.getTimestamp() - 1, parentCommit.getTimestamp() + PARENT_COMMIT_MERGE_MAX_OFFSET);
		if (maxMergeTimestamp < minMergeTimestamp) {
			return parentCommit;
		}

		// Search for a new parent in the interval [lower, upper]
		List<CommitDescriptor> potentialNewParents = index.getAllCommitsOnBranchBetweenInclusive(
				new CommitDescriptor(parentCommit.getBranchName(), minMergeTimestamp),
				new CommitDescriptor(parentCommit.getBranchName(), maxMergeTimestamp));

		if (potentialNewParents.isEmpty()) {
			return parentCommit;
		}

		// only ever use the latest commit. There is always a unique latest commit per
		// timestamp, as otherwise the first function would have been called.
		return Collections.max(potentialNewParents);
	}

	/**
	 * Adjusts the parent to a new value. Also works if the parent was relocated to
	 * a merge instead of the first parent. (This means that multiple uploads
	 * merge...)
	 *
	 * @param newParent
	 *            This must have a timestamp that is <em>not</em> after the
	 *            adjustee.
	 */
	private static ParentedCommitDescriptor adjustParent(ParentedCommitDescriptor adjustee,
														 CommitDescriptor newParent, CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		List<CommitDescriptor> newParents = new ArrayList<>();
		newParents.add(newParent);

		// Add the first parent if it is not covered by the new parent.
		// example
		// d -> c -> b -> a. In this case there is no need to add b or a.
		if (adjustee.getFirstParentCommit() != null
				&& !isTransitivelyReachable(adjustee.getFirstParentCommit(), newParent, commitDescriptorIndex)) {
			newParents.add(adjustee.getFirstParentCommit());
		}

		// Now, we want to add all other parents iff they are on another branch than the
		// added
		// new parent. This is because the commits are sorted, and we can hence guarantee
		// that we
		// never add an older upload from the same branch (is this really true? Can we
		// guarantee
		// that an earlier commit on a branch will not be added as parent of a later
		// commit on a different branch,
		// which would possibly create a cycle with the previous statement
		newParents.addAll(CollectionUtils.filter(adjustee.getOtherParentCommits(), Predicate.not(newParent::isOnSameBranchAs)));

		return new ParentedCommitDescriptor(adjustee.getCommit(), newParents);
	}

	/**
	 * Checks whether {@code searchStart} reaches {@code searchTarget}, by exploring
	 * the parents of {@code searchStart} iff the timestamp of
	 * {@code searchTarget} is not greater than {@code searchStart} -- as otherwise the
	 * target cannot be reachable.
	 */
	private static boolean isTransitivelyReachable(CommitDescriptor searchTarget, CommitDescriptor searchStart,
												   CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		// An upload is never newer than its upstream parents, so we can
		// bail out if this commit is newer than the other commit.
		while (searchTarget.getTimestamp() <= searchStart.getTimestamp()) {
			// The walk follows first parents only, and it stops once the start is older than the
			// target, because timestamps only decrease along the chain.
			if (searchTarget.equals(searchStart)) {
				return true;
			}
			searchStart = commitDescriptorIndex.getCommit(searchStart).getFirstParentCommit();
			if (searchStart == null) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Schedules a rollback when the commit lies within the merge window after its first parent and
	 * commits on other branches share that parent, because those commits may have to be merged
	 * again.
	 */
	private void checkForMergeRollback(ParentedCommitDescriptor commit, CommitDescriptorIndex commitDescriptorIndex)
			throws StorageException {
		if (commit.getFirstParentCommit() == null) {
			// first commit can't be the result of a merge
			return;
		}

		long timestampOffset = commit.getTimestamp() - commit.getFirstParentCommit().getTimestamp();
		if (!isInMergeWindow(timestampOffset)) {
			// commit probably not a result of a merge -> no rollback
			return;
		}

		List<ParentedCommitDescriptor> rollbackParents = findOtherCommitsWithIdenticalParent(commit,
				commitDescriptorIndex);
		if (rollbackParents.isEmpty()) {
			return;
		}

		String rollbackReason = "Performing rollback, caused by " + commit + ", to " + rollbackParents + " in project "
				+ "'" + schedulingHelper.getInternalProjectId() + " (" + schedulingHelper.loadPublicProjectId()
				+ ")'. Caused by possible merge of external uploads.";
		LOGGER.warn(rollbackReason);
		RollbackRequest rollbackRequest = RollbackRequest.builder()
				.withRollbackCommits(CollectionUtils.map(rollbackParents, ParentedCommitDescriptor::getCommit),
						RollbackRequest.ERollbackInclusiveness.INCLUSIVE)
				.withReason(rollbackReason)
				.build();
		schedulingHelper.scheduleRollback(rollbackRequest, null);
	}

	/** @return Whether the offset is within the "merge offset". */
	public static boolean isInMergeWindow(long timestampOffset) {
		// Both bounds are inclusive. Example: offsets from 10 to 500 count as a merge, while 9 and
		// 501 do not.
		return timestampOffset >= PARENT_COMMIT_MERGE_MIN_OFFSET
				&& timestampOffset <= PARENT_COMMIT_MERGE_MAX_OFFSET;
	}

	/**
	 * Finds all other commits that have the same parent commit (on another branch).
	 *
	 * @param commit
	 *            The commit to which we want to find commits with identical parents
	 *            for.
	 * @param index
	 *            The index for all commits.
	 * @return All commits that are <em>not</em> on the commit's branch, have a
	 *         later timestamp and have the same parent.
	 */
	private static List<ParentedCommitDescriptor> findOtherCommitsWithIdenticalParent(ParentedCommitDescriptor commit,
																					  CommitDescriptorIndex index) throws StorageException {
		// This loads and scans every commit in the index, so its cost grows with the size of the
		// index.
		return CollectionUtils.filter(index.getAllCommits(),
				descriptor -> hasIdenticalParent(commit, descriptor));
	}

	/**
	 * @return Whether the other commit has the same parent as the commit.
	 */
	private static boolean hasIdenticalParent(ParentedCommitDescriptor commit,
											  ParentedCommitDescriptor otherCommit) {
		return !commit.getCommit().isOnSameBranchAs(otherCommit.getCommit())
				// offset is already checked before
				&& commit.getTimestamp() < otherCommit.getTimestamp()
				// checks against all other parents, not just first. Non-empty lists don't worry
				// about that
				&& otherCommit.getParentCommits().contains(commit.getFirstParentCommit());
	}

}
