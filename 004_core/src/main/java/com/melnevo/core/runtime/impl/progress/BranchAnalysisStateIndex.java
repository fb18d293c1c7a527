package com.melnevo.core.runtime.impl.progress;

import com.google.common.collect.Sets;
import com.melnevo.core.runtime.api.progress.AnalysisState;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.core.runtime.impl.rollback.RollbackTrigger;
import com.melnevo.core.runtime.impl.scheduling.ScheduledJob;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.jetbrains.annotations.TestOnly;

/**
 * This index is used to keep track of the analysis state on a specific branch.
 * <p>
 * For each branch it stores the
 * <p>
 * 1. current timestamp up until which the branch was analyzed
 * <p>
 * 2. the current analysis state of the branch
 * <p>
 * 3. the id of a potentially ongoing rollback
 * <p>
 * Analysis state is one of: {@link EAnalysisState#LIVE_ANALYSIS}, {@link EAnalysisState#HISTORY_ANALYSIS},
 * {@link EAnalysisState#ROLLBACK_ANALYSIS}, {@link EAnalysisState#INITIAL_ANALYSIS},
 * {@link EAnalysisState#CATCHUP_LIVE_ANALYSIS}.
 * <p>
 * Each branch can be in only one of these states. The next state of a branch is derived from its current
 * {@link AnalysisState} (or the state of its parent branch if it has none yet).
 */
@Index(name = BranchAnalysisStateIndex.INDEX_NAME, valueClasses = AnalysisState.class)
public class BranchAnalysisStateIndex extends IndexBase implements IProjectIndex, IRollbackableIndex {

	private static final Logger LOGGER = LogManager.getLogger();

	public static final String INDEX_NAME = "branch-analysis-state-index";

	/**
	 * This is a special key to store a map of earliest rollback timestamps by branch in the index. Given a branch, the
	 * corresponding timestamp determines the earliest commit that was removed from the branch. This map can be used to
	 * determine if there was an earlier rollback than the currently executed one meaning that the currently executed
	 * rollback is irrelevant.
	 * <p>
	 * The map is stored inside of the index but under a special key.
	 */
	private static final String EARLIEST_ROLLBACK_BY_BRANCH = "###earliest-rollback-by-branch###";

	/** Name of the lock that guards all updates of the stored states. */
	private static final String UPDATE_STATE_LOCK_NAME = "update-state";

	public BranchAnalysisStateIndex(IStore store) {
		super(store);
	}

