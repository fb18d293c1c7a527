/*
 * Records, for one branch, which store names were written at each timestamp, and combines this
 * with the per-store completion boundaries of the base class to detect conflicts. getConflictInfo
 * checks those boundaries first, then scans the written timestamps. It reports the earliest
 * timestamp past the allowed write boundary that overlaps the trigger's transitive write stores;
 * for a privileged trigger, any such timestamp counts. The base class prunes this same map on
 * rollback and after finished jobs.
 */
package com.melnevo.core.runtime.impl.progress;

import com.melnevo.core.runtime.impl.scheduling.ScheduledJob;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Branch analysis state that tracks the set of written stores per timestamp.
 */
@IndexValueClass
public class BranchAnalysisState extends BranchAnalysisStateBase<Set<String>> {

	private static final long serialVersionUID = 1L;

	/** Mapping from timestamps to stores written at that commit. */
	private final SortedMap<Long, Set<String>> writtenStoresByTimestamp = new TreeMap<>();

	@Override
	public SortedMap<Long, Set<String>> getWrittenStoresByTimestamp() {
		return writtenStoresByTimestamp;
	}

	@Override
	public boolean updateWrittenStores(long timestamp, Set<String> writeStores, ScheduledJob nextJob) {
		// The set is created on first use; addAll returns true only when a store name is new, so
		// writing the same stores again at one timestamp reports no change.
		return writtenStoresByTimestamp.computeIfAbsent(timestamp, x -> new HashSet<>()).addAll(writeStores);
	}

	@Override
	public Optional<ProjectAnalysisProgress.ConflictInfo> getConflictInfo(CommitDescriptor schedulingCommit,
															Set<String> transitiveWriteStores, boolean isPrivilegedTrigger, @Nullable UUID rollbackId,
															long maximumAllowedWriteBoundary) {
		ProjectAnalysisProgress.ConflictInfo completionBoundaryConflict = getConflictWithCompletionBoundaryByStore(schedulingCommit, transitiveWriteStores, rollbackId, maximumAllowedWriteBoundary);
		if (completionBoundaryConflict != null) {
			return Optional.of(completionBoundaryConflict);
		}
		// TreeMap order is ascending, so the earliest conflict wins: with boundary 10, entries
		// 5:{a}, 12:{b}, 15:{a} and write stores {a}, 5 is too early, 12 has no overlap, and 15 is
		// returned.
		for (Map.Entry<Long, Set<String>> entry : writtenStoresByTimestamp.entrySet()) {
			Long writtenTimestamp = entry.getKey();
			Set<String> writeIntersection = CollectionUtils.intersectionSet(entry.getValue(), transitiveWriteStores);
			// A privileged trigger treats every later write as overlapping, even when the
			// intersection is empty.
			boolean hasWriteOverlap = isPrivilegedTrigger || !writeIntersection.isEmpty();

			// Stores written after the allowed boundary conflict if they overlap with our write stores or the
			// trigger is privileged.
			if (maximumAllowedWriteBoundary < writtenTimestamp && hasWriteOverlap) {
				String conflictDetails;
				if (isPrivilegedTrigger) {
					conflictDetails = "Conflict due to privileged trigger.";
				} else {
					conflictDetails = "Conflict due to write overlap: " + writeIntersection;
				}

				return Optional.of(new ProjectAnalysisProgress.ConflictInfo(new CommitDescriptor(schedulingCommit.getBranchName(), writtenTimestamp), conflictDetails, rollbackId));
			}
		}

		return Optional.empty();
	}
}
