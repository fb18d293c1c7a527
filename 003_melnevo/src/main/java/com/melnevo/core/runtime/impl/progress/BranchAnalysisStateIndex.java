/*
 * Stores one analysis state per branch (timestamp, state and rollback id) in a key-value store
 * keyed by branch name, plus one reserved key that holds a map of the earliest rollback timestamp
 * per branch. Rollbacks and analysis-run updates both follow the same cycle under the same named
 * lock: read the states of a set of branches together with the reserved map through
 * getBranchesAnalysisState, work out replacement states, then write them and the map back in one
 * batch through setAnalysisStates. updateBranchAnalysisStates derives the next states from the
 * oldest finished commit and the earliest unfinished or pre-announced commit of each branch. It
 * returns only the transitions whose state actually changed. The single-branch readers and
 * setBranchToLive access the store directly without taking the lock.
 */
package com.melnevo.core.runtime.impl.progress;

import com.google.common.collect.Sets;
import com.melnevo.core.runtime.api.progress.AnalysisState;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.core.runtime.impl.rollback.RollbackTrigger;
import com.melnevo.core.runtime.impl.scheduling.ScheduledJob;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.rollback.IBranchTimestampRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.KeyValueCollectingCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.compare.ComparableUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Keeps track of the current state of branches to determine which analysis steps should be invoked next. See
 * {@link EAnalysisState} for further details.
 */
@Index(name = BranchAnalysisStateIndex.INDEX_NAME, valueClasses = {AnalysisState.class})
public class BranchAnalysisStateIndex extends IndexBase implements IProjectIndex, IBranchTimestampRollbackableIndex {

	private static final Logger LOGGER = LogManager.getLogger();
	public static final String INDEX_NAME = "branch-analysis-state-index";
	/** The key to store which is the earliest rollback for each branch */
	private static final String EARLIEST_ROLLBACK_BY_BRANCH = "###earliest-rollback-by-branch###";

	// Shared by performRollback and updateBranchAnalysisStates, so their read-modify-write cycles
	// on the branch states and the reserved map cannot interleave and overwrite each other.
	private static final String UPDATE_STATE_LOCK_NAME = "update-state";

	/**
	 * Constructor.
	 */
	public BranchAnalysisStateIndex(IStore store) {
		super(store);
	}

