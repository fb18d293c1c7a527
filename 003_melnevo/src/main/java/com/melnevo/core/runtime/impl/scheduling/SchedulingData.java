package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.runtime.api.performance.PerformanceMetricsIndex;
import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.worker.EWorkerLane;
import com.melnevo.core.runtime.impl.worker.WorkerIndex;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.LongConsumer;
import java.util.function.LongSupplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.index.collections.DurableIdGenerator;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.date.DurationUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Data needed for scheduling jobs, consolidated into one class.
 */
public class SchedulingData {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Channel for cross-server project invalidation messages. */
	public static final String PROJECT_INVALIDATION_CHANNEL = "project-invalidation";

	/**
	 * How frequently discovery of new projects should be attempted if no {@link ISchedulerCommand.Reload} command has
	 * been received during the time.
	 */
	private static final Duration PROJECT_DISCOVERY_INTERVAL = DurationUtils.ONE_MINUTE;

	/**
	 * How frequently progress should be written to the database (if we know the current progress).
	 */
	private static final Duration PROGRESS_REPORTING_INTERVAL = DurationUtils.ONE_SECOND;

	/** The interval between checks for dead uploader and analysis connectors. */
	private static final Duration DEAD_CONNECTOR_CHECK_INTERVAL = Duration.ofMinutes(10);

	/**
	 * Maximum age of a cached scheduling filter before it is re-read from the database. Bounds how stale a cached
	 * filter may be when a filter change happens without a corresponding modification-stamp bump.
	 */
	private static final Duration SCHEDULING_FILTER_CACHE_DURATION = DurationUtils.ONE_SECOND;

	/**
	 * A lock that makes sure that when checking, whether scheduling data for a project already exists, we don't end up
	 * creating it twice, in case other threads concurrently run this check and also find that no scheduling data exists
	 * for that project yet.
	 */
	private final Object creationLock = new Object();

	/**
	 * All projects, in priority order: the maintenance project (if present) comes first, followed by all other projects
	 * in {@link InternalProjectId} order. This TreeMap form is used while the map content is being modified (see
	 * {@link #rebuildProjectDataList()}), while {@link #projectDataList} is a thread-safe, immutable snapshot used for
	 * read-only access.
	 */
	private final NavigableMap<InternalProjectId, ProjectSchedulingData> projectData = Collections.synchronizedNavigableMap(
			new TreeMap<>(
					Comparator.<InternalProjectId, Integer>comparing(
							projectId -> SchedulingConstants.isMaintenance(projectId) ? 0 : 1).thenComparing(Comparator.naturalOrder())));

	/**
	 * Immutable snapshot of {@link #projectData}, in the same priority order, rebuilt whenever the underlying map is
	 * modified. Can be read by multiple threads without any locking. Must not be modified.
	 */
	private volatile UnmodifiableList<ProjectSchedulingData> projectDataList = CollectionUtils
			.asUnmodifiable(new ArrayList<>());

	/**
	 * Per worker lane, stores the position up to which the last worker of that lane went through {@link #projectData}.
	 * This is used as a starting point for the next worker (or in fact the next job) of that lane to avoid always
	 * starting {@link #projectData} from the same start.
	 */
	private final AtomicIntegerArray projectDataListIndexForLane = new AtomicIntegerArray(EWorkerLane.ALL.length);

	/**
	 * Monotonically increasing counter, incremented whenever scheduling state changes outside of a project's own
	 * {@link ProjectSchedulingData#getModificationStamp()} value (i.e. when the projects view changes or when a filter
	 * is changed). Used as a liveness signal for idle workers waiting for new jobs.
	 */
	private final AtomicLong crossProjectModificationStamp = new AtomicLong();

	/**
	 * The scheduling filter as of the last read from the database, together with the
	 * {@link WorkerIndex.SchedulingFilterAccess#getModificationStamp()} value and timestamp at which it was read.
	 * Caching this avoids re-reading and deserializing the filter from the database on every scheduling iteration of
	 * every worker. A cache hit requires that no filter change has been registered since the last read (by comparing
	 * modification stamps) - otherwise a filter update received via a message elsewhere would only be picked up after
	 * {@link #SCHEDULING_FILTER_CACHE_DURATION}. A record is used so the three fields can be updated atomically and
	 * safely by multiple threads.
	 */
	private volatile @Nullable CachedSchedulingFilter cachedSchedulingFilter = null;

