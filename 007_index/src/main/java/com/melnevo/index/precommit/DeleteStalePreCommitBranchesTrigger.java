/*
 * Daily analysis step that removes pre-commit branches from the branching layer of the upload
 * staging index. While holding the staging index lock, it groups each branch's head commit by the
 * user name taken from the branch name. It marks precommit3 branches whose head is older than
 * maxCommitAge days, then marks each user's oldest remaining branches beyond maxUserBranches.
 * Marked branches are rolled back and reported in a rollback commit descriptor, and the limits
 * come from the PreCommitLimitsOption server option.
 */
package com.melnevo.index.precommit;

import com.melnevo.core.analysis.BranchingLayerAccess;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.analysis.trigger.RollbackRequestedCommitDescriptor;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.precommit.PreCommitUtils;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.lang.SilentAutoClosable;

/**
 * Periodically removes pre-commit branches which are either too old or from a user that has too many branches.
 */
public class DeleteStalePreCommitBranchesTrigger extends ChangeRetrieverAnalysisStep {

	/** The interval on which the deletion should run. */
	public static final Duration SCHEDULING_INTERVAL = Duration.ofDays(1);

	/**
	 * The server option index is only read, to look up the pre-commit limits.
	 */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptionIndex;

	/** The branching layer. */
	@BranchingLayerAccess(PreCommitUploadStagingIndex.class)
	private IBranchingLayer preCommitUploadStagingIndexBranchingLayer;

	/**
	 * Branch selection and rollback both run while the staging index lock for this project is
	 * held, and the lock is released when the try block exits.
	 */
	protected CommitDescriptor executeAndReturnCommitResult() throws Exception {
		try (@SuppressWarnings("unused")
		SilentAutoClosable ignoredUnlockAction = PreCommitUploadStagingIndex.obtainLock(getLockProvider(),
				getProjectId())) {
			List<String> branchesToDelete = getBranchesToDelete();

			if (branchesToDelete.isEmpty()) {
				// When no branch qualifies, there is no rollback and no commit descriptor.
				return null;
			}
			// Each branch is paired with timestamp 1; toMap would throw on duplicate names, but
			// names here are unique because branches come from a set and expired and over-limit
			// branches never overlap.
			List<CommitDescriptor> rollbackCommits = branchesToDelete.stream()
					.map(branch -> new CommitDescriptor(branch, 1L)).toList();
			preCommitUploadStagingIndexBranchingLayer.performRollback(
					rollbackCommits.stream().collect(Collectors.toMap(CommitDescriptor::getBranchName, CommitDescriptor::getTimestamp)));

			// The same descriptors are returned, so the result names every rolled-back branch
			// together with the cleanup reason.
			return new RollbackRequestedCommitDescriptor(rollbackCommits, "Scheduled due to pre-commit cleanup.");
		}
	}

	/** Returns all branches that must be deleted due to their age or the number of branches per user. */
	private List<String> getBranchesToDelete() throws StorageException {
		ListMap<String, IBranchCommitInfo> preCommitBranchesHeadCommitsPerUsers = getBranchesHeadCommitsPerUser();

		PreCommitLimitsOption preCommitLimits = (PreCommitLimitsOption) ServerOptionRegistry.getInstance()
				.getServerOption(PreCommitLimitsOption.OPTION_ID, PreCommitLimitsOption.class, serverOptionIndex);

		return getBranchesToDelete(preCommitBranchesHeadCommitsPerUsers, preCommitLimits);
	}

	/** Extract the head commit of each pre-commit branch and group them by their pre-commit user. */
	private ListMap<String, IBranchCommitInfo> getBranchesHeadCommitsPerUser() throws StorageException {
		// Commit infos can list many commits per branch; collapsing them to branch names leaves
		// one entry per branch, and its head commit is looked up separately below.
		Set<String> preCommitBranches = CollectionUtils.mapToSet(preCommitUploadStagingIndexBranchingLayer.getCommitInfos(),
				IBranchCommitInfo::getBranchName);

		ListMap<String, IBranchCommitInfo> preCommitBranchesHeadCommitsPerUsers = new ListMap<>();
		for (String preCommitBranch : preCommitBranches) {
			String username = PreCommitUtils.extractUserName(preCommitBranch);
			// An upper bound of Long.MAX_VALUE selects the newest commit on the branch.
			IBranchCommitInfo headCommitForBranch = preCommitUploadStagingIndexBranchingLayer.getNewestCommitBeforeOrAt(preCommitBranch, Long.MAX_VALUE);
			// A branch with no commit found is skipped and takes part in neither limit.
			if (headCommitForBranch == null) {
				continue;
			}
			preCommitBranchesHeadCommitsPerUsers.add(username, headCommitForBranch);
		}
		return preCommitBranchesHeadCommitsPerUsers;
	}

