/*
 * Records, for each commit timestamp on a branch, which stores were written and by which trigger
 * names, and uses this record to decide whether a new job would conflict with later writes.
 * updateWrittenStores fills the timestamp-keyed map. getConflictInfo first asks the inherited
 * completion-boundary check, then scans the map in ascending timestamp order for the earliest
 * write beyond the allowed boundary that overlaps the job's write stores.
 * fromStateWithoutDebugInfo converts a state that only knew store names, filling every trigger
 * name with a fixed placeholder.
 */
package com.melnevo.core.runtime.impl.progress;

import com.melnevo.core.runtime.impl.progress.ProjectAnalysisProgress.ConflictInfo;
import com.melnevo.core.runtime.impl.scheduling.ScheduledJob;

import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

@IndexValueClass
@SuppressWarnings("javadoc")
public class BranchAnalysisStateWithDebugInfo extends BranchAnalysisStateBase<SetMap<String, String>> {

	private static final long serialVersionUID = 1L;

	private static final String CREATE_FROM_STATE_WITHOUT_DEBUGGING_TRIGGER_NAME =
			"Unknown trigger name, as debugging flag was enabled after this analysis state was written.";

	/**
	 * The TreeMap keeps timestamps ascending, so getConflictInfo returns the earliest conflicting
	 * timestamp rather than an arbitrary one.
	 */
	private final SortedMap<Long, SetMap<String, String>> writtenStoresByTimestamp = new TreeMap<>();

	@Override
	public SortedMap<Long, SetMap<String, String>> getWrittenStoresByTimestamp() {
		return writtenStoresByTimestamp;
	}

	@Override
	public boolean updateWrittenStores(long timestamp, Set<String> writeStores, ScheduledJob nextJob) {
		SetMap<String, String> writtenStoresToWritingTriggers =
				writtenStoresByTimestamp.computeIfAbsent(timestamp, x -> new SetMap<>());
		boolean changed = false;
		for (String writeStore : writeStores) {
			// The result turns true once any store gains a trigger name it did not already have;
			// ProjectAnalysisProgress persists the state only when this returns true.
			changed |= writtenStoresToWritingTriggers.add(writeStore, nextJob.getTriggerId().getName());
		}
		return changed;
	}

	@Override
	public Optional<ConflictInfo> getConflictInfo(CommitDescriptor schedulingCommit, Set<String> transitiveWriteStores,
			boolean isPrivilegedTrigger, @Nullable UUID rollbackId, long maximumAllowedWriteBoundary) {
		ConflictInfo completionBoundaryConflict = getConflictWithCompletionBoundaryByStore(schedulingCommit,
				transitiveWriteStores, rollbackId, maximumAllowedWriteBoundary);
		if (completionBoundaryConflict != null) {
			return Optional.of(completionBoundaryConflict);
		}
		// A privileged trigger that declares no write stores counts as overlapping with every
		// recorded timestamp.
		boolean privilegedWithoutDeclaredWrites = isPrivilegedTrigger && transitiveWriteStores.isEmpty();
		for (long writtenTimestamp : writtenStoresByTimestamp.keySet()) {
			SetMap<String, String> writtenStores = writtenStoresByTimestamp.get(writtenTimestamp);
			Set<String> writeIntersection = CollectionUtils.intersectionSet(writtenStores.getKeys(),
					transitiveWriteStores);
			boolean hasWriteOverlap = privilegedWithoutDeclaredWrites || !writeIntersection.isEmpty();
			// Only writes strictly after the boundary conflict: with a boundary of 100, a write at
			// 100 is ignored and a write at 101 is reported.
			if (maximumAllowedWriteBoundary < writtenTimestamp && hasWriteOverlap) {
				String conflictDetails =
						createConflictDetailsMessage(privilegedWithoutDeclaredWrites, writtenStores, writeIntersection);
				// The conflict commit is the written timestamp on the scheduling commit's branch,
				// even when the boundary came from a child branch.
				return Optional.of(new ConflictInfo(new CommitDescriptor(schedulingCommit.getBranchName(),
						writtenTimestamp), conflictDetails, rollbackId));
			}
		}
		return Optional.empty();
	}

	private static @NonNull String createConflictDetailsMessage(boolean privilegedWithoutDeclaredWrites,
			SetMap<String, String> writtenStores, Set<String> writeIntersection) {
		StringBuilder conflictDetails;
		if (privilegedWithoutDeclaredWrites) {
			conflictDetails = new StringBuilder("Conflict due to privileged trigger.");
		} else {
			// For the overlapping store "a" written by trigger "T", this builds "Conflict due to
			// write overlap: [\n\ta:\n\t\tT;\n]".
			conflictDetails = new StringBuilder("Conflict due to write overlap: [");
			for (String intersection : writeIntersection) {
				conflictDetails.append("\n\t").append(intersection).append(":");
				Set<String> conflictingTriggers = writtenStores.getCollection(intersection);
				for (String trigger : conflictingTriggers) {
					conflictDetails.append("\n\t\t").append(trigger).append(";");
				}
			}
			conflictDetails.append("\n]");
		}
		return conflictDetails.toString();
	}

	/**
	 * Creates a new {@link BranchAnalysisStateWithDebugInfo} object based on an
	 * existing {@link BranchAnalysisState} object. Since the base class does not save
	 * trigger names, the trigger names are set to a placeholder message.
	 */
	public static BranchAnalysisStateWithDebugInfo fromStateWithoutDebugInfo(BranchAnalysisState stateWithoutDebugInfo) {
		BranchAnalysisStateWithDebugInfo state = new BranchAnalysisStateWithDebugInfo();

		// Timestamps are kept unchanged; each set of store names becomes a SetMap that maps every
		// store to the placeholder trigger name.
		state.writtenStoresByTimestamp.putAll(CollectionUtils.map(stateWithoutDebugInfo.getWrittenStoresByTimestamp(),
				Function.identity(), storeNameSet -> {
					SetMap<String, String> setMap = new SetMap<>();
					for (String storeName : storeNameSet) {
						setMap.add(storeName, CREATE_FROM_STATE_WITHOUT_DEBUGGING_TRIGGER_NAME);
					}
					return setMap;
				}));

		return state;
	}
}