	/** Overall services for loading projects. */
	private final IndexLayer indexLayer;

	/** Number of workers per lane. Only used in {@link #shouldPreferMaintenanceJobs} right now. */
	private final Map<EWorkerLane, Integer> workerCount;

	/** The wall clock time at which the last project discovery took place. */
	private long lastProjectDiscoveryTimestamp = 0;

	/** A lock to prevent that two worker threads try to trigger project discovery at the same time. */
	private final Object lastProjectDiscoveryLock = new Object();

	/** Data for periodic scheduling. */
	private final PeriodicSchedulingData periodicSchedulingData;

	/** The wall clock time at which progess was last written to the database. */
	private long lastProgressReportingTimestamp = 0L;

	/**
	 * A lock to prevent that two threads try to update the progess on a running job at the same time.
	 */
	private final Object lastProgressReportingLock = new Object();

	/** The wall clock time at which the last dead uploader check took place. */
	private long lastDeadConnectorCheckTimestamp = 0L;

	/** A lock to ensure only one thread runs the dead connector check. */
	private final Object lastDeadConnectorCheckLock = new Object();

	/** ID-generator for new {@link InternalRevisionId}s. */
	private final DurableIdGenerator idGenerator;

	/** Supports adding revisions to completed storages. */
	private final PerformanceMetricsIndex.CompletedRevisionSupport completedRevisionSupport = new PerformanceMetricsIndex.CompletedRevisionSupport();

	/** Stores rate limits in memory for the {@link Scheduler} to use */
	private final RateLimitingSupport rateLimitingSupport;

	/**
	 * Creates a new scheduling data instance.
	 *
	 * @param numberOfWorkers
	 *            total number of workers available for the different lanes
	 */
	public SchedulingData(IndexLayer indexLayer, DurableIdGenerator idGenerator,
						  Map<EWorkerLane, Integer> numberOfWorkers) {
		this(indexLayer, idGenerator, numberOfWorkers, new PeriodicSchedulingData());
	}

	/** Creates a new scheduling data instance with given periodic scheduling data. */
	@VisibleForTesting
	SchedulingData(IndexLayer indexLayer, DurableIdGenerator idGenerator,
				   Map<EWorkerLane, Integer> numberOfWorkers, PeriodicSchedulingData periodicSchedulingData) {
		this.indexLayer = indexLayer;
		this.idGenerator = idGenerator;
		this.workerCount = numberOfWorkers;
		this.periodicSchedulingData = periodicSchedulingData;
		rateLimitingSupport = new RateLimitingSupport();
		registerProjectDiscoveryListener(indexLayer);
		indexLayer.getMessageBroker().registerListener(PROJECT_INVALIDATION_CHANNEL, projectId -> {
			// Invalidation messages for projects unknown on this server are ignored.
			Optional.ofNullable(projectData.get(new InternalProjectId(projectId))).ifPresent(ProjectSchedulingData::markInvalid);
		});
	}

	/**
	 * Registers the listeners necessary for getting reload commands to be notified of changes in the projects.
	 */
	private void registerProjectDiscoveryListener(IndexLayer indexLayer) {
		indexLayer.getMessageBroker().registerListener("scheduler-commands", this::handleSchedulerCommand);

		String aliasChannel = StorageCacheProvider.buildMessageChannelId("__global__",
				ProjectIndex.ProjectInfoCache.class);
		indexLayer.getMessageBroker().registerListener(aliasChannel, (message) -> {
			synchronized (lastProjectDiscoveryLock) {
				// A zero timestamp makes the next isProjectDiscoveryNeeded call return true,
				// forcing discovery as soon as the project info cache changes.
				lastProjectDiscoveryTimestamp = 0;
			}
		});
	}

	private void handleSchedulerCommand(String command) {
		switch (ISchedulerCommand.deserialize(command)) {
			case ISchedulerCommand.Reload reload -> processReloadSchedulerCommand(reload);
			case ISchedulerCommand.JobReady jobReady -> processSetJobReadyCommand(jobReady);
		}
	}

	private void processSetJobReadyCommand(ISchedulerCommand.JobReady payload) {
		LOGGER.debug("Setting job '{}' on project '{}' at commit '{}' to ready now.",
				payload.triggerId(), payload.projectId(), payload.commit());
		// Assumes the project's scheduling data already exists on this server; a project not
		// present in the map fails with a NullPointerException here.
		this.projectData.get(payload.projectId()).rescheduleJobNow(payload.triggerId(), payload.commit());
	}

