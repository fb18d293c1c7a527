package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.runtime.api.performance.PerformanceMetricsIndex;
import com.melnevo.core.runtime.api.scheduling.ESchedulerCommand;
import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.LongConsumer;
import java.util.function.LongSupplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.index.collections.DurableIdGenerator;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DurationUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Data structure for storing scheduling data (jobs, triggers and queues).
 */
public class SchedulingData {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Name of the channel used for project invalidation.
	 */
	public static final String PROJECT_INVALIDATION_CHANNEL = "project-invalidation";

	/**
	 * Data object used to contain parameters for the SET_JOB_READY scheduler command.
	 */
	public record SetJobReadyParameters(InternalProjectId projectId, CommitDescriptor schedulingCommit,
										String triggerName) {
	}

	/**
	 * The interval in which we check whether new projects exist. This is a fallback in case the
	 * {@link ProjectIndex.ProjectInfoCache} fails to notify the scheduler.
	 */
	private static final Duration PROJECT_DISCOVERY_INTERVAL = DurationUtils.ONE_MINUTE;

	/**
	 * The interval in which we report progress.
	 */
	private static final Duration PROGRESS_REPORTING_INTERVAL = DurationUtils.ONE_SECOND;

	/** The interval in which we check for analysis jobs with dead connectors. */
	private static final Duration DEAD_CONNECTOR_CHECK_INTERVAL = Duration.ofMinutes(10);

	/**
	 * Used to prevent concurrent creations of project data for the same project.
	 */
	private final Object creationLock = new Object();

	/**
	 * Map containing all project scheduling data.
	 */
	private final Map<InternalProjectId, ProjectSchedulingData> projectData = Collections.synchronizedMap(new HashMap<>());

	/**
	 * A list containing all project scheduling data. Is used to provide a fair ordering of the projects.
	 */
	private final List<ProjectSchedulingData> projectDataList = new ArrayList<>();
	/**
	 * Index of the project that has been provided last to ensure a fair ordering of projects.
	 */
	private int projectDataListIndex = 0;

	/** Scheduler-internal data for periodic trigger and jobs. */
	private final PeriodicSchedulingData periodicSchedulingData;

	/** The index layer. */
	private final IndexLayer indexLayer;

	/** The number of local worker threads used for processing jobs. */
	private final int localWorkerCount;

	/** Generator for durable IDs. */
	private final DurableIdGenerator idGenerator;

	/** The rate limits of remote resources, shared by all projects. */
	private final RateLimitingSupport rateLimitingSupport = new RateLimitingSupport();

	/**
	 * Timestamp of the last project discovery. It is reset to 0 by incoming messages to force a new discovery and set
	 * to the current time once the discovery interval has passed.
	 */
	private long lastProjectDiscoveryTimestamp = 0;
	private final Object lastProjectDiscoveryLock = new Object();

	/**
	 * This is used to determine if a progress report should be made.
	 */
	private long lastProgressReportingTimestamp = 0;
	private final Object lastProgressReportingLock = new Object();

	/**
	 * This is used determine how much time has passed since we last checked for started jobs with dead connectors.
	 */
	private long lastDeadConnectorCheckTimestamp = 0;
	private final Object lastDeadConnectorCheckLock = new Object();

	/** Tracks completed revisions. */
	private final PerformanceMetricsIndex.CompletedRevisionSupport completedRevisionSupport =
			new PerformanceMetricsIndex.CompletedRevisionSupport();

	/** Constructor. */
	/** The rate limits of remote resources, shared by all projects. */
	RateLimitingSupport getRateLimitingSupport() {
		return rateLimitingSupport;
	}

	public SchedulingData(IndexLayer indexLayer, DurableIdGenerator idGenerator, int localWorkerCount) {
		this(indexLayer, idGenerator, localWorkerCount, new PeriodicSchedulingData());
	}

