package com.melnevo.core.runtime.impl.progress;

import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.progress.ProjectAnalysisProgress.ConflictInfo;
import com.melnevo.core.runtime.impl.scheduling.ScheduledJob;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Stored as a serializable value per branch. Changing fields affects reading entries written
 * earlier under serialVersionUID 1.
 */
@IndexValueClass
public abstract class BranchAnalysisStateBase<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	/*
	 * Map of a store to its completion boundary timestamp on this branch.
	 */
	private final Map<String, Long> completionBoundaryByStore = new HashMap<>();

	/** Returns the map of timestamp to write stores. Sorted ascending by timestamp. */
	public abstract SortedMap<Long, T> getWrittenStoresByTimestamp();

	/** Mark timestamp to have updated the stores. */
	public abstract boolean updateWrittenStores(long timestamp, Set<String> storesToMark, ScheduledJob job);

	/** Returns the conflict state at the given timestamp. */
	public abstract Optional<ConflictInfo> getConflictInfo(CommitDescriptor schedulingCommit,
			Set<String> transitiveWriteStores, boolean ignoreConflicts, @Nullable UUID latestCurrentlyProcessedRollbackId,
			long maximumAllowedCompletionBoundary);

	/**
	 * Discards all write store entries above a certain timestamp and lowers all completion boundaries above it to that
	 * timestamp.
	 */
	public boolean discardFutureProgress(long limitTimestamp) {
		// An AtomicBoolean is used only because a lambda cannot assign a local variable. Plain
		// access is enough, since replaceAll runs on this thread. Entries strictly above the limit
		// are removed, while the limit itself stays. For a limit of 100, key 100 is kept and key
		// 101 is dropped.
		AtomicBoolean changed = new AtomicBoolean(getWrittenStoresByTimestamp().keySet().removeIf(timestamp -> timestamp > limitTimestamp));
		// Boundaries above the limit are clamped down to the limit rather than removed. For a
		// limit of 100, a boundary of 150 becomes 100.
		completionBoundaryByStore.replaceAll((store, timestamp) -> {
			if (timestamp <= limitTimestamp) {
				return timestamp;
			}
			changed.setPlain(true);
			return limitTimestamp;
		});
		return changed.getPlain();
	}

	@Nullable
	protected ConflictInfo getConflictWithCompletionBoundaryByStore(CommitDescriptor schedulingCommit,
			Set<String> transitiveWriteStores, @Nullable UUID latestCurrentlyProcessedRollbackId, long maximumAllowedCompletionBoundary) {
		// Stores are checked in sorted order, so the store reported in a conflict is deterministic
		// when several conflict.
		for (String store : CollectionUtils.sort(transitiveWriteStores)) {
			// A store without a boundary counts as 0, so it conflicts only for a negative maximum.
			// A conflict arises only when the boundary is strictly greater than the allowed
			// maximum.
			if (maximumAllowedCompletionBoundary < completionBoundaryByStore.getOrDefault(store, 0L)) {
				return new ConflictInfo(
						new CommitDescriptor(schedulingCommit.getBranchName(), maximumAllowedCompletionBoundary),
						"Timestamp " + maximumAllowedCompletionBoundary + " is less or equal to completion boundary timestamp of the write store '" + store + "':" + completionBoundaryByStore.get(store),
						latestCurrentlyProcessedRollbackId);
			}
		}
		// No conflict was found for any store.
		return null;
	}


	/**
	 * Discards all timestamps that were not used by the job, except for the newest one. If the scheduling commit of the
	 * job is on the given branch, the completion boundary of each mutated store is set to the timestamp of that commit.
	 *
	 * @param usedTimestamps
	 *            all timestamps that the job has used.
	 * @param job
	 *            the job descriptor that caused the usedTimestamps and mutatedWriteStores.
	 * @param mutatedWriteStores
	 *            the stores written by the job.
	 * @param branchName
	 *            the name of the branch this state belongs to.
	 * @return whether anything was changed.
	 */
	public boolean discardUnusedTimestampsAndMarkStoresWritten(Set<Long> usedTimestamps, JobDescriptor job,
															   Set<String> mutatedWriteStores, String branchName) {
		// With nothing written there is no newest timestamp to keep, and the lastKey call below
		// would throw on an empty map.
		if (this.getWrittenStoresByTimestamp().isEmpty()) {
			return false;
		}

		boolean changed = false;
		CommitDescriptor schedulingCommit = job.getSchedulingCommitDescriptor();

		// Boundaries move only when the job's scheduling commit is on this branch. A null
		// scheduling commit never moves them.
		boolean stateUpdatedBecauseScriptHasSchedulingCommit = schedulingCommit != null
				&& schedulingCommit.getBranchName().equals(branchName);

		if (stateUpdatedBecauseScriptHasSchedulingCommit) {
			for (String store : mutatedWriteStores) {
				// The boundary is overwritten, not maxed, so it can move down as well as up.
				Long oldValue = completionBoundaryByStore.put(store, schedulingCommit.getTimestamp());
				changed |= oldValue == null || oldValue != schedulingCommit.getTimestamp();
			}
		}

		// The newest written timestamp is always kept, even if the job did not use it. Adding it
		// mutates the caller's set, so that set must be modifiable.
		Long biggestTimestamp = getWrittenStoresByTimestamp().lastKey();
		usedTimestamps.add(biggestTimestamp);

		// keep only the used timestamps and the newest one
		changed |= getWrittenStoresByTimestamp().keySet().retainAll(usedTimestamps);
		return changed;
	}

	@Override
	public String toString() {
		return getWrittenStoresByTimestamp().toString();
	}

}