	private void processReloadSchedulerCommand(ISchedulerCommand.Reload payload) {
		InternalProjectId projectId = payload.projectId();
		// A reload naming a project only marks that project's triggers for reload; a reload
		// without a project forces a full project discovery instead.
		if (projectId != null) {
			ProjectSchedulingData projectSchedulingData = projectData.get(projectId);
			if (projectSchedulingData != null) {
				projectSchedulingData.markForTriggerReload();
			}
		} else {
			synchronized (lastProjectDiscoveryLock) {
				lastProjectDiscoveryTimestamp = 0;
			}
		}
	}

	/** Returns the scheduling data for a project, creating it if it does not already exist. */
	public ProjectSchedulingData getOrCreateProjectSchedulingData(
			InternalProjectId projectId) throws StorageException, TriggerCompilationException {
		ProjectSchedulingData result = projectData.get(projectId);
		if (result != null) {
			return result;
		}

		// Double-checked creation: the unlocked lookup serves the common case cheaply, and the
		// lookup under creationLock ensures that two threads racing for the same missing project
		// build only one instance.
		synchronized (creationLock) {
			result = projectData.get(projectId);
			if (result != null) {
				return result;
			}

			// If construction throws, nothing is put into the map, so a later call retries the
			// creation.
			result = new ProjectSchedulingData(projectId, indexLayer, idGenerator, completedRevisionSupport, this);
			projectData.put(projectId, result);
			rebuildProjectDataList();
			return result;
		}
	}

	/**
	 * Adds the given project scheduling data directly to the list of projects without requiring any validation. This
	 * method is meant for testing purposes.
	 */
	@VisibleForTesting
	void addProjectSchedulingData(ProjectSchedulingData projectSchedulingData) {
		this.projectData.put(projectSchedulingData.getInternalProjectId(), projectSchedulingData);
		rebuildProjectDataList();
	}

	/**
	 * Runs the given {@link Consumer} on all {@link ProjectSchedulingData} objects. In order to prevent situations
	 * where parts of a project are waiting on other parts of a project to finish (for the same revision) partially
	 * locked projects are {@link Consumer#accept accepted} last!
	 */
	public void runOnAllProjects(Consumer<ProjectSchedulingData> action) {
		List<ProjectSchedulingData> projects = getProjectSchedulingDataSnapshot();
		List<ProjectSchedulingData> secondRun = new ArrayList<>();
		// Invalid projects are skipped here and checked again before the second pass, because a
		// project may be marked invalid by a message while the first pass runs.
		for (ProjectSchedulingData project : projects) {
			if (project.isInvalid()) {
				continue;
			}
			if (project.isPartiallyLocked()) {
				secondRun.add(project);
			} else {
				action.accept(project);
			}
		}
		for (ProjectSchedulingData project : secondRun) {
			if (!project.isInvalid()) {
				action.accept(project);
			}
		}

	}

	/**
	 * Returns whether we need to perform project discovery. See {@link #PROJECT_DISCOVERY_INTERVAL}.
	 */
	public boolean isProjectDiscoveryNeeded() {
		return checkTimeHasPassed(PROJECT_DISCOVERY_INTERVAL, () -> lastProjectDiscoveryTimestamp,
				timestamp -> lastProjectDiscoveryTimestamp = timestamp, lastProjectDiscoveryLock);
	}

	private static boolean checkTimeHasPassed(Duration amountOfTimePassed, LongSupplier lastTimestampGetter,
											  LongConsumer lastTimestampSetter, Object lock) {
		// The current time is taken before the lock is acquired, so a thread that waited long on
		// the lock compares an older time.
		long now = System.currentTimeMillis();
		synchronized (lock) {
			// Strictly greater: a call exactly one interval after the last one still returns
			// false. Only the caller that wins the comparison under the lock gets true, so a
			// periodic action is started by a single thread per interval.
			if (now - lastTimestampGetter.getAsLong() > amountOfTimePassed.toMillis()) {
				lastTimestampSetter.accept(now);
				return true;
			}
		}
		return false;
	}

	public PeriodicSchedulingData getPeriodicSchedulingData() {
		return periodicSchedulingData;
	}

	/**
	 * Returns whether we need to perform progress reporting. See {@link #PROGRESS_REPORTING_INTERVAL}.
	 */
	public boolean isProgressReportingNeeded() {
		return checkTimeHasPassed(PROGRESS_REPORTING_INTERVAL, () -> lastProgressReportingTimestamp,
				timestamp -> lastProgressReportingTimestamp = timestamp, lastProgressReportingLock);
	}

