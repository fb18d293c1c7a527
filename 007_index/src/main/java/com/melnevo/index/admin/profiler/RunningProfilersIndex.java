package com.melnevo.index.admin.profiler;

import com.google.common.collect.Sets;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Index of currently running profilers. See {@link RunningProfilerInfo} for more information.
 */
@Index(name = RunningProfilersIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED})
public class RunningProfilersIndex implements IGlobalIndex {

	/** Name of the index in the index registry. */
	/* package */ static final String INDEX_NAME = "running-profilers";

	/**
	 * We keep the logs of the 50 most recent profilers.
	 */
	private static final int NUMBER_OF_PROFILER_RUNS_TO_KEEP = 50;

	/** Delegate to which all methods are passed. */
	private final ValueIndex<RunningProfilerInfo> delegateIndex;

	/** Constructor. */
	public RunningProfilersIndex(IStore store) {
		delegateIndex = ValueIndex.forSerializable(store);
	}

	/**
	 * Returns all current profiler runs.
	 */
	public List<RunningProfilerInfo> getAllProfilerRuns() throws StorageException {
		// Returns every stored entry in one list, which discardOutdatedProfilerRuns sorts in
		// place.
		return delegateIndex.getAllEntries().extractSecondList();
	}

	/**
	 * Returns the info of the running profiler with the given ID, or null if there is none.
	 */
	public @Nullable RunningProfilerInfo getRunningProfilerInfo(UUID profilerId) throws StorageException {
		return delegateIndex.getValue(profilerId.toString());
	}

	/** Adds a new or updates an existing {@link RunningProfilerInfo}. */
	public void updateProfilerInfo(RunningProfilerInfo profilerInfo) throws StorageException {
		delegateIndex.setValue(profilerInfo.id().toString(), profilerInfo);
	}

	/** Removes the given profiler infos from the index. */
	public void removeProfilerInfos(List<UUID> profilerIds) throws StorageException {
		delegateIndex.removeValues(CollectionUtils.map(profilerIds, UUID::toString));
	}

	/** Discards infos of outdated profiler runs. */
	public ProfilerLogCleanupLevels discardOutdatedProfilerRuns() throws StorageException {
		List<RunningProfilerInfo> allProfilerRuns = getAllProfilerRuns();
		// Most recent heartbeat first, so the runs kept below are the
		// NUMBER_OF_PROFILER_RUNS_TO_KEEP newest ones; entries with equal timestamps keep no
		// defined order among themselves.
		allProfilerRuns.sort(Comparator.comparingLong(RunningProfilerInfo::lastHeartbeatTimestamp).reversed());

		Set<UUID> purgeCompletelyFor = new HashSet<>();
		if (allProfilerRuns.size() > NUMBER_OF_PROFILER_RUNS_TO_KEEP) {
			// With 53 runs this view holds indices 50 to 52, the three oldest. It is a view of
			// allProfilerRuns, so the list must not be resorted before the IDs are copied out.
			List<RunningProfilerInfo> outdatedRuns = allProfilerRuns
					.subList(NUMBER_OF_PROFILER_RUNS_TO_KEEP, allProfilerRuns.size());
			List<UUID> outdatedRunsIds = outdatedRuns.stream().map(RunningProfilerInfo::id)
					.collect(Collectors.toList());
			removeProfilerInfos(outdatedRunsIds);
			purgeCompletelyFor.addAll(outdatedRunsIds);
		}

		// The IDs are taken from the full list, including the removed runs, so the difference
		// below has to subtract them again.
		Set<UUID> allProfilerRunIds = allProfilerRuns.stream().map(RunningProfilerInfo::id)
				.collect(Collectors.toSet());
		// Every run that survives the cut gets its oldest log entries pruned; removed runs are
		// purged completely. The two sets never overlap, and together they cover all IDs read at
		// the start.
		Set<UUID> pruneOldestEntriesFor = new HashSet<>(Sets.difference(allProfilerRunIds, purgeCompletelyFor));

		return new ProfilerLogCleanupLevels(pruneOldestEntriesFor, purgeCompletelyFor);
	}

	/** Class storing the different cleanup levels for active profilers registered in the index. */
	public record ProfilerLogCleanupLevels(Set<UUID> pruneOldestEntriesFor, Set<UUID> purgeCompletelyFor) {
	}

}