	/** Constructor accepting additional dependencies for testing. */
	@VisibleForTesting
	SchedulingData(IndexLayer indexLayer, DurableIdGenerator idGenerator, int localWorkerCount, PeriodicSchedulingData periodicSchedulingData) {
		this.indexLayer = indexLayer;
		this.idGenerator = idGenerator;
		this.localWorkerCount = localWorkerCount;
		this.periodicSchedulingData = periodicSchedulingData;
		registerProjectDiscoveryListener(indexLayer);

		// The payload on this channel is the raw project ID string. Projects that are not loaded
		// on this node are ignored.
		indexLayer.getMessageBroker().registerListener(PROJECT_INVALIDATION_CHANNEL, projectId -> {
			Optional.ofNullable(projectData.get(new InternalProjectId(projectId)))
					.ifPresent(ProjectSchedulingData::markInvalid);
		});
	}

	private void registerProjectDiscoveryListener(IndexLayer indexLayer) {
		indexLayer.getMessageBroker().registerListener("scheduler-commands",
				this::handleSchedulerCommand);

		String aliasChannel = StorageCacheProvider.buildMessageChannelId(
				"__global__", ProjectIndex.ProjectInfoCache.class);

		// Any change to the project info cache resets the discovery timestamp, so the next call to
		// isProjectDiscoveryNeeded returns true instead of waiting for the one-minute fallback
		// interval.
		indexLayer.getMessageBroker().registerListener(aliasChannel, command -> {
			synchronized (lastProjectDiscoveryLock) {
				lastProjectDiscoveryTimestamp = 0L;
			}
		});
	}

	/** Parses the given scheduler command and performs the specified action. */
	private void handleSchedulerCommand(String command) {
		var parsedCommand = SchedulerCommunicator.parseSchedulerCommand(command);

		// The second element of the parsed pair has a different type for each command, so each
		// case casts it to the type that matches its command.
		switch (parsedCommand.getFirst()) {
			case RELOAD:
				String projectId = (String) parsedCommand.getSecond();
				processReloadSchedulerCommand(projectId);
				break;
			case SET_JOB_READY:
				SetJobReadyParameters parameters = (SetJobReadyParameters) parsedCommand.getSecond();
				processSetJobReadyCommand(parameters.projectId, parameters.schedulingCommit, parameters.triggerName);
				break;
			default:
				CCSMAssert.fail("Invalid scheduler command '" + command + "'.");
				break;
		}
	}

	private void processSetJobReadyCommand(InternalProjectId projectId, CommitDescriptor schedulingCommit,
										   String triggerName) {
		LOGGER.debug("Setting job '{}' on project '{}' at commit '{}' to ready now.", triggerName, projectId, schedulingCommit);
		// This assumes that data for the project is already loaded on this node; otherwise the
		// lookup returns null.
		projectData.get(projectId).rescheduleJobNow(triggerName, schedulingCommit);
	}

	/**
	 * A null project means that all projects should be rediscovered rather than reloading the
	 * triggers of one project.
	 */
	private void processReloadSchedulerCommand(@Nullable String project) {
		if (project != null) {
			ProjectSchedulingData projectSchedulingData = projectData.get(new InternalProjectId(project));
			if (projectSchedulingData != null) {
				projectSchedulingData.markForTriggerReload();
			}
		} else {
			// mark for project discovery
			synchronized (lastProjectDiscoveryLock) {
				lastProjectDiscoveryTimestamp = 0L;
			}
		}
	}

	/** Returns the data stored for given project. If it does not exist, it will be created. */
	public ProjectSchedulingData getOrCreateProjectSchedulingData(InternalProjectId projectId)
			throws StorageException, TriggerCompilationException {
		ProjectSchedulingData result = projectData.get(projectId);
		if (result != null) {
			return result;
		}

		// Double-checked creation: the unlocked lookup above serves the common case, and the
		// lookup is repeated under the lock so two threads never create data for the same project.
		// The map and the list are both updated while the lock is held.
		synchronized (creationLock) {
			result = projectData.get(projectId);
			if (result == null) {
				result = new ProjectSchedulingData(projectId, indexLayer, idGenerator, completedRevisionSupport, this);
				projectData.put(projectId, result);
				synchronized (projectDataList) {
					projectDataList.add(result);
				}
			}
			return result;
		}
	}

