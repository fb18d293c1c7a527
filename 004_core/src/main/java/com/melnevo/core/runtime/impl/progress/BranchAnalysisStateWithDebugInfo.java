/*
 * Records, for each timestamp, which stores were written and the trigger names that wrote them, so
 * conflict reports can name the triggers behind an overlap. updateWrittenStores fills the
 * timestamp-sorted map. getConflictInfo first asks the base class for a completion-boundary
 * conflict, then scans the map in ascending timestamp order for the first write past the allowed
 * boundary that overlaps, and createConflictDetailsMessage renders that overlap as text.
 * fromStateWithoutDebugInfo converts a plain state by giving every store a placeholder trigger
 * name.
 */
package com.melnevo.core.runtime.impl.progress;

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

/**
 * Variant of {@link BranchAnalysisState} that also records <em>all</em> triggers that contributed to writing a certain
 * store. This information is used for debugging purposes only.
 */
@IndexValueClass
public class BranchAnalysisStateWithDebugInfo extends BranchAnalysisStateBase<SetMap<String, String>> {

	/** Format version number. Increment, if field layout changed. */
	@SuppressWarnings("hiding")
	private static final long serialVersionUID = 1L;

	/**
	 * Each value maps a store name to the set of trigger names that wrote it at that timestamp;
	 * the TreeMap ordering makes the conflict scan meet the earliest timestamp first.
	 */
	private final SortedMap<Long, SetMap<String, String>> writtenStoresByTimestamp = new TreeMap<>();

	private static final String CREATE_FROM_STATE_WITHOUT_DEBUGGING_TRIGGER_NAME = "Unknown trigger name, as debugging flag was enabled after this analysis state was written.";

	@Override
	public SortedMap<Long, SetMap<String, String>> getWrittenStoresByTimestamp() {
		return writtenStoresByTimestamp;
	}

	@Override
	public boolean updateWrittenStores(long timestamp, Set<String> writeStores, ScheduledJob nextJob) {
		// A new timestamp gets an empty entry, so even an empty writeStores adds the key while the
		// method still returns false.
		SetMap<String, String> writtenStoresToWritingTriggers = writtenStoresByTimestamp.computeIfAbsent(timestamp,
				x -> new SetMap<>());

		boolean changed = false;
		for (String writeStore : writeStores) {
			// The result is true if any add call returned true; every store is still visited after
			// the first change.
			changed |= writtenStoresToWritingTriggers.add(writeStore, nextJob.getTriggerName());
		}
		return changed;
	}

	@Override
	public Optional<ProjectAnalysisProgress.ConflictInfo> getConflictInfo(CommitDescriptor schedulingCommit,
																		  Set<String> transitiveWriteStores,
																		  boolean isPrivilegedTrigger,
																		  @Nullable UUID rollbackId,
																		  long maximumAllowedWriteBoundary) {
		// A completion-boundary conflict takes precedence and ends the check before any written
		// timestamp is examined.
		ProjectAnalysisProgress.ConflictInfo completionBoundaryConflict = getConflictWithCompletionBoundaryByStore(
				schedulingCommit, transitiveWriteStores, rollbackId, maximumAllowedWriteBoundary);
		if (completionBoundaryConflict != null) {
			return Optional.of(completionBoundaryConflict);
		}
		for (Long l : writtenStoresByTimestamp.keySet()) {
			long writtenTimestamp = l;
			SetMap<String, String> writtenStores = writtenStoresByTimestamp.get(writtenTimestamp);
			Set<String> writeIntersection = CollectionUtils.intersectionSet(writtenStores.getKeys(),
					transitiveWriteStores);
			// A privileged trigger conflicts with any write past the boundary, even when no store
			// is shared.
			boolean hasWriteOverlap = isPrivilegedTrigger || !writeIntersection.isEmpty();
			// Only timestamps strictly after the boundary count: with a boundary of 100, a write
			// at 100 is ignored and one at 101 is reported, and the ascending key order means the
			// earliest such timestamp wins.
			if (maximumAllowedWriteBoundary < writtenTimestamp && hasWriteOverlap) {
				String conflictDetails = createConflictDetailsMessage(isPrivilegedTrigger, writtenStores, writeIntersection);
				// The reported commit pairs the scheduling commit's branch with the conflicting
				// written timestamp.
				return Optional.of(new ProjectAnalysisProgress.ConflictInfo(
						new CommitDescriptor(schedulingCommit.getBranchName(), writtenTimestamp),
						conflictDetails, rollbackId));
			}
		}
		return Optional.empty();
	}

	private static @NonNull String createConflictDetailsMessage(boolean isPrivilegedTrigger,
															   SetMap<String, String> writtenStores,
															   Set<String> writeIntersection) {
		StringBuilder conflictDetails;
		if (isPrivilegedTrigger) {
			conflictDetails = new StringBuilder("Conflict due to privileged trigger.");
		} else {
			// Each overlapping store is listed on its own indented line, followed by its triggers
			// indented one level deeper, all inside brackets.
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
	 * Timestamps are carried over unchanged through Function.identity(); only each store-name set
	 * is turned into a store-to-trigger SetMap.
	 */
	public static BranchAnalysisStateWithDebugInfo fromStateWithoutDebugInfo(
			BranchAnalysisState stateWithoutDebugInfo) {
		BranchAnalysisStateWithDebugInfo state = new BranchAnalysisStateWithDebugInfo();

		// Since we don't have data on the triggers themselves, substitute it with a placeholder trigger name
		// that tells the user we don't have this information.
		state.writtenStoresByTimestamp
				.putAll(
						CollectionUtils.map(stateWithoutDebugInfo.getWrittenStoresByTimestamp(), Function.identity(),
								storeNameSet -> {
									SetMap<String, String> setMap = new SetMap<>();
									for (String storeName : storeNameSet) {
										setMap.add(storeName,
												CREATE_FROM_STATE_WITHOUT_DEBUGGING_TRIGGER_NAME);
									}
									return setMap;
								}));
		return state;
	}
}