	/**
	 * A pre-commit branch must be deleted when:
	 * <ul>
	 *     <li> The branch head commit is older than the {@code precommit.limit.options.maxCommitAge} option.
	 *     <li> There are more than {@code precommit.limit.options.maxUserBranches} active pre-commit branches
	 * 		per user. In this case, the pre-commit branches with the oldest head commits must be deleted.
	 * </ul>
	 */
	private static List<String> getBranchesToDelete(ListMap<String, IBranchCommitInfo> preCommitBranchesHeadCommitsPerUsers, PreCommitLimitsOption preCommitLimits) {
		// With maxCommitAge 7, the deadline is now minus 7 days: a head from 8 days ago is
		// deleted, a head from 6 days ago stays active, and a head exactly at the deadline also
		// stays because isBefore is strict.
		Instant deadline = Instant.now().minus(Duration.ofDays(preCommitLimits.getMaxCommitAge()));

		List<String> result = new ArrayList<>();
		ListMap<String, IBranchCommitInfo> activePreCommitBranchesHeadCommitsPerUser = new ListMap<>();
		for (String username : preCommitBranchesHeadCommitsPerUsers.getKeys()) {
			List<IBranchCommitInfo> preCommitBranchesHeadCommitsForUser = preCommitBranchesHeadCommitsPerUsers.getCollection(username);

			for (IBranchCommitInfo branchCommitInfo : preCommitBranchesHeadCommitsForUser) {
				String preCommitBranch = branchCommitInfo.getBranchName();

				// Branches without a precommit3 name neither expire nor count toward the per-user
				// limit.
				if (!PreCommitUtils.isPrecommit3BranchName(preCommitBranch)) {
					// ignore pre-commit2 branches
					continue;
				}

				if (Instant.ofEpochMilli(branchCommitInfo.getTimestamp()).isBefore(deadline)) {
					result.add(preCommitBranch);
				} else {
					activePreCommitBranchesHeadCommitsPerUser.add(username, branchCommitInfo);
				}
			}
		}
		// Expired branches never enter the active map, so the per-user limit counts only branches
		// that survived the age check.
		result.addAll(getLimitPerUserExceedingPreCommitBranches(activePreCommitBranchesHeadCommitsPerUser, preCommitLimits));
		return result;
	}

	private static List<String> getLimitPerUserExceedingPreCommitBranches(ListMap<String, IBranchCommitInfo> activePreCommitBranchesHeadCommitsPerUser, PreCommitLimitsOption preCommitLimits) {
		int maxUserBranches = preCommitLimits.getMaxUserBranches();

		List<String> result = new ArrayList<>();
		for (String username : activePreCommitBranchesHeadCommitsPerUser.getKeys()) {
			List<IBranchCommitInfo> activePreCommitBranchesForUser = activePreCommitBranchesHeadCommitsPerUser.getCollection(username);
			// With maxUserBranches 10 and 13 active branches, the branches are sorted by head
			// timestamp in ascending order and the 3 oldest are returned; with 10 or fewer nothing
			// is returned, and a limit of 0 returns all of them.
			if (activePreCommitBranchesForUser.size() > maxUserBranches) {
				List<String> limitPerUserExceedingPreCommitBranches =
						activePreCommitBranchesForUser.stream()
								.sorted(Comparator.comparing(IBranchCommitInfo::getTimestamp))
								.map(IBranchCommitInfo::getBranchName)
								.limit(activePreCommitBranchesForUser.size() - maxUserBranches)
								.toList();

				result.addAll(limitPerUserExceedingPreCommitBranches);
			}
		}
		return result;
	}
}