	/**
	 * Runs the given consumer on all valid projects, ensuring that partially locked projects are executed last.
	 */
	public void runOnAllProjects(Consumer<ProjectSchedulingData> action) {
		// This iterates over a copy, so the action may add or remove projects without affecting
		// the loop.
		var projects = getProjectSchedulingDataSnapshot();
		var secondRun = new ArrayList<ProjectSchedulingData>();

		for (ProjectSchedulingData project : projects) {
			if (project.isInvalid()) {
				continue;
			}
			if (project.isPartiallyLocked()) {
				secondRun.add(project);
				continue;
			}
			action.accept(project);
		}

		// Validity is checked again because a project may have been invalidated while the first
		// pass ran.
		for (ProjectSchedulingData project : secondRun) {
			if (!project.isInvalid()) {
				action.accept(project);
			}
		}
	}

	/** Checks whether enough time has passed since the last project discovery to justify another one. */
	public boolean isProjectDiscoveryNeeded() {
		return checkTimeHasPassed(PROJECT_DISCOVERY_INTERVAL, () -> lastProjectDiscoveryTimestamp,
				timestamp -> lastProjectDiscoveryTimestamp = timestamp, lastProjectDiscoveryLock);
	}

	/**
	 * Check if enough time has passed and stores the updated time.
	 *
	 * @param amountOfTimePassed the amount of time which has passed.
	 * @param lastTimestampGetter a lambda returning the last point in time.
	 * @param lastTimestampSetter a lambda setting the point in time when it gets called.
	 * @param lock the lock guarding the timestamp.
	 * @return whether the given time has passed since the time provided by the lastTimestampGetter.
	 */
	private static boolean checkTimeHasPassed(Duration amountOfTimePassed, LongSupplier lastTimestampGetter, LongConsumer lastTimestampSetter, Object lock) {
		// The current time is read before the lock is taken. The timestamp is updated only when
		// the interval has passed, so exactly one of several concurrent callers gets true for each
		// interval.
		var now = System.currentTimeMillis();
		synchronized (lock) {
			// A timestamp of 0 always counts as elapsed, which is how the message listeners and
			// invalidateProject force the next check to return true.
			var result = (now - lastTimestampGetter.getAsLong()) > amountOfTimePassed.toMillis();
			if (result) {
				lastTimestampSetter.accept(now);
				return true;
			}
		}
		return false;
	}

	/** The scheduler-internal data belonging to periodic jobs and triggers. */
	public PeriodicSchedulingData getPeriodicSchedulingData() {
		return periodicSchedulingData;
	}

	/** Checks whether enough time has passed to send a progress report. */
	public boolean isProgressReportingNeeded() {
		return checkTimeHasPassed(PROGRESS_REPORTING_INTERVAL, () -> lastProgressReportingTimestamp,
				timestamp -> lastProgressReportingTimestamp = timestamp, lastProgressReportingLock);
	}

	/**
	 * Checks whether enough time has passed to trigger the dead connector check again. If so, the appropriate
	 * timestamps are updated.
	 */
	public boolean isDeadConnectorCheckNeeded() {
		return checkTimeHasPassed(DEAD_CONNECTOR_CHECK_INTERVAL, () -> lastDeadConnectorCheckTimestamp,
				timestamp -> lastDeadConnectorCheckTimestamp = timestamp, lastDeadConnectorCheckLock);
	}