	/** Returns whether we need to perform the dead connector check. */
	public boolean isDeadConnectorCheckNeeded() {
		return checkTimeHasPassed(DEAD_CONNECTOR_CHECK_INTERVAL, () -> lastDeadConnectorCheckTimestamp,
				timestamp -> lastDeadConnectorCheckTimestamp = timestamp, lastDeadConnectorCheckLock);
	}

	/**
	 * Marks that the dead connector check was just run.
	 */
	public void updateLastDeadConnectorCheckTimesteamp() {
		this.lastDeadConnectorCheckTimestamp = System.currentTimeMillis();
	}

	/**
	 * Returns the {@link ProjectSchedulingFilter} used for deciding which job to schedule next. The filter is served
	 * from a cache and only re-read from the database, if a change to it has been registered since the last read (by
	 * comparing the {@link WorkerIndex.SchedulingFilterAccess#getModificationStamp() modification stamp}) or if the
	 * cached value is older than {@link #SCHEDULING_FILTER_CACHE_DURATION}.
	 */
	public ProjectSchedulingFilter getSchedulingFilter() throws StorageException {
		// Reads the volatile field once so the stamp check, the age check and the returned filter
		// all come from the same record.
		CachedSchedulingFilter cached = cachedSchedulingFilter;
		if (cached != null && cached.modificationStamp() == WorkerIndex.SchedulingFilterAccess.getModificationStamp()
				&& !DurationUtils.hasElapsed(SCHEDULING_FILTER_CACHE_DURATION, cached.readAtMillis())) {
			return cached.filter();
		}

		// The stamp is read before the filter is loaded. If a change lands during the load, the
		// cached record carries the older stamp and the next call reloads rather than keeping the
		// stale filter.
		long modificationStamp = WorkerIndex.SchedulingFilterAccess.getModificationStamp();
		ProjectSchedulingFilter filter = indexLayer.openGlobalIndex(WorkerIndex.class).getSchedulingFilterAccess().get();
		// Concurrent misses may each load and store a record; the last write wins, which is
		// harmless because each record is self-consistent.
		cachedSchedulingFilter = new CachedSchedulingFilter(filter, modificationStamp, DateTimeUtils.millisNow());
		return filter;
	}

	/** Cache of the scheduling filter as read from the database, see {@link #getSchedulingFilter()}. */
	private record CachedSchedulingFilter(ProjectSchedulingFilter filter, long modificationStamp,
										  long readAtMillis) {
	}

	/** Computes the {@link EWorkerLane}s that currently have any job queued - across all projects. */
	public Set<EWorkerLane> getLanesWithQueuedJobs() {
		Set<EWorkerLane> lanesWithJobs = EnumSet.noneOf(EWorkerLane.class);
		for (ProjectSchedulingData projectSchedulingData : getProjectSchedulingDataSnapshot()) {
			Set<EWorkerLane> lanesOfProject = projectSchedulingData.getLanesWithJobs();
			if (lanesOfProject.isEmpty()) {
				continue;
			}
			lanesWithJobs.addAll(lanesOfProject);
			// Once every lane has been seen, the remaining projects cannot add anything.
			if (lanesWithJobs.size() == EWorkerLane.ALL.length) {
				// Early termination if all lanes with jobs are already found.
				break;
			}
		}
		return lanesWithJobs;
	}

	/** Returns the current cross-project modification stamp. See {@link #crossProjectModificationStamp}. */
	public long getCrossProjectModificationStamp() {
		return crossProjectModificationStamp.get();
	}

	/**
	 * Allows removing the rate limit data from the scheduler for tests. Since the rate limits are only stored in memory
	 * there is no simple way from a test to remove them otherwise.
	 */
	@TestOnly
	public void clearRateLimits() {
		rateLimitingSupport.clearRateLimits();
		recordCrossProjectChange();
	}

	/** Records a change outside of any {@link ProjectSchedulingData}, e.g. an update of a scheduling filter. */
	void recordCrossProjectChange() {
		crossProjectModificationStamp.incrementAndGet();
	}

	/** Returns the number of projects with in-memory scheduling data. */
	public int getProjectCount() {
		return projectDataList.size();
	}

