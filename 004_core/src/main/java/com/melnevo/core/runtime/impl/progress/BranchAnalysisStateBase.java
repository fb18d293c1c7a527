package com.melnevo.core.runtime.impl.progress;

import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.trigger.ITrigger;
import com.melnevo.core.runtime.impl.scheduling.ScheduledJob;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Represents a base branch analysis state for a certain branch.
 * <p>
 * These states are used to determine if scheduling an analysis run is appropriate and can be safely run.
 *
 * @param <T> The data type for the stores
 */
@IndexValueClass
public abstract class BranchAnalysisStateBase<T> implements Serializable {

	/**
	 * Subclasses are serialized with this base, so this map is part of the stored form.
	 */
	private static final long serialVersionUID = 1L;

	/** Completion boundary per store, i.e. the scheduling timestamp of the last job that marked the store written. */
	private final Map<String, Long> completionBoundaryByStore = new HashMap<>();

	/** Returns stores written per timestamp/revision */
	public abstract SortedMap<Long, T> getWrittenStoresByTimestamp();

	/**
	 * Updates the written stores
	 * @param timestamp		 timestamp/revision
	 * @param writeStores	 stores this job writes to
	 * @param nextJob		 the next scheduled analysis job
	 * @return true, if changed stores
	 */
	public abstract boolean updateWrittenStores(long timestamp, Set<String> writeStores, ScheduledJob nextJob);

	/**
	 * Gets information about any possible future conflicts caused by a concurrently running analysis trigger.
	 *
	 * @param schedulingCommit the commit descriptor that marks the place in the commit history at which the analysis is
	 *                         initiated.
	 * @param transitiveWriteStores the union of all write stores the trigger is declared to write to and all stores that are transitively depending on the declared stores.
	 * @param isPrivilegedTrigger   is the trigger privileged
	 * @param rollbackId            the current rollback ID, may be null
	 * @param maximumAllowedWriteBoundary maximum allowed timestamp for writes to trigger run
	 * @return the empty optional if there are no conflicts, an optional with conflict information otherwise
	 */
	public abstract Optional<ProjectAnalysisProgress.ConflictInfo> getConflictInfo(
			CommitDescriptor schedulingCommit,
			Set<String> transitiveWriteStores,
			boolean isPrivilegedTrigger, @Nullable UUID rollbackId, long maximumAllowedWriteBoundary);

	/**
	 * Ignores future possible violations if a rollback occurs, removes all timestamps after rollbackTimestamp.
	 * <p>
	 * {@link #completionBoundaryByStore} is also capped at rollbackTimestamp for all stores with a
	 * {@link #completionBoundaryByStore} timestamp > rollbackTimestamp.
	 *
	 * @param rollbackTimestamp rollback to and including this timestamp, writes stores in that timestamps will be kept
	 * @return true if anything was changed
	 */
	public boolean discardFutureProgress(long rollbackTimestamp) {
		// AtomicBoolean only lets the replaceAll lambda set the flag; there is no concurrency
		// involved.
		AtomicBoolean changed = new AtomicBoolean(getWrittenStoresByTimestamp().keySet().removeIf(timestamp -> timestamp > rollbackTimestamp));
		completionBoundaryByStore.replaceAll((store, timestamp) -> {
			// Boundaries at or before the rollback stay; later ones are pulled back to the
			// rollback timestamp rather than removed.
			if (timestamp <= rollbackTimestamp) {
				return timestamp;
			}
			changed.setPlain(true);
			return rollbackTimestamp;
		});

		return changed.getPlain();
	}

	/**
	 * Gets information about conflicts for a certain store and timestamp in the completion boundary tracking.
	 *
	 * @param schedulingCommit the commit descriptor that marks the place in the commit history at which the analysis is
	 *                         initiated.
	 * @param transitiveWriteStores the union of all write stores the trigger is declared to write to and all stores that are transitively depending on the declared stores.
	 * @param rollbackId            the current rollback ID, may be null
	 * @param maximumAllowedCompletionBoundary maximum allowed timestamp for writes to trigger run
	 * @return a {@link ProjectAnalysisProgress.ConflictInfo} instance if there is a conflict, null otherwise
	 */
	protected ProjectAnalysisProgress.@Nullable ConflictInfo getConflictWithCompletionBoundaryByStore(CommitDescriptor schedulingCommit, Set<String> transitiveWriteStores, @Nullable UUID rollbackId, long maximumAllowedCompletionBoundary) {
		// Sorted so the same store is reported first for the same input, keeping the message
		// deterministic.
		for (String store : CollectionUtils.sort(transitiveWriteStores)) {
			// A store never marked as written has boundary 0, so it conflicts only when the
			// allowed boundary is negative.
			if (maximumAllowedCompletionBoundary < completionBoundaryByStore.getOrDefault(store, 0L)) {
				// The message says "less or equal", but the check only fires on strictly less.
				return new ProjectAnalysisProgress.ConflictInfo(new CommitDescriptor(schedulingCommit.getBranchName(), maximumAllowedCompletionBoundary),
						"Timestamp " + maximumAllowedCompletionBoundary + " is less or equal to completion boundary timestamp of the write store '" +
								store + "':" + completionBoundaryByStore.get(store), rollbackId);
			}
		}

		return null;
	}

	/**
	 * Removes all timestamps from {@link #getWrittenStoresByTimestamp()} that are not in the used timestamps, always
	 * keeping the newest timestamp. If the job was scheduled on the given branch, the completion boundary of the
	 * trigger's write stores is set to the job's scheduling timestamp.
	 *
	 * @param usedTimestamps timestamps to keep; the newest written timestamp is added to this set
	 * @param jobDescriptor  job descriptor for the current job, {@link JobDescriptor#getSchedulingCommit()} is used to
	 *                       check if the job has been scheduled on the correct branch
	 * @param trigger        the current trigger
	 * @param branchName     the expected branch name
	 * @return true if anything was changed
	 */
	public boolean discardUnusedTimestampsAndMarkStoresWritten(Set<Long> usedTimestamps, JobDescriptor jobDescriptor, ITrigger trigger, String branchName) {
		// Returning early also avoids lastKey(), which throws on an empty map.
		if (getWrittenStoresByTimestamp().isEmpty()) {
			// Nothing has been written, so there is nothing to discard.
			return false;
		}

		boolean changed = false;
		// Jobs with no scheduling commit or one from another branch leave the completion
		// boundaries unchanged.
		if (jobDescriptor.getSchedulingCommit() != null && jobDescriptor.getSchedulingCommit().getBranchName().equals(branchName)) {
			for (String store : trigger.getWriteStores()) {
				Long oldValue = completionBoundaryByStore.put(store, jobDescriptor.getSchedulingCommit().getTimestamp());
				// The unboxed timestamp is compared with the Long, so equality is numeric, not by
				// reference.
				changed |= oldValue == null || oldValue != jobDescriptor.getSchedulingCommit().getTimestamp();
			}
		}

		Long maxTimestamp = getWrittenStoresByTimestamp().lastKey();
		// Adding to the caller's set changes it. This keeps the newest entry, so it is never
		// discarded.
		usedTimestamps.add(maxTimestamp);
		// Example: with written timestamps 5, 8 and 12, and used timestamps {5}, the entries kept
		// are 5 and 12.
		changed |= getWrittenStoresByTimestamp().keySet().retainAll(usedTimestamps);
		return changed;
	}

	@Override
	public String toString() {
		return getWrittenStoresByTimestamp().toString();
	}
}