	/**
	 * Updates the last dead connector check timestamp without checking if the interval has elapsed. Use
	 * {@link #isDeadConnectorCheckNeeded()} to determine whether a check should be done.
	 */
	public void updateLastDeadConnectorCheckTimesteamp() {
		// This sets the timestamp without taking its lock, unlike the check in checkTimeHasPassed.
		lastDeadConnectorCheckTimestamp = System.currentTimeMillis();
	}

	/** Returns the number of projects currently managed by the scheduler. */
	public int getProjectCount() {
		return projectData.size();
	}

	/**
	 * Returns the first unlocked project among the scheduled projects matching the given filter.
	 *
	 * @param schedulingFilter filter to limit the scheduling scope
	 * @param firstCall whether this is the first call, in which case maintenance jobs may be preferred
	 */
	public Optional<ProjectSchedulingData> getNextUnlockedProject(ProjectSchedulingFilter schedulingFilter, boolean firstCall) {
		LOGGER.traceEntry("Get next unlocked project. Scheduling filter: {} First call: {}", schedulingFilter, firstCall);

		// Only the first call of a round prefers maintenance, so later calls in the same round
		// fall through to the fair rotation over all projects.
		if (firstCall && (projectData.containsKey(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID))) {
			// check and prefer maintenance jobs
			var maintenanceProject = projectData.get(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID);
			if (shouldPreferMaintenanceJobs(maintenanceProject, schedulingFilter)) {
				LOGGER.trace("Exit with: {}", maintenanceProject::getPublicProjectId);
				return Optional.of(maintenanceProject);
			}
		}

		synchronized (projectDataList) {
			// The index can be stale after projects were removed from the list, so it is reset
			// before use; with an empty list the loop below never runs and the result is empty.
			if (projectDataListIndex >= projectDataList.size()) {
				projectDataListIndex = 0;
			}

			// Each iteration consumes one slot and advances the shared index, so one full lap
			// visits every project once, and the next call resumes after the project returned this
			// time. Example: with 3 projects and the index at 2, the order tried is 2, 0, 1.
			for (int i = 0; i < projectDataList.size(); i++) {
				ProjectSchedulingData result = projectDataList.get(projectDataListIndex);
				projectDataListIndex = (projectDataListIndex + 1) % projectDataList.size();

				LOGGER.trace("Trying project {} ({})", result::getPublicProjectId, result::getInternalProjectId);

				if (!schedulingFilter.isSchedulable(result.getInternalProjectId())) {
					LOGGER.trace("Not schedulable by filter");
					continue;
				}

				boolean partiallyLocked = result.isPartiallyLocked();
				if (partiallyLocked || result.isInvalid()) {
					LOGGER.trace("Not schedulable because partiallyLocked ({}) or invalid ({})", partiallyLocked, result.isInvalid());
					continue;
				}
				// The selected project is returned without being locked here; this method only
				// filters out projects that are partially locked or invalid.
				return LOGGER.traceExit("Exit with: {}", Optional.of(result));
			}
		}

		return LOGGER.traceExit("Unable to find unlocked project: {}", Optional.empty());
	}

	private boolean shouldPreferMaintenanceJobs(ProjectSchedulingData maintenanceProject, ProjectSchedulingFilter filter) {
		if (maintenanceProject.isPartiallyLocked() ||
				!filter.isSchedulable(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID)) {
			return false;
		}
		int runningMaintenanceProjects = maintenanceProject.getAssignedJobCount();
		// Maintenance may take at most half of the local workers, but never fewer than one.
		// Example: 5 workers give a limit of 2, and 1 worker gives a limit of 1.
		int maxMaintenanceJobs = Math.max(1, localWorkerCount / 2);
		return runningMaintenanceProjects < maxMaintenanceJobs;
	}