	/**
	 * Returns the next project to process, or <code>Optional.empty()</code> if there are currently no schedulable
	 * projects.
	 *
	 * @param workerLane
	 *            the lane for which we are searching for work
	 * @param schedulingFilter
	 *            the scheduling filter
	 * @param firstCall
	 *            whether this is the first call of the calling worker. Used to determine if the maintenance project
	 *            needs to get scheduled first.
	 * @param excludedProjects
	 *            projects that should be excluded from the search. Used to avoid that a project with no schedulable
	 *            jobs is always picked first.
	 */
	public Optional<ProjectSchedulingData> getNextProject(EWorkerLane workerLane,
			ProjectSchedulingFilter schedulingFilter, boolean firstCall, Set<ProjectSchedulingData> excludedProjects) {
		if (firstCall) {
			// Only a worker's first call gives the maintenance project priority; later calls fall
			// through to the rotation, in which it takes part like every other project.
			ProjectSchedulingData maintenanceProject = this.projectData.get(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID);
			if (maintenanceProject != null && !excludedProjects.contains(maintenanceProject)) {
				if (shouldPreferMaintenanceJobs(maintenanceProject, schedulingFilter, workerLane)) {
					return Optional.of(maintenanceProject);
				}
			}
		}

		// Reads the volatile snapshot once so the size used for the modulo and the list being
		// indexed stay consistent even if another thread rebuilds the list meanwhile.
		UnmodifiableList<ProjectSchedulingData> projects = this.projectDataList;
		if (projects.isEmpty()) {
			return Optional.empty();
		}

		/*
		 * As the workers all use the same project list we need to store where in the list a worker needs to continue
		 * on the next call. So if one worker takes three steps through the list and selects the 3rd item the next
		 * worker needs to continue at that 4th item.
		 */
		int startIndex = projectDataListIndexForLane.getAndIncrement(workerLane.ordinal());
		// Each project is visited at most once per call, so a list in which nothing matches ends
		// after projects.size() checks with an empty result.
		for (int offset = 0; offset < projects.size(); offset++) {
			// floorMod keeps the index in range even after the per-lane counter wraps past
			// Integer.MAX_VALUE to negative values; with 5 projects and a start of -2, offset 0
			// picks index 3.
			ProjectSchedulingData result = projects.get(Math.floorMod(startIndex + offset, projects.size()));
			if (schedulingFilter.isSchedulable(result.getInternalProjectId())
					&& !excludedProjects.contains(result)
					&& result.mayHaveSchedulableJobFor(workerLane)
					&& !result.isInvalid()) {
				return Optional.of(result);
			}
		}

		return Optional.empty();
	}

	private boolean shouldPreferMaintenanceJobs(ProjectSchedulingData maintenanceProject,
			ProjectSchedulingFilter filter, EWorkerLane workerLane) {
		// The maintenance project is preferred only when it is not partially locked, passes the
		// filter and may have work for this lane.
		if (maintenanceProject.isPartiallyLocked()
				|| !filter.isSchedulable(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID)
				|| !maintenanceProject.mayHaveSchedulableJobFor(workerLane)) {
			return false;
		}

		// The following logic emulates the logic of "isLockable" of maintenance jobs, but does not require
		// asking the jobs, as we know how many maintenance jobs there should currently be.
		int runningMaintenanceJobs = maintenanceProject.getAssignedJobCount();

		// maintenance gets up to half of the default lane's worker count, but at least one job
		int maxMaintenanceJobs = Math.max(1, this.workerCount.get(EWorkerLane.DEFAULT) / 2);

		return runningMaintenanceJobs < maxMaintenanceJobs;
	}

	/**
	 * Adds or removes projects from the projects list based on the given set of expected projects. Must be synchronized
	 * externally to prevent that we fail to add a project that has been added recently during a project discovery run.
	 */
	public void synchronizeProjects(Set<InternalProjectId> expectedProjects)
			throws StorageException, TriggerCompilationException {
		// Add new projects
		for (InternalProjectId projectId : expectedProjects) {
			// Projects whose storage has no index schema entry yet are skipped and picked up by a
			// later discovery run; the maintenance project needs no such check.
			if (isProjectReady(projectId)) {
				getOrCreateProjectSchedulingData(projectId);
			}
		}

		// remove projects that are no longer active
		for (ProjectSchedulingData projectEntry : this.projectDataList) {
			if (!expectedProjects.contains(projectEntry.getInternalProjectId())) {
				this.projectData.remove(projectEntry.getInternalProjectId());
			}
		}

		// Rebuilt once after all removals; newly added projects already triggered their own
		// rebuilds during creation.
		rebuildProjectDataList();
	}

