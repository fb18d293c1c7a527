/*
 * Runs as a periodic maintenance job that trims log storage and related indexes across the
 * installation. execute first caps every global log index, then rebuilds the worker log digest
 * from the trimmed worker log. It repeats the same capping and digest step for each project. After
 * that it drops user activity older than two years, removes version entries for connections no
 * longer configured, and discards outdated profiler runs along with their logs. The same per-index
 * cap is applied to every log index the job purges.
 */
package com.melnevo.service.logs;

import com.melnevo.core.analysis.PeriodicMaintenanceJob;
import com.melnevo.core.analysis.trigger.MaintenanceTriggerBase;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.log.LogIndexBase;
import com.melnevo.core.log.interaction.GlobalInteractionLogIndex;
import com.melnevo.core.log.profiler.GlobalProfilerLogIndex;
import com.melnevo.core.log.service.GlobalCriticalEventServiceLogIndex;
import com.melnevo.core.log.service.GlobalServiceLogIndex;
import com.melnevo.core.log.worker.GlobalCriticalEventWorkerLogIndex;
import com.melnevo.core.log.worker.GlobalWorkerLogDigestIndex;
import com.melnevo.core.log.worker.GlobalWorkerLogIndex;
import com.melnevo.core.log.worker.ProjectCriticalEventWorkerLogIndex;
import com.melnevo.core.log.worker.ProjectWorkerLogDigestIndex;
import com.melnevo.core.log.worker.ProjectWorkerLogIndex;
import com.melnevo.core.log.worker.WorkerLogDigestIndexBase;
import com.melnevo.core.option.OptionRegistryBase;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.user.ProjectUserActivityIndex;
import com.melnevo.index.admin.profiler.RunningProfilersIndex;
import com.melnevo.index.repository.sap.abapsystem.SapVersionIndex;
import com.melnevo.service.framework.logging.LogServiceUtils;

import java.time.Period;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Trigger that cleans up old logs. */
@PeriodicMaintenanceJob(
		// at the beginning of each hour
		cronExpression = "0 * * * *")
public class OldLogsCleanupTrigger extends MaintenanceTriggerBase {

	/** The maximum number of log entries to keep on a per-severity basis. */
	private static final int MAX_LOG_ENTRIES_PER_SEVERITY = 10000;

	/**
	 * The number handed to purge on every log index; the public constructor sets it to 10000.
	 */
	private final int maxLogsToRetain;

	/**
	 * The no-argument constructor is the one the maintenance framework can instantiate, and it
	 * fixes the cap at MAX_LOG_ENTRIES_PER_SEVERITY.
	 */
	public OldLogsCleanupTrigger() {
		this(MAX_LOG_ENTRIES_PER_SEVERITY);
	}

	/**
	 * Lets the retention cap be chosen by code that can reach this private constructor.
	 */
	private OldLogsCleanupTrigger(int maxLogsToRetain) {
		this.maxLogsToRetain = maxLogsToRetain;
	}

	/** User activity entries older than this are purged. */
	private static final Period USER_ACTIVITY_PURGE_THRESHOLD = Period.ofYears(2);

	/**
	 * The order of steps matters. Each digest purge runs after its worker log has been purged, so
	 * it sees the worker log in its trimmed state.
	 */
	public void execute() throws StorageException {
		GlobalStorageSystem globalPartition = indexLayer.openGlobalStorageSystem();

		List<LogIndexBase<?, ?>> globalLogIndexes = new ArrayList<>();
		// Kept in its own variable so the same instance that gets purged is the one passed to the
		// digest purge later.
		GlobalWorkerLogIndex globalWorkerLogIndex = globalPartition.openGlobalIndex(GlobalWorkerLogIndex.class);
		globalLogIndexes.add(globalPartition.openGlobalIndex(GlobalServiceLogIndex.class));
		globalLogIndexes.add(globalPartition.openGlobalIndex(GlobalCriticalEventServiceLogIndex.class));
		globalLogIndexes.add(globalWorkerLogIndex);
		globalLogIndexes.add(globalPartition.openGlobalIndex(GlobalCriticalEventWorkerLogIndex.class));
		globalLogIndexes.add(globalPartition.openGlobalIndex(GlobalInteractionLogIndex.class));
		// Each global index is capped at maxLogsToRetain. A StorageException here aborts the rest
		// of the run, including the project purges.
		purgeIndexes(globalLogIndexes);

		WorkerLogDigestIndexBase workerLogDigestIndex = globalPartition.openGlobalIndex(GlobalWorkerLogDigestIndex.class);
		// Called after purgeIndexes so digest entries are checked against the worker log as it is
		// after trimming.
		workerLogDigestIndex.purgeRemovedEntries(globalWorkerLogIndex);

		// Visits every project registered in ProjectIndex.
		purgeProjectLogIndexes();

		ProjectUserActivityIndex projectUserActivityIndex = globalPartition
				.openGlobalIndex(ProjectUserActivityIndex.class);
		// The cutoff is computed on a ZonedDateTime because Instant cannot subtract a Period
		// measured in years; with the two-year threshold, a run at noon UTC removes entries older
		// than noon UTC on the same calendar day two years earlier.
		projectUserActivityIndex
				.purgeEntriesOlderThan(
						ZonedDateTime.now(ZoneOffset.UTC).minus(USER_ACTIVITY_PURGE_THRESHOLD).toInstant());

		SapVersionIndex sapVersionIndex = globalPartition.openGlobalIndex(SapVersionIndex.class);
		// The set passed in holds the selectors of the currently configured connections; version
		// entries for any other connection are removed.
		sapVersionIndex.removeDeletedSapConnections(getExistingSapConnectionIds());

		// Runs last, so a failure in any earlier step leaves profiler data untouched until the
		// next run.
		cleanupProfilerRunsAndTheirLogs(globalPartition);
	}