	/**
	 * Synchronizes the scheduled projects with the given expected projects: creates data for expected projects that
	 * are ready and removes data for projects that are no longer expected.
	 */
	public void synchronizeProjects(Set<InternalProjectId> expectedProjects) throws StorageException, TriggerCompilationException {
		// Projects whose index schema is not yet stored are skipped here and are picked up by a
		// later synchronization once they are ready.
		for (var projectId : expectedProjects) {
			if (isProjectReady(projectId)) {
				getOrCreateProjectSchedulingData(projectId);
			}
		}

		// The removal loop only deletes from the map and never from the list it iterates, which
		// avoids a concurrent modification of the list. The list is then rebuilt from the map, so
		// both hold the same projects afterwards. The rebuilt list follows the map's iteration
		// order, not the creation order.
		synchronized (projectDataList) {
			for (var projectEntry : projectDataList) {
				if (!expectedProjects.contains(projectEntry.getInternalProjectId())) {
					projectData.remove(projectEntry.getInternalProjectId());
				}
			}

			projectDataList.clear();
			projectDataList.addAll(projectData.values());
		}
	}

	/**
	 * A project is considered ready as soon as the {@link IndexSchema} is saved within the store.
	 */
	private boolean isProjectReady(InternalProjectId projectId) throws StorageException {
		// The maintenance project is not checked against the store.
		if (SchedulingConstants.isMaintenance(projectId)) {
			// Special case: maintenance is always ready
			return true;
		}
		// Readiness is the presence of the IndexSchema entry, keyed by its class name, in the
		// project's "_meta" store.
		return indexLayer.openRawProjectStorageSystem(projectId)
				.openStore("_meta")
				.get(StringUtils.stringToBytes(IndexSchema.class.getName())) != null;
	}

	/**
	 * Returns true if there is a nonperiodic job that is either ready to run now, assigned to this node or is in the
	 * process of being assigned.
	 */
	public boolean hasNonperiodicJobsScheduled() throws TriggerCompilationException {
		for (var project : getProjectSchedulingDataSnapshot()) {
			// Jobs already assigned to this node count as scheduled, even when no nonperiodic job
			// is waiting in the queue.
			if (project.getAssignedJobCount() > 0 || project.hasNonperiodicJobsScheduled()) {
				return true;
			}
		}

		return false;
	}

	/** Returns the length of the combined job queues of all projects. */
	public int getOverallJobQueueSize() {
		return getProjectSchedulingDataSnapshot().stream().mapToInt(ProjectSchedulingData::getJobQueueSize).sum();
	}

	/** Returns the length of the combined delayed job queues of all projects. */
	public int getOverallDelayedJobQueueSize() {
		return getProjectSchedulingDataSnapshot().stream().mapToInt(ProjectSchedulingData::getDelayedJobQueueSize).sum();
	}

	/** Returns the currently assigned jobs on all projects. */
	public List<JobDescriptor> getOverallAssignedJobs() {
		var assignedJobs = new ArrayList<JobDescriptor>();

		for (var projectSchedulingData : getProjectSchedulingDataSnapshot()) {
			assignedJobs.addAll(projectSchedulingData.getAssignedJobs());
		}

		return assignedJobs;
	}

	/** Returns a snapshot of the current state of loaded projects. */
	public List<ProjectSchedulingData> getProjectSchedulingDataSnapshot() {
		synchronized (projectDataList) {
			return new ArrayList<>(projectDataList);
		}
	}

	/** Returns support for tracking completed revisions. */
	public PerformanceMetricsIndex.CompletedRevisionSupport getCompletedRevisionSupport() {
		return completedRevisionSupport;
	}

	/** Invalidates all in-memory data for the given project ID and trigger its removal from the scheduling. */
	public void invalidateProject(InternalProjectId projectId) {
		synchronized (projectDataList) {
			// The map entry and the list entry are removed under the same lock, so readers of the
			// snapshot never see a project that has left the map.
			if (projectData.remove(projectId) != null) {
				projectDataList.removeIf(it -> projectId.equals(it.getInternalProjectId()));
			}
		}
		// Resetting the timestamp forces a project discovery on the next check.
		lastProjectDiscoveryTimestamp = 0L;
	}
}