	// Only branches that already have a stored state are visited, because getBranchesAnalysisState
	// leaves branches without a value out of its map. Branches in the argument that were never
	// analysed therefore get no rollback state.
	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		runLocked(UPDATE_STATE_LOCK_NAME, () -> {
			Set<String> branchNames = timestampByBranch.keySet();
			BranchesAnalysisState branchesAnalysisState = getBranchesAnalysisState(branchNames);
			HashMap<String, Long> earliestRollbacksByBranch = branchesAnalysisState.earliestRollbackByBranch;
			Map<String, AnalysisState> rollbackStatesByBranch = new HashMap<>();

			branchesAnalysisState.analysisStateByBranch.forEach(
					(branch, currentState) -> performRollbackOnBranch(timestampByBranch, earliestRollbacksByBranch,
							rollbackStatesByBranch, branch, currentState, rollbackId));
			// The earliest-rollback map is written back even when no branch received a rollback
			// state, because performRollbackOnBranch may have recorded an entry for a branch that
			// is already rolling back.
			setAnalysisStates(rollbackStatesByBranch, earliestRollbacksByBranch);
		});
	}

	// Example: the branch has earliest rollback 100 and the request is 200, so it returns
	// unchanged. If the request is 50 and the stored state has timestamp 300, the branch gets a
	// state at 50 derived from its current state, and 50 becomes its earliest rollback. If the
	// stored timestamp is 30, nothing is rewound; if that branch is in ROLLBACK_ANALYSIS, 30 is
	// recorded as its earliest rollback.
	private static void performRollbackOnBranch(Map<String, Long> timestampByBranch,
												HashMap<String, Long> earliestRollbacksByBranch,
												Map<String, AnalysisState> rollbackStatesByBranch, String branch,
												AnalysisState currentBranchState, UUID rollbackId) {
		// Unboxing cannot hit null here, because the branches being visited were loaded from
		// exactly this map's key set.
		long rollbackToTimestamp = timestampByBranch.get(branch);
		// Long.MAX_VALUE as default means a branch without a recorded rollback never returns
		// early. An equal timestamp also falls through and rewrites the state.
		long existingRollbackTimestamp = earliestRollbacksByBranch.getOrDefault(branch, Long.MAX_VALUE);
		if (existingRollbackTimestamp < rollbackToTimestamp) {
			// An earlier rollback timestamp has already been set
			return;
		}
		long currentBranchStateTimestamp = currentBranchState.getTimestamp();
		if (currentBranchStateTimestamp < rollbackToTimestamp) {
			// The branch has not been analysed up to the rollback timestamp yet
			if (currentBranchState.getState() == EAnalysisState.ROLLBACK_ANALYSIS) {
				// Branch is already rolling back, so remember its current timestamp as earliest rollback
				earliestRollbacksByBranch.put(branch, currentBranchStateTimestamp);
			}
			return;
		}
		rollbackStatesByBranch.put(branch, new AnalysisState(rollbackToTimestamp,
				EAnalysisState.getAnalysisStateAfterRollback(currentBranchState.getState()), rollbackId));
		earliestRollbacksByBranch.put(branch, rollbackToTimestamp);
	}

	// Reads only this branch's key, so it sees states written by any other method. A null result
	// is what callers treat as "no state stored yet".
	@Nullable
	public AnalysisState getAnalysisState(String branch) throws StorageException {
		byte[] serializedAnalysisState = store.getWithString(branch);
		return StorageUtils.deserialize(serializedAnalysisState);
	}

	// The reserved key is appended last and everything is fetched in one call. The loop stops
	// before the last index, so the rollback map is never deserialized as an AnalysisState. This
	// relies on getWithStrings returning values in key order. Branches without a stored value are
	// left out rather than mapped to null, and a missing rollback map becomes an empty mutable
	// HashMap that callers modify in place.
	private BranchesAnalysisState getBranchesAnalysisState(
			Set<String> branches) throws StorageException {
		List<String> keys = new ArrayList<>(branches);
		keys.add(EARLIEST_ROLLBACK_BY_BRANCH);
		List<byte[]> serializedAnalysisStates = store.getWithStrings(keys);
		Map<String, @Nullable AnalysisState> analysisStatesByBranch = new HashMap<>();
		for (int i = 0; i < keys.size() - 1; i++) {
			@Nullable AnalysisState analysisState = StorageUtils.deserialize(serializedAnalysisStates.get(i));
			if (analysisState != null) {
				analysisStatesByBranch.put(keys.get(i), analysisState);
			}
		}
		HashMap<String, Long> earliestRollbackByBranch = StorageUtils.deserialize(serializedAnalysisStates.getLast());

		return new BranchesAnalysisState(analysisStatesByBranch,
				Optional.ofNullable(earliestRollbackByBranch).orElseGet(HashMap::new));
	}

	/**
	 * Updates the analysis states of the given branches based on the set of commits to process.
	 *
	 * @param branchesToUpdate          a set of branches to update the state of. There may be other branches as well, but
	 *                                  in the analysis run, only commits for the given branches need to be analyzed
	 * @param finishedCommits           the finished commits; the oldest one per branch determines the timestamp of the
	 *                                  new state
	 * @param unfinishedCommits         the commits that are not yet analyzed
	 * @param firstPreAnnouncedCommits  contains the branch start commits of pre-announced branches
	 * @param completedJob              the completed job; its rollback id is used for the new states if present
	 * @return the analysis state transitions of all branches whose state changed
	 */
	public List<BranchAnalysisStateTransition> updateBranchAnalysisStates(Set<String> branchesToUpdate,
																		  Set<ParentedCommitDescriptor> finishedCommits,
																		  Set<ParentedCommitDescriptor> unfinishedCommits,
																		  Set<CommitDescriptor> firstPreAnnouncedCommits,
																		  ScheduledJob completedJob)
			throws StorageException {
		// Unfinished and pre-announced commits of branches outside branchesToUpdate are dropped so
		// they cannot make a branch look unfinished or create a state for it.
		unfinishedCommits = CollectionUtils.filterToSet(unfinishedCommits,
				commit -> branchesToUpdate.contains(commit.getBranchName()));
		firstPreAnnouncedCommits = CollectionUtils.filterToSet(firstPreAnnouncedCommits,
				commit -> branchesToUpdate.contains(commit.getBranchName()));

		// Computed before taking the lock because these maps depend only on the arguments, not on
		// stored state.
		Map<String, IUnfinishedCommit> earliestUnfinishedTimestampsByBranch = getEarliestUnfinishedTimestampsByBranch(
				unfinishedCommits, firstPreAnnouncedCommits);
		Map<String, ParentedCommitDescriptor> oldestFinishedCommitByBranch = getOldestCommitByBranch(finishedCommits);
		List<BranchAnalysisStateTransition> transitions = new ArrayList<>();
		runLocked(UPDATE_STATE_LOCK_NAME, () -> {
			BranchesAnalysisState branchesAnalysisState = getBranchesAnalysisState(branchesToUpdate);
			Map<String, AnalysisState> newStates =
					collectNewStates(completedJob, earliestUnfinishedTimestampsByBranch, oldestFinishedCommitByBranch,
							branchesAnalysisState);
			// Removing entries equal to the stored state means an unchanged branch is neither
			// rewritten nor reported as a transition; this depends on AnalysisState equality.
			newStates.entrySet().removeIf(
					entry -> Objects.equals(branchesAnalysisState.analysisStateByBranch.get(entry.getKey()),
							entry.getValue()));
			// A branch that leaves ROLLBACK_ANALYSIS loses its earliest-rollback entry, so a later
			// rollback is no longer bounded by an old one. Branches still rolling back keep
			// theirs.
			newStates.forEach((branchName, analysisState) -> {
				if (analysisState.getState() != EAnalysisState.ROLLBACK_ANALYSIS) {
					branchesAnalysisState.earliestRollbackByBranch.remove(branchName);
				}
			});
			newStates.forEach((branchName, analysisState) -> transitions.add(
					new BranchAnalysisStateTransition(branchName, previousStateOrNull(branchesAnalysisState, branchName),
							analysisState.getState())));
			setAnalysisStates(newStates, branchesAnalysisState.earliestRollbackByBranch);
		});
		return transitions;
	}

	private static @Nullable EAnalysisState previousStateOrNull(BranchesAnalysisState branchesAnalysisState,
																String branchName) {
		@Nullable AnalysisState previousState = branchesAnalysisState.analysisStateByBranch.get(branchName);
		return previousState == null ? null : previousState.getState();
	}

	// The states are loaded a second time for the union of both branch sets, only so stored
	// rollback ids can be looked up. Next-state decisions use the branchesAnalysisState passed in.
	// A branch with finished commits gets the timestamp of its oldest finished commit. If
	// unfinished work is left, the state comes from getNextAnalysisState; otherwise the branch
	// becomes LIVE_ANALYSIS. The second loop covers branches that only have unfinished commits.
	private Map<String, AnalysisState> collectNewStates(ScheduledJob completedJob,
														Map<String, IUnfinishedCommit> earliestUnfinishedTimestampsByBranch,
														Map<String, ParentedCommitDescriptor> oldestFinishedCommitByBranch,
														BranchesAnalysisState branchesAnalysisState)
			throws StorageException {
		Map<String, AnalysisState> newStates = new HashMap<>();
		BranchesAnalysisState oldBranchesAnalysisState =
				getBranchesAnalysisState(Sets.union(oldestFinishedCommitByBranch.keySet(),
						earliestUnfinishedTimestampsByBranch.keySet()));

		// The rollback id of the job takes precedence over the one stored for the branch
		Optional<UUID> jobRollbackId = Optional.ofNullable(completedJob.getJob().getRollbackId());

		for (Map.Entry<String, ParentedCommitDescriptor> entry : oldestFinishedCommitByBranch.entrySet()) {
			ParentedCommitDescriptor commitDescriptor = entry.getValue();
			// Precedence is the job's rollback id, then the id stored for the branch, then null.
			@Nullable UUID rollbackId = jobRollbackId.orElse(
					findExistingRollbackId(oldBranchesAnalysisState, entry.getKey()).orElse(null));
			// The branch name of the descriptor equals the entry key, because
			// getOldestCommitByBranch keys its map by that name.
			if (earliestUnfinishedTimestampsByBranch.containsKey(commitDescriptor.getBranchName())) {
				@Nullable EAnalysisState nextAnalysisState = getNextAnalysisState(branchesAnalysisState,
						new IUnfinishedCommit.KnownCommit(commitDescriptor));
				if (nextAnalysisState == null) {
					LOGGER.error("Analysis state for branch " + commitDescriptor.getBranchName() +
							" is null. Should never happen, as we don't expect updates on pre-announcements.");
					continue;
				}
				newStates.put(entry.getKey(), new AnalysisState(commitDescriptor.getTimestamp(), nextAnalysisState,
						rollbackId));
			} else {
				// A rollback job leaves such a branch in its current state instead of marking it
				// live.
				if (completedJob.getJob().getTriggerId().equals(RollbackTrigger.TRIGGER_ID)) {
					// A rollback job does not set branches without unfinished commits to live
					continue;
				}
				// No unfinished commits are left on this branch, so it is live
				newStates.put(entry.getKey(),
						new AnalysisState(commitDescriptor.getTimestamp(), EAnalysisState.LIVE_ANALYSIS, rollbackId));
			}
		}

		for (Map.Entry<String, IUnfinishedCommit> entry : earliestUnfinishedTimestampsByBranch.entrySet()) {
			// Branches with finished commits were handled above. Branches with a stored state keep
			// it unchanged when nothing finished, because an unfinished commit alone does not
			// advance them.
			if (!oldestFinishedCommitByBranch.containsKey(entry.getKey()) &&
					!branchesAnalysisState.analysisStateByBranch.containsKey(entry.getKey())) {
				// Branch has unfinished commits, but neither finished commits nor a stored state yet
				UUID rollbackId = jobRollbackId.orElse(
						findExistingRollbackId(oldBranchesAnalysisState, entry.getKey()).orElse(null));
				@Nullable EAnalysisState nextAnalysisState = getNextAnalysisState(branchesAnalysisState, entry.getValue());
				if (nextAnalysisState == null) {
					// A pre-announcement alone does not create a state
					continue;
				}
				// Timestamp 0 because no commit of this branch has finished yet.
				newStates.put(entry.getKey(), new AnalysisState(0, nextAnalysisState, rollbackId));
			}
		}
		return newStates;
	}

	private static Optional<UUID> findExistingRollbackId(BranchesAnalysisState oldBranchesAnalysisState,
														 String branchName) {
		return Optional.ofNullable(oldBranchesAnalysisState.analysisStateByBranch.get(branchName))
				.map(AnalysisState::getRollbackId);
	}

	/**
	 * Calculates the oldest included {@link ParentedCommitDescriptor} per branch in a collection.
	 *
	 * @param finishedCommits descriptors of commits
	 * @return the descriptor of the oldest included commit per branch
	 */
	private static Map<String, ParentedCommitDescriptor> getOldestCommitByBranch(
			Collection<ParentedCommitDescriptor> finishedCommits) {
		// merge keeps the first commit seen for a branch, then the smaller of the two under the
		// descriptors' compareTo.
		Map<String, ParentedCommitDescriptor> result = new HashMap<>();
		for (ParentedCommitDescriptor commit : finishedCommits) {
			result.merge(commit.getBranchName(), commit, (it, other) -> ComparableUtils.min(it, other));
		}
		return result;
	}

	// Without a stored state, a start commit goes straight to INITIAL_ANALYSIS. Any other known
	// commit inherits its first parent's state through getParentsState. A pre-announcement yields
	// null. The inherited or stored state is then mapped, so a new branch forked from a
	// LIVE_ANALYSIS parent becomes CATCHUP_LIVE_ANALYSIS, and ROLLBACK_ANALYSIS stays as it is.
	private EAnalysisState getNextAnalysisState(BranchesAnalysisState branchesAnalysisState,
												IUnfinishedCommit unfinishedCommit) throws StorageException {
		EAnalysisState oldState;
		@Nullable AnalysisState previousState =
				branchesAnalysisState.analysisStateByBranch.get(unfinishedCommit.commit().getBranchName());
		if (previousState == null) {
			switch (unfinishedCommit) {
				case IUnfinishedCommit.KnownCommit(ParentedCommitDescriptor parentedCommit) when parentedCommit.isStartCommit() -> {
					return EAnalysisState.INITIAL_ANALYSIS;
				}
				case IUnfinishedCommit.KnownCommit(ParentedCommitDescriptor parentedCommit) ->
						oldState = getParentsState(branchesAnalysisState, parentedCommit);
				case IUnfinishedCommit.PreAnnouncement ignored -> {
					return null;
				}
			}
		} else {
			oldState = previousState.getState();
		}
		return switch (oldState) {
			case INITIAL_ANALYSIS, HISTORY_ANALYSIS -> EAnalysisState.HISTORY_ANALYSIS;
			case LIVE_ANALYSIS, CATCHUP_LIVE_ANALYSIS -> EAnalysisState.CATCHUP_LIVE_ANALYSIS;
			case ROLLBACK_ANALYSIS -> EAnalysisState.ROLLBACK_ANALYSIS;
		};
	}

	// The parent branch is usually not among the loaded branches, so the store is read as a
	// fallback. The INITIAL_ANALYSIS default is turned into HISTORY_ANALYSIS by the caller's
	// mapping.
	@NonNull
	private EAnalysisState getParentsState(BranchesAnalysisState branchesAnalysisState,
										   ParentedCommitDescriptor parentCommit) throws StorageException {
		@Nullable AnalysisState potentialParentState =
				branchesAnalysisState.analysisStateByBranch.get(parentCommit.getFirstParentCommit().getBranchName());
		if (potentialParentState != null) {
			return potentialParentState.getState();
		}
		potentialParentState = getAnalysisState(parentCommit.getFirstParentCommit().getBranchName());
		if (potentialParentState != null) {
			return potentialParentState.getState();
		}
		// Without a known parent state, the branch is analyzed from the beginning
		return EAnalysisState.INITIAL_ANALYSIS;
	}

	// Comparison goes through IUnfinishedCommit.compareTo on the underlying CommitDescriptor, so
	// known commits and pre-announcements compete on equal terms for the earliest slot of a
	// branch.
	private static void updateWithMinimumTimestamp(Map<String, IUnfinishedCommit> earliestUnfinishedCommitTimestampByBranch,
												   IUnfinishedCommit commit) {
		earliestUnfinishedCommitTimestampByBranch.merge(commit.commit().getBranchName(), commit,
				(existing, it) -> ComparableUtils.min(existing, it));
	}

	// A branch appears here if it has either kind of commit. The value is a PreAnnouncement only
	// when a pre-announced commit is the minimum, and in that case getNextAnalysisState yields no
	// state.
	private static Map<String, IUnfinishedCommit> getEarliestUnfinishedTimestampsByBranch(
			Set<ParentedCommitDescriptor> unfinishedCommits, Set<CommitDescriptor> preAnnouncedCommits) {
		Map<String, IUnfinishedCommit> earliestUnfinishedCommitTimestampByBranch = new HashMap<>();
		unfinishedCommits
				.forEach(commit -> updateWithMinimumTimestamp(earliestUnfinishedCommitTimestampByBranch,
						new IUnfinishedCommit.KnownCommit(commit)));
		preAnnouncedCommits
				.forEach(commit -> updateWithMinimumTimestamp(earliestUnfinishedCommitTimestampByBranch,
						new IUnfinishedCommit.PreAnnouncement(commit)));
		return earliestUnfinishedCommitTimestampByBranch;
	}

	// All branch states and the reserved map are written in a single batch, so the map stays
	// consistent with the states written alongside it.
	private void setAnalysisStates(Map<String, AnalysisState> newStates,
								   HashMap<String, Long> earliestRollbackByBranch)
			throws StorageException {
		PairList<String, byte[]> updatedData = new PairList<>();
		for (Map.Entry<String, AnalysisState> entry : newStates.entrySet()) {
			updatedData.add(entry.getKey(), StorageUtils.serialize(entry.getValue()));
		}
		updatedData.add(EARLIEST_ROLLBACK_BY_BRANCH, StorageUtils.serialize(earliestRollbackByBranch));
		store.putWithStrings(updatedData);
	}

	/**
	 * Sets the current analysis state for this branch externally; only used for testing
	 */
	@TestOnly
	public void setAnalysisStateForTesting(CommitDescriptor commit, EAnalysisState analysisState)
			throws StorageException {
		// Writes directly without the lock or the rollback map, using a constant rollback id.
		store.putWithString(commit.getBranchName(), StorageUtils.serialize(
				new AnalysisState(commit.getTimestamp(), analysisState,
						UUID.fromString("00000000-1111-2222-3333-444444444444"))
		));
	}

	// Scans the store and skips the reserved rollback-map key, since its value is a map and not an
	// AnalysisState. It collects every branch whose stored state is ROLLBACK_ANALYSIS.
	public Set<String> getBranchesInRollback() throws StorageException {
		HashSet<String> branchNames = new HashSet<>();
		var rawAnalysisStates = new PairList<byte[], byte[]>();
		store.scan("", new KeyValueCollectingCallback(rawAnalysisStates));
		for (Pair<byte[], byte[]> rawAnalysisState : rawAnalysisStates) {
			String deserializedKey = StringUtils.bytesToString(rawAnalysisState.getFirst());
			if (deserializedKey.equals(EARLIEST_ROLLBACK_BY_BRANCH)) {
				continue;
			}
			AnalysisState analysisState = StorageUtils.deserialize(rawAnalysisState.getSecond());
			if (analysisState.getState() == EAnalysisState.ROLLBACK_ANALYSIS) {
				branchNames.add(deserializedKey);
			}
		}
		return branchNames;
	}

	// Keeps the stored timestamp, or 0 if there is none, and clears the rollback id. The
	// earliest-rollback map is not touched, and a transition is returned even when the branch was
	// already live.
	public BranchAnalysisStateTransition setBranchToLive(String branch) throws StorageException {
		@Nullable AnalysisState analysisState = getAnalysisState(branch);
		store.putWithString(branch, StorageUtils.serialize(
				new AnalysisState(Optional.ofNullable(analysisState).map(AnalysisState::getTimestamp).orElse(0L),
						EAnalysisState.LIVE_ANALYSIS, null)));
		return new BranchAnalysisStateTransition(branch, analysisState == null ? null : analysisState.getState(),
				EAnalysisState.LIVE_ANALYSIS);
	}

	// analysisStateByBranch holds only branches that have a stored state. earliestRollbackByBranch
	// is a mutable map that the callers change before it is written back.
	private record BranchesAnalysisState(Map<String, @Nullable AnalysisState> analysisStateByBranch,
										 HashMap<String, Long> earliestRollbackByBranch) {
	}

	// A live branch counts every commit as processed. Otherwise the stored timestamp decides: with
	// a state at 500, a commit at 400 is processed and one at 600 is not. A branch without a
	// stored state has processed nothing.
	public boolean isCommitProcessed(UnresolvedCommitDescriptor commit) throws StorageException {
		if (commit.getBranchName() == null) {
			throw new StorageException("Cannot determine if commit is processed without branch name");
		}
		@Nullable AnalysisState analysisState = getAnalysisState(commit.getBranchName());
		if (analysisState == null) {
			return false;
		}
		if (analysisState.getState() == EAnalysisState.LIVE_ANALYSIS) {
			return true;
		}
		return analysisState.getTimestamp() >= commit.getTimestamp();
	}

	/**
	 * An unfinished commit, either known or pre-announced, ordered by the underlying commit via {@link #compareTo}.
	 */
	@NullMarked
	private sealed interface IUnfinishedCommit extends Comparable<IUnfinishedCommit> permits IUnfinishedCommit.KnownCommit,
			IUnfinishedCommit.PreAnnouncement {
		/**
		 * The commit used for ordering and for finding the branch name, whichever variant is used.
		 */
		CommitDescriptor commit();

		@Override
		default int compareTo(IUnfinishedCommit o) {
			return commit().compareTo(o.commit());
		}

		/**
		 * Exposes the inner commit of the parented descriptor, while getNextAnalysisState still
		 * reaches the parented form to check for start commits and parents.
		 */
		record KnownCommit(ParentedCommitDescriptor parentedCommit) implements IUnfinishedCommit {
			@Override
			public CommitDescriptor commit() {
				return parentedCommit.getCommit();
			}
		}

		/**
		 * The record component itself implements commit(), so no parent information is available
		 * for pre-announced commits.
		 */
		record PreAnnouncement(CommitDescriptor commit) implements IUnfinishedCommit {
		}
	}
}