	/**
	 * Profiler runs are discarded before any logs are purged. The returned cleanup levels then
	 * tell purgeOldLogs which runs to trim and which to remove entirely.
	 */
	private static void cleanupProfilerRunsAndTheirLogs(GlobalStorageSystem globalPartition) throws StorageException {
		GlobalProfilerLogIndex profilerLogIndex = globalPartition.openGlobalIndex(GlobalProfilerLogIndex.class);
		RunningProfilersIndex runningProfilersIndex = globalPartition.openGlobalIndex(RunningProfilersIndex.class);
		// Produces two groups of runs: those whose oldest entries should be pruned, and those
		// whose logs should be deleted completely.
		RunningProfilersIndex.ProfilerLogCleanupLevels profilerRunsToClean = runningProfilersIndex.discardOutdatedProfilerRuns();
		profilerLogIndex.purgeOldLogs(profilerRunsToClean.pruneOldestEntriesFor(),
				profilerRunsToClean.purgeCompletelyFor());
	}

	private void purgeProjectLogIndexes() throws StorageException {
		// With no projects registered, the loop does nothing. A StorageException on one project
		// stops processing of all later projects.
		for (ProjectInfo project : indexLayer.openGlobalIndex(ProjectIndex.class).getAllProjectInfos()) {
			InternalProjectId projectId = project.getInternalId();
			List<LogIndexBase<?, ?>> projectIndexes = new ArrayList<>();

			// Opened once and held, so the same instance is both purged in the list and handed to
			// the digest purge below.
			ProjectWorkerLogIndex projectWorkerLogIndex = indexLayer
					.openNonHistorizedProjectIndex(ProjectWorkerLogIndex.class, project);

			// The service, critical event and interaction indexes are fetched by internal project
			// id through LogServiceUtils. The worker indexes are opened directly from the
			// ProjectInfo.
			projectIndexes.add(LogServiceUtils.getProjectServiceLogIndex(indexLayer, projectId));
			projectIndexes.add(LogServiceUtils.getProjectCriticalEventLogIndex(indexLayer, projectId));
			projectIndexes.add(LogServiceUtils.getProjectInteractionLogIndex(indexLayer, projectId));
			projectIndexes.add(projectWorkerLogIndex);
			projectIndexes.add(indexLayer.openNonHistorizedProjectIndex(ProjectCriticalEventWorkerLogIndex.class,
					project));

			purgeIndexes(projectIndexes);

			ProjectWorkerLogDigestIndex projectLogDigestIndex = indexLayer
					.openNonHistorizedProjectIndex(ProjectWorkerLogDigestIndex.class, project);
			// Must follow purgeIndexes so the digest is compared with the already trimmed worker
			// log.
			projectLogDigestIndex.purgeRemovedEntries(projectWorkerLogIndex);
		}
	}

	/**
	 * Reads every server multi-option entry for the connection option key and keeps only the
	 * selector part of each option name.
	 */
	private Set<String> getExistingSapConnectionIds() throws StorageException {
		ServerOptionIndex serverOptionIndex = indexLayer.openGlobalStorageSystem()
				.openGlobalIndex(ServerOptionIndex.class);
		Set<String> sapOptions = ServerOptionRegistry.getServerMultiOptionAll("sap.abap.system", serverOptionIndex)
				.keySet();
		// Mapping into a set collapses duplicate selectors, so each connection id appears once.
		return CollectionUtils.mapToSet(sapOptions,
				name -> OptionRegistryBase.extractOptionNameAndSelector(name).getSecond());
	}

	private void purgeIndexes(List<LogIndexBase<?, ?>> logIndexes) throws StorageException {
		for (LogIndexBase<?, ?> index : logIndexes) {
			// Every index gets the same cap; if one purge throws, the remaining indexes in the
			// list are not purged in this run.
			index.purge(maxLogsToRetain);
		}
	}
}