	/**
	 * Rolls back the analysis states of the given branches to the given timestamps.
	 */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		runLocked(UPDATE_STATE_LOCK_NAME, () -> {
			BranchesAnalysisState branchesAnalysisState = getBranchesAnalysisState(timestampByBranch.keySet());
			HashMap<String, Long> earliestRollbacksByBranch = branchesAnalysisState.earliestRollbackByBranch();
			Map<String, AnalysisState> rollbackStatesByBranch = new HashMap<>();
			branchesAnalysisState.analysisStateByBranch()
					.forEach((branch, currentState) -> performRollbackOnBranch(timestampByBranch,
							earliestRollbacksByBranch, rollbackStatesByBranch, branch, currentState, rollbackId));
			// The rollback map is always written back, even when no branch state changed, because
			// earlier rollback timestamps may have been recorded.
			setAnalysisStates(rollbackStatesByBranch, earliestRollbacksByBranch);
		});
	}

	/** Performs a rollback for a single branch updating the data structures. */
	private static void performRollbackOnBranch(Map<String, Long> timestampByBranch,
			HashMap<String, Long> earliestRollbacksByBranch, Map<String, AnalysisState> rollbackStatesByBranch,
			String branch, AnalysisState currentBranchState, UUID rollbackId) {
		// Unboxing cannot fail here because the branches iterated come from timestampByBranch's
		// key set, but branches without a stored state are skipped entirely.
		long rollbackToTimestamp = timestampByBranch.get(branch);
		// Long.MAX_VALUE means no earlier rollback is recorded, so any target timestamp passes the
		// check below.
		long existingRollbackTimestamp = earliestRollbacksByBranch.getOrDefault(branch, Long.MAX_VALUE);

		// Equal timestamps fall through, so repeating a rollback to the same timestamp rewrites
		// the state with the new rollback id.
		if (existingRollbackTimestamp < rollbackToTimestamp) {
			// we already have a rollback to an earlier timestamp on this branch, this rollback does not do anything
			return;
		}
		long currentBranchStateTimestamp = currentBranchState.getTimestamp();
		// A branch whose analyzed timestamp is below the target has nothing to undo and keeps its
		// stored state; only its rollback map entry may change.
		if (currentBranchStateTimestamp < rollbackToTimestamp) {
			// rollback analysis did not advance far enough yet to reach the rollback commit
			if (currentBranchState.getState() == EAnalysisState.ROLLBACK_ANALYSIS) {
				// remember the earliest commit that we already rolled back for this branch
				earliestRollbacksByBranch.put(branch, currentBranchStateTimestamp);
			}
			return;
		}
		// we are rolling back to the target timestamp so let's adjust the analysis state accordingly
		rollbackStatesByBranch.put(branch, new AnalysisState(rollbackToTimestamp,
				EAnalysisState.getAnalysisStateAfterRollback(currentBranchState.getState()), rollbackId));
		// remember for this branch that we have rolled back to an earlier commit than before
		earliestRollbacksByBranch.put(branch, rollbackToTimestamp);
	}

	/** Returns the stored analysis state of the given branch or {@code null} if there is none. */
	public @Nullable AnalysisState getAnalysisState(String branch) throws StorageException {
		return StorageUtils.deserialize(this.store.getWithString(branch));
	}

	/**
	 * Similar to {@link #getAnalysisState(String)} but now for multiple branches at once and with the corresponding data
	 * from {@link #EARLIEST_ROLLBACK_BY_BRANCH}.
	 */
	private BranchesAnalysisState getBranchesAnalysisState(Set<String> branches) throws StorageException {
		// we add EARLIEST_ROLLBACK_BY_BRANCH so that we can get all relevant data at once
		List<String> keys = new ArrayList<>(branches);
		keys.add(EARLIEST_ROLLBACK_BY_BRANCH);

		List<byte[]> serializedAnalysisStates = store.getWithStrings(keys);
		Map<String, @Nullable AnalysisState> analysisStatesByBranch = new HashMap<>();

		// The last key is the rollback map added above, so only the first keys.size() - 1 results
		// are branch states; branches with no stored state are left out of the map rather than
		// mapped to null.
		for (int i = 0; i < keys.size() - 1; i++) {
			AnalysisState analysisState = StorageUtils.deserialize(serializedAnalysisStates.get(i));
			if (analysisState != null) {
				analysisStatesByBranch.put(keys.get(i), analysisState);
			}
		}

		// A missing rollback map deserializes to null and is replaced by an empty, mutable
		// HashMap, because callers put into and remove from it before writing it back.
		var earliestRollbackByBranch = StorageUtils.<HashMap<String, Long>>deserialize(
				serializedAnalysisStates.get(serializedAnalysisStates.size() - 1));
		return new BranchesAnalysisState(analysisStatesByBranch,
				Optional.ofNullable(earliestRollbackByBranch).orElse(new HashMap<>()));
	}

	/**
	 * Receives lists of finished, unfinished (not yet started), and first pre-announced commits and updates the analysis
	 * state for the given branches.
	 */
	@SuppressWarnings("SSBasedInspection")
	public void updateBranchAnalysisStates(Set<String> branchesToUpdate, List<CommitDescriptor> finishedCommits,
			Set<CommitDescriptor> unfinishedCommits, List<CommitDescriptor> firstPreAnnouncedCommits,
			ScheduledJob completedJob) throws StorageException {
		// Commits of other branches are dropped first, so only the requested branches can receive
		// new states.
		unfinishedCommits = CollectionUtils.filterToSet(unfinishedCommits,
				commit -> branchesToUpdate.contains(commit.getBranchName()));
		firstPreAnnouncedCommits = CollectionUtils.filter(firstPreAnnouncedCommits,
				commit -> branchesToUpdate.contains(commit.getBranchName()));

		Map<String, CommitDescriptor> earliestUnfinishedTimestampsByBranch = getEarliestUnfinishedTimestampsByBranch(
				unfinishedCommits, firstPreAnnouncedCommits);
		Map<String, CommitDescriptor> oldestFinishedCommitByBranch = getOldestCommitByBranch(finishedCommits);

		// Read and write the current states under the lock so that concurrent updates are taken into account.
		runLocked(UPDATE_STATE_LOCK_NAME, () -> {
			BranchesAnalysisState branchesAnalysisState = getBranchesAnalysisState(branchesToUpdate);

			// compute map of new states for all affected branches
			Map<String, AnalysisState> newStates = collectNewStates(completedJob, earliestUnfinishedTimestampsByBranch,
					oldestFinishedCommitByBranch, branchesAnalysisState);

			// only write what actually changed
			newStates.entrySet().removeIf(entry -> {
				AnalysisState analysisState = branchesAnalysisState.analysisStateByBranch().get(entry.getKey());
				return Objects.equals(analysisState, entry.getValue());
			});

			// remove all rollback data for branches that run a new analysis now
			newStates.forEach((branchName, analysisState) -> {
				// Rollback timestamps survive only while the branch stays in rollback analysis;
				// any other new state starts a fresh analysis, so the earlier rollback no longer
				// matters.
				if (analysisState.getState() != EAnalysisState.ROLLBACK_ANALYSIS) {
					branchesAnalysisState.earliestRollbackByBranch().remove(branchName);
				}
			});
			// store the updates
			setAnalysisStates(newStates, branchesAnalysisState.earliestRollbackByBranch());
		});
	}

	/**
	 * Computes the new analysis states for all affected branches using all the states for the corresponding branches
	 * that were passed as arguments.
	 */
	private Map<String, AnalysisState> collectNewStates(ScheduledJob completedJob,
			Map<String, CommitDescriptor> earliestUnfinishedTimestampsByBranch,
			Map<String, CommitDescriptor> oldestFinishedCommitByBranch, BranchesAnalysisState branchesAnalysisState)
			throws StorageException {
		// We need to get the old state in case a job has been rolled back. Then that means we should store the rollback
		// id.
		Map<String, AnalysisState> newStates = new HashMap<>();
		// This second read returns the same keys as the state read by the caller, and supplies the
		// rollback id to keep when the job has none.
		BranchesAnalysisState oldBranchesAnalysisState = getBranchesAnalysisState(
				Sets.union(oldestFinishedCommitByBranch.keySet(), earliestUnfinishedTimestampsByBranch.keySet()));
		Optional<UUID> jobRollbackId = java.util.Optional
				.ofNullable(completedJob.getJob().getRollbackId());
		for (Map.Entry<String, CommitDescriptor> entry : oldestFinishedCommitByBranch.entrySet()) {
			// for each branch take the oldest finished commit
			CommitDescriptor commitDescriptor = entry.getValue();
			// A rollback id set on the job wins; otherwise the id already stored for the branch is
			// carried over so it is not lost on a normal update.
			UUID rollbackId = jobRollbackId
					.orElse(findExistingRollbackId(oldBranchesAnalysisState, entry.getKey()).orElse(null));
			// The branch's earliest unfinished commit decides whether the branch moved on to live
			// analysis or is still catching up.
			if (earliestUnfinishedTimestampsByBranch.containsKey(commitDescriptor.getBranchName())) {
				// the branch still has unfinished or pre-announced commits, so proceed to the next analysis state
				EAnalysisState nextAnalysisState = getNextAnalysisState(branchesAnalysisState, commitDescriptor);
				if (nextAnalysisState == null) {
					LOGGER.error("Analysis state for branch " + commitDescriptor.getBranchName()
							+ " is null. Should never happen, as we don't expect updates on pre-announcements.");
					continue;
				}
				newStates.put(entry.getKey(),
						new AnalysisState(commitDescriptor.getTimestamp(), nextAnalysisState, rollbackId));
			} else {
				// If we are rolling back, avoid falsely progressing the analysis state from history to live here.
				if (completedJob.getJob().getTriggerName().equals(RollbackTrigger.class.getName())) {
					continue;
				}
				// no pre-announced commit left, so live analysis has been reached
				newStates.put(entry.getKey(),
						new AnalysisState(commitDescriptor.getTimestamp(), EAnalysisState.LIVE_ANALYSIS, rollbackId));
			}
		}
		for (Map.Entry<String, CommitDescriptor> entry : earliestUnfinishedTimestampsByBranch.entrySet()) {
			// Only branches with neither a finished commit nor a stored state get a placeholder;
			// its timestamp 0 means no commit of the branch has been analyzed yet.
			if (!oldestFinishedCommitByBranch.containsKey(entry.getKey())
					&& !branchesAnalysisState.analysisStateByBranch().containsKey(entry.getKey())) {
				// the branch has unfinished commits, but no finished commit and no stored state yet
				UUID rollbackId = jobRollbackId
						.orElse(findExistingRollbackId(oldBranchesAnalysisState, entry.getKey()).orElse(null));
				EAnalysisState nextAnalysisState = getNextAnalysisState(branchesAnalysisState, entry.getValue());
				if (nextAnalysisState == null) {
					continue;
				}
				// Timestamp 0 makes isCommitProcessed report every commit of this branch as
				// unprocessed until a finished commit advances it.
				newStates.put(entry.getKey(), new AnalysisState(0L, nextAnalysisState, rollbackId));
			}
		}
		return newStates;
	}

	private static Optional<UUID> findExistingRollbackId(BranchesAnalysisState oldBranchesAnalysisState,
			String branchName) {
		return Optional.ofNullable(oldBranchesAnalysisState.analysisStateByBranch().get(branchName))
				.map(AnalysisState::getRollbackId);
	}

	private static Map<String, CommitDescriptor> getOldestCommitByBranch(List<CommitDescriptor> finishedCommits) {
		Map<String, CommitDescriptor> result = new HashMap<>();
		for (CommitDescriptor commit : finishedCommits) {
			// Keeps the commit with the lower timestamp; on equal timestamps the later commit in
			// the list replaces the earlier one.
			result.merge(commit.getBranchName(), commit, (commit1, commit2) -> {
				if (commit1.getTimestamp() < commit2.getTimestamp()) {
					return commit1;
				}
				return commit2;
			});
		}

		return result;
	}

	private @Nullable EAnalysisState getNextAnalysisState(BranchesAnalysisState branchesAnalysisState,
			CommitDescriptor commitDescriptor) throws StorageException {
		AnalysisState previousState = branchesAnalysisState.analysisStateByBranch()
				.get(commitDescriptor.getBranchName());
		EAnalysisState oldState;
		// A stored state takes priority over parent information, so a known branch never falls
		// back to its parent's state.
		if (previousState != null) {
			oldState = previousState.getState();
		} else if (commitDescriptor instanceof ParentedCommitDescriptor parentedCommitDescriptor) {
			// A start commit always begins with initial analysis, regardless of any parent state.
			if (parentedCommitDescriptor.isStartCommit()) {
				// we always start analysis of start commits with initial analysis
				return EAnalysisState.INITIAL_ANALYSIS;
			}
			oldState = getParentsState(branchesAnalysisState, parentedCommitDescriptor);
		} else {
			// no state known and no parent information available
			return null;
		}

		EAnalysisState state;
		// Rollback analysis is sticky, and live states only lead to catchup-live analysis, so a
		// branch never returns from live to history analysis here.
		switch (oldState) {
		case ROLLBACK_ANALYSIS:
			// we always stay in rollback analysis until branch is cleared
			state = EAnalysisState.ROLLBACK_ANALYSIS;
			break;
		case LIVE_ANALYSIS, CATCHUP_LIVE_ANALYSIS:
			// after live or catchup-live analysis we continue with the catchup analysis
			state = EAnalysisState.CATCHUP_LIVE_ANALYSIS;
			break;
		default:
			// after initial or history analysis we always go to history analysis
			state = EAnalysisState.HISTORY_ANALYSIS;
			break;
		}
		return state;
	}

	private @NonNull EAnalysisState getParentsState(BranchesAnalysisState branchesAnalysisState,
			ParentedCommitDescriptor parentedCommitDescriptor) throws StorageException {
		// try to find new parent in current iteration of analysis
		AnalysisState potentialParentState = branchesAnalysisState.analysisStateByBranch()
				.get(parentedCommitDescriptor.getFirstParentCommit().getBranchName());
		// The parent branch's state from the current read is preferred; the store is read only
		// when the parent branch was not part of this update.
		if (potentialParentState != null) {
			return potentialParentState.getState();
		}
		// try to find parent in the stored states.
		potentialParentState = getAnalysisState(parentedCommitDescriptor.getFirstParentCommit().getBranchName());
		if (potentialParentState != null) {
			return potentialParentState.getState();
		}
		// else start with initial.
		return EAnalysisState.INITIAL_ANALYSIS;
	}

	private static void updateWithMinimumTimestamp(
			Map<String, CommitDescriptor> earliestUnfinishedCommitTimestampByBranch, CommitDescriptor commit) {
		earliestUnfinishedCommitTimestampByBranch.compute(commit.getBranchName(), (key, value) -> {
			if (value == null) {
				return commit;
			} else if (commit.compareTo(value) < 0) {
				return commit;
			}
			return value;
		});
	}

	/**
	 * Collect from all unfinished commits, the commit with the minimum timestamp per branch. Considers the first
	 * pre-announced commit per branch as unfinished.
	 */
	private static Map<String, CommitDescriptor> getEarliestUnfinishedTimestampsByBranch(
			Set<CommitDescriptor> unfinishedCommits, List<CommitDescriptor> preAnnouncedCommits) {
		Map<String, CommitDescriptor> earliestUnfinishedCommitTimestampByBranch = new HashMap<>();

		unfinishedCommits.forEach(
				commit -> updateWithMinimumTimestamp(earliestUnfinishedCommitTimestampByBranch, commit));
		// Pre-announced commits go through the same minimum, so a branch with only pre-announced
		// commits still counts as unfinished.
		preAnnouncedCommits.forEach(
				commit -> updateWithMinimumTimestamp(earliestUnfinishedCommitTimestampByBranch, commit));
		return earliestUnfinishedCommitTimestampByBranch;
	}

	/**
	 * Sets the analysis states for the given branches. This is a modification so only use it in runLocked(). You also
	 * need to pass the current rollback map. Be very careful about when to remove rollback timestamps.
	 */
	private void setAnalysisStates(Map<String, AnalysisState> newStates,
			HashMap<String, Long> earliestRollbackByBranch) throws StorageException {
		PairList<String, byte[]> updatedData = new PairList<>();
		for (Map.Entry<String, AnalysisState> entry : newStates.entrySet()) {
			updatedData.add(entry.getKey(), StorageUtils.serialize(entry.getValue()));
		}
		// The rollback map is written in the same put as the states, so both change together.
		updatedData.add(EARLIEST_ROLLBACK_BY_BRANCH, StorageUtils.serialize(earliestRollbackByBranch));
		store.putWithStrings(updatedData);
	}

	@TestOnly
	public void setAnalysisStateForTesting(CommitDescriptor commit, EAnalysisState analysisState)
			throws StorageException {
		store.putWithString(commit.getBranchName(), StorageUtils.serialize(
				new AnalysisState(commit.getTimestamp(), analysisState,
						UUID.fromString("00000000-1111-2222-3333-444444444444"))));
	}

	/** Sets the branch timestamp for a branch to live immediately. */
	public void setBranchToLive(String branch, long timestamp) throws StorageException {
		// This write bypasses the update lock and leaves the rollback map untouched.
		store.putWithString(branch, StorageUtils.serialize(new AnalysisState(timestamp, EAnalysisState.LIVE_ANALYSIS, null)));
	}

	private record BranchesAnalysisState(Map<String, @Nullable AnalysisState> analysisStateByBranch,
										 HashMap<String, Long> earliestRollbackByBranch) {

	}

	/**
	 * Determines whether a commit is processed based on the analysis state. If the analysis state of the commit's branch
	 * is in LIVE_ANALYSIS, the commit is considered processed. If the analysis state is in another state, the commit is
	 * considered processed if the branch's analysis state timestamp is greater than or equal to the commit's timestamp.
	 * If there is no branch state registered yet, the commit is considered unprocessed.
	 *
	 * @param commit the commit to check if it's processed
	 * @return true if the commit is processed, false otherwise
	 * @throws StorageException if an error occurs when accessing the storage or the commit has no branch name
	 */
	public boolean isCommitProcessed(UnresolvedCommitDescriptor commit) throws StorageException {
		// The branch name is the store key, so without one no state can be looked up.
		if (commit.getBranchName() == null) {
			throw new StorageException("Cannot determine if commit is processed without branch name");
		}
		AnalysisState analysisState = getAnalysisState(commit.getBranchName());
		if (analysisState == null) {
			// branch not being analyzed yet
			return false;
		}
		// Live analysis counts every commit as processed regardless of the stored timestamp,
		// including commits newer than it.
		if (analysisState.getState() == EAnalysisState.LIVE_ANALYSIS) {
			// final analysis state reached, so all commits are processed
			return true;
		}
		// A commit whose timestamp equals the analyzed timestamp counts as processed.
		return analysisState.getTimestamp() >= commit.getTimestamp();
	}

}