	/**
	 * Rebuilds {@link #projectDataList} from {@link #projectData}.
	 */
	private void rebuildProjectDataList() {
		synchronized (projectData) {
			// Copies the values while holding the synchronized map's own monitor, which iteration
			// over a synchronizedNavigableMap requires; the copy keeps the maintenance-first
			// priority order of the map.
			this.projectDataList = CollectionUtils.asUnmodifiable(new ArrayList<>(this.projectData.values()));
		}
	}

	private boolean isProjectReady(InternalProjectId projectId) throws StorageException {
		if (SchedulingConstants.isMaintenance(projectId)) {
			return true;
		}

		return indexLayer.openRawProjectStorageSystem(projectId).openStore("_meta")
				.get(StringUtils.stringToBytes(IndexSchema.class.getName())) != null;
	}

	/**
	 * Returns whether there are jobs scheduled which use other {@link EExecutionKind} as
	 * {@link EExecutionKind#PERIODIC}.
	 */
	public boolean hasNonperiodicJobsScheduled() throws TriggerCompilationException {
		for (ProjectSchedulingData project : getProjectSchedulingDataSnapshot()) {
			// Assigned jobs count as non-periodic work as well, so a project with only running
			// jobs still reports true.
			if (project.getAssignedJobCount() > 0 || project.hasNonperiodicJobsScheduled()) {
				return true;
			}
		}
		return false;
	}

	/** Returns the total number of scheduled jobs. */
	public int getOverallJobQueueSize() {
		return getProjectSchedulingDataSnapshot().stream().mapToInt(ProjectSchedulingData::getJobQueueSize).sum();
	}

	/** Returns the delayed number of scheduled jobs of all projects. */
	public int getOverallDelayedJobQueueSize() {
		return getProjectSchedulingDataSnapshot().stream().mapToInt(ProjectSchedulingData::getDelayedJobQueueSize)
				.sum();
	}

	/** Returns the currently assigned jobs of all projects. */
	public List<JobDescriptor> getOverallAssignedJobs() {
		List<JobDescriptor> assignedJobs = new ArrayList<>();
		for (ProjectSchedulingData projectSchedulingData : getProjectSchedulingDataSnapshot()) {
			assignedJobs.addAll(projectSchedulingData.getAssignedJobs());
		}
		return assignedJobs;
	}

	/** Returns an unmodifiable snapshot of all projects. */
	public UnmodifiableList<ProjectSchedulingData> getProjectSchedulingDataSnapshot() {
		return projectDataList;
	}

	/** Returns the {@link PerformanceMetricsIndex.CompletedRevisionSupport} shared between all projects. */
	public PerformanceMetricsIndex.CompletedRevisionSupport getCompletedRevisionSupport() {
		return completedRevisionSupport;
	}

	/** Returns the {@link RateLimitingSupport} shared between all projects. */
	public RateLimitingSupport getRateLimitingSupport() {
		return rateLimitingSupport;
	}

	/**
	 * Removes the given project's scheduling data from this object so a newly created scheduling data object will use
	 * up-to-date project info.
	 */
	public void invalidateProject(InternalProjectId projectId) {
		// The list is rebuilt only if something was actually removed.
		if (this.projectData.remove(projectId) != null) {
			rebuildProjectDataList();
		}

		// trigger project reload to retrigger creation of scheduling data (at some point)
		lastProjectDiscoveryTimestamp = 0;
	}

	/**
	 * Returns a rising number between 0 and 1 based on the position of the current project.
	 */
	public double getProjectOffsetFactor(InternalProjectId projectId) {
		if (SchedulingConstants.isMaintenance(projectId)) {
			return 0.0D;
		}
		synchronized (projectData) {
			// Excludes the maintenance project, which always sorts first. Example: with 4 other
			// projects, the third of them has 2 projects before it and yields 2 / 4 = 0.5; the
			// result is always below 1.
			NavigableMap<InternalProjectId, ProjectSchedulingData> projectOnlyMap = projectData
					.tailMap(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID, false);
			int projectIndex = projectOnlyMap.headMap(projectId, false).size();
			// If the project is not present and no other projects are either, the division is 0 /
			// 0 and returns NaN.
			return projectIndex / (double) projectOnlyMap.size();
		}
	}
}
