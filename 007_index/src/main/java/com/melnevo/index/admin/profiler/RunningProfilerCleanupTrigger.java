/*
 * An hourly maintenance job that limits how many shut-down profiler runs the running-profilers
 * index keeps. It keeps the newest runs by last heartbeat and deletes the rest by id.
 */
package com.melnevo.index.admin.profiler;

import com.melnevo.core.analysis.PeriodicMaintenanceJob;
import com.melnevo.core.analysis.trigger.MaintenanceTriggerBase;

import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * The cron expression fires at minute zero of every hour.
 */
@PeriodicMaintenanceJob(cronExpression = "0 * * * *")
public class RunningProfilerCleanupTrigger extends MaintenanceTriggerBase {

	/** The maximum number of terminated profiler runs to be kept on this instance. */
	private static final int MAX_TERMINATED_PROFILER_RUNS_TO_KEEP = 100;

	@Override
	public void execute() throws Exception {
		// The index is opened for each run, and the static method below does the work, so tests
		// can pass in an index directly.
		RunningProfilersIndex runningProfilersIndex = indexLayer.openGlobalIndex(RunningProfilersIndex.class);
		removeShutDownProfilers(runningProfilersIndex);
	}

	@VisibleForTesting
	static void removeShutDownProfilers(RunningProfilersIndex runningProfilersIndex) throws StorageException {
		// newest first, so that the oldest runs are removed
		List<RunningProfilerInfo> allTerminatedProfilerRuns = runningProfilersIndex.getAllProfilerRuns().stream()
				.filter(RunningProfilerInfo::hasShutDown)
				.sorted(Comparator.comparingLong(RunningProfilerInfo::lastHeartbeatTimestamp).reversed())
				.toList();

		// Only runs that signaled shutdown are counted. For example, with 130 such runs sorted
		// newest first, subList(100, 130) removes the 30 oldest; with 100 or fewer, nothing is
		// removed.
		if (allTerminatedProfilerRuns.size() > MAX_TERMINATED_PROFILER_RUNS_TO_KEEP) {
			List<RunningProfilerInfo> toRemove = allTerminatedProfilerRuns.subList(MAX_TERMINATED_PROFILER_RUNS_TO_KEEP,
					allTerminatedProfilerRuns.size());
			runningProfilersIndex.removeProfilerInfos(toRemove.stream().map(RunningProfilerInfo::id).toList());
		}
	}

}
