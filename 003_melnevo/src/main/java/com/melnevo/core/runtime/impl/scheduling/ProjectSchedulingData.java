package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.ECommitTreeNodeState;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.performance.PerformanceIndexBase;
import com.melnevo.core.runtime.api.performance.PerformanceMetricsIndex;
import com.melnevo.core.runtime.api.rollback.RollbackRequest;
import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.trigger.ITrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;
import com.melnevo.core.runtime.impl.progress.BranchAnalysisStateIndex;
import com.melnevo.core.runtime.impl.progress.CompletedRevision;
import com.melnevo.core.runtime.impl.progress.ProjectAnalysisProgress;
import com.melnevo.core.runtime.impl.worker.EWorkerLane;

import jakarta.enterprise.inject.spi.CDI;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.collections.DurableIdGenerator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Bundles all project-specific scheduling related data.
 * <p>
 * Access to the underlying data structures is guarded by a {@link ProjectSchedulingLock}. Periodic job scheduling is
 * additionally synchronized on the {@link PeriodicJobSupport}, which is always done while holding the project lock.
 */
public class ProjectSchedulingData {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * @see ProjectSchedulingData
	 */
	private final SchedulingHelper schedulingHelper;

	private final PeriodicJobSupport periodicJobSupport;

	private final ProjectProgressPublisher progressPublisher;

	/**
	 * @see ProjectSchedulingLock
	 */
	private final ProjectSchedulingLock schedulingLock = new ProjectSchedulingLock();

	/**
	 * Whether the triggers should be reloaded at the beginning of the next, earliest locked operation.
	 */
	private boolean needsTriggerReload = false;

	/**
	 * Cache of stamps for lanes that we already confirmed to not have a schedulable job.
	 */
	private final NothingToScheduleCache nothingToScheduleCache;

	/**
	 * The index layer used to open the project's storages.
	 */
	private final IndexLayer indexLayer;

	/**
	 * Data that is consistent between all projects.
	 */
	private final SchedulingData globalSchedulingData;
	
	/* package */ ProjectSchedulingData(InternalProjectId projectId, IndexLayer indexLayer,
									    DurableIdGenerator idGenerator,
										PerformanceMetricsIndex.CompletedRevisionSupport completedRevisionSupport,
									    SchedulingData globalSchedulingData) throws StorageException, TriggerCompilationException {
		this.indexLayer = indexLayer;
		this.globalSchedulingData = globalSchedulingData;

		TriggerCache triggerCache = new TriggerCache(projectId, indexLayer);

		PerformanceIndexBase performanceIndex = PerformanceIndexBase.open(indexLayer, projectId);
		AnalysisProgressIndexBase progressIndex = AnalysisProgressIndexBase.open(indexLayer, projectId);
		CommitDescriptorIndex commitDescriptorIndex = CommitDescriptorIndex.open(indexLayer, projectId);
		BranchAnalysisStateIndex branchAnalysisStateIndex = indexLayer.openBranchAnalysisStateIndex(projectId);
		DeferredArtifactsIndex deferredArtifactsIndex = DeferredArtifactsIndex.open(indexLayer, projectId);

		ProjectAnalysisProgress progress =
				new ProjectAnalysisProgress(performanceIndex, progressIndex, projectId, indexLayer);

		nothingToScheduleCache = new NothingToScheduleCache(triggerCache, globalSchedulingData);

		AssignedJobs assignedJobs = new AssignedJobs(progressIndex, nothingToScheduleCache);

		PrivilegedTriggerWriteStoreOracle privilegedTriggerWriteStoreOracle =
				CDI.current().select(PrivilegedTriggerWriteStoreOracle.class).get();
		JobQueue jobQueue =
				new JobQueue(progressIndex, commitDescriptorIndex, triggerCache, assignedJobs,
						globalSchedulingData.getRateLimitingSupport(), deferredArtifactsIndex, privilegedTriggerWriteStoreOracle);

		// Jobs recorded as assigned when this object is built are moved back into the queue, so
		// work that was assigned before a restart is offered to workers again rather than staying
		// assigned with no worker running it.
		for (ScheduledJob job : assignedJobs.getAllJobs()) {
			assignedJobs.removeJob(job);
			jobQueue.insertJob(job);
		}
		// Re-queued jobs whose trigger no longer exists are dropped here, so that the scheduling
		// helper never starts with a job it cannot resolve to a trigger.
		jobQueue.removeJobsWithoutTrigger();

		schedulingHelper = new SchedulingHelper(projectId, indexLayer, jobQueue, assignedJobs, triggerCache, progress,
				idGenerator, globalSchedulingData);
		// The periodic job support needs the scheduling helper, so it has to be constructed after
		// it.
		periodicJobSupport = new PeriodicJobSupport(projectId, progressIndex, schedulingHelper, indexLayer);

		progressPublisher = new ProjectProgressPublisher(completedRevisionSupport, branchAnalysisStateIndex,
				commitDescriptorIndex, assignedJobs, jobQueue, progress);
	}

	/**
	 * Runs the given kind of job while locking the given block of actions on the {@link SchedulingHelper}.
	 */
	public void runWithSchedulingHelper(Consumer<SchedulingHelper> action) {
		schedulingLock.acquire();
		try {
			reloadTriggersIfNeeded();
			action.accept(schedulingHelper);
		} finally {
			schedulingLock.release();
		}
	}

	/**
	 * Searches for the next job to assign to the given lane. This method guards itself against concurrent invocations
	 * from other working threads.
	 *
	 * @param lane the lane to search the next job for, leveraged for per-lane locking
	 * @param errorHandler the error handler accepting a throwable that occurred while searching.
	 */
	public Optional<JobSearchResult> searchForJob(EWorkerLane lane, Consumer<Throwable> errorHandler) {
		if (!schedulingLock.acquireForSearch(lane)) {
			// search already running for this lane
			return Optional.empty();
		}
		try {
			reloadTriggersIfNeeded();

			// This is the lock-free pre-check, repeated here under the lock. Returning
			// Long.MAX_VALUE tells the caller that no time-based unblock is expected, so the
			// worker can simply leave the lane.
			if (!mayHaveSchedulableJobFor(lane)) {
				// In this case, we do not need to "extract and assign the next job" since we already know that there
				// is no job for this lane.
				// Therefore, the "earliest time based unblock" is unlimited (we do not care about this case,
				// we just need to remove the worker from the lane).
				return Optional.of(JobSearchResult.nothingAssignable(Long.MAX_VALUE));
			}

			// In case nothing is assignable, extractAndAssignNextJob returns the earliest point in time that something
			// happens that could make the situation different and remove the current worker from the lane. That
			// timestamp allows us to remove the worker from the lane if necessary. This is an optimization, in
			// concept the code would work also without that case.

			long crossProjectStamp = globalSchedulingData.getCrossProjectModificationStamp();
			// The stamp is read before the search and not after. A mutation that lands during the
			// search therefore leaves the cached entry outdated, and the next call searches again
			// instead of wrongly skipping the lane.
			JobSearchResult searchResult = schedulingHelper.extractAndAssignNextJob(lane);
			if (searchResult.assignedJob() == null) {
				// Record under the stamps we observed *before* the search: mutations
				// that landed during the search advanced the stamps and therefore
				// keep the cache stale, which is the safe direction.
				recordNothingSchedulableFor(lane, crossProjectStamp, searchResult.earliestTimeBasedUnblockMillis());
			}
			return Optional.of(searchResult);
		} catch (StorageException | TriggerCompilationException e) {
			errorHandler.accept(e);
			// After a storage or trigger failure the result is reported as nothing assignable with
			// no unblock time. The cache is not updated, so the next search tries again.
			return Optional.of(JobSearchResult.nothingAssignable(Long.MAX_VALUE));
		} finally {
			// This runs on every exit path. It clears the lane's searching flag as well as the
			// lock; if it were skipped, that lane could never search this project again.
			schedulingLock.releaseSearch(lane);
		}
	}

	/**
	 * Returns the progress publisher, able to send out progress updates to clients.
	 */
	public ProjectProgressPublisher getProgressPublisher() {
		return progressPublisher;
	}

	/**
	 * Reports one or multiple completed commit descriptors. This does not run any checks for scheduling deadlocks.
	 */
	public void reportCompletedRevisions(List<CompletedRevision> completedRevisions) {
		// No scheduling lock is taken here, so this method relies on the progress object handling
		// concurrent calls itself.
		schedulingHelper.getProgress().reportCompletedRevisions(completedRevisions);
	}

	/**
	 * Runs the given kind of job while locking the given block of actions on the {@link PeriodicJobSupport}.
	 */
	public void runWithPeriodicJobSupport(Consumer<PeriodicJobSupport> action) {
		runWithSchedulingHelper(ignored -> {
			// Lock order is always project lock first, then the monitor on periodicJobSupport.
			// Taking them in the other order anywhere could deadlock against this method and
			// reloadTriggersIfNeeded.
			synchronized (periodicJobSupport) { // synchronizing before the project lock could lead to deadlocks
				action.accept(periodicJobSupport);
			}
		});
	}

	/**
	 * Runs the dead connector check and schedules rollbacks for dead connectors (if necessary).
	 * 
	 * @throws StorageException if errors occur while scheduling rollback jobs
	 */
	public void runDeadConnectorCheck() throws StorageException {
		if (EFeatureToggle.DISABLE_DEAD_CONNECTOR_CHECK.isEnabled() || SchedulingConstants.isMaintenance(getInternalProjectId())) {
			return;
		}

		// Ensure that there is no job with action=SCHEDULED and adjusted timestamp is not in the job queue. Also
		// checks for deadlocks (pre-announcements force rollbacks)
		schedulingLock.acquire();
		try {
			// The check is skipped when a scheduling-commit job is running or ready and there is
			// no deadlock. In that case the queue is still making progress.
			if (schedulingHelper.isNonNullSchedulingCommitJobRunningOrReady() && !schedulingHelper.isSchedulingDeadlock()) {
				return;
			}
		} finally {
			schedulingLock.release();
		}

		Map<String, Long> rollbackMap = new HashMap<>();
		Set<String> storesWithDeadEntries = new HashSet<>();

		CommitTreeIndex
				.listCommitTrees(indexLayer.openProjectStorageSystem(getInternalProjectId()))
				.forEach((storeName, commitTree) -> {
					for (ICommitTreeNode node : commitTree.getAllNodes()) {
						// A node that is SCHEDULED and has an adjusted timestamp should have a
						// queued job. If no such job exists, the connector that was meant to
						// produce it is considered dead.
						boolean jobShouldBeScheduled = node.getState() == ECommitTreeNodeState.SCHEDULED && node.getAdjustedTimestamp().isPresent();
						if (jobShouldBeScheduled && !schedulingHelper.getJobQueue().existsJobForCommit(node.getCommitDescriptorWithAdjustedTimestamp())) {
							// The rollback target is one before the earliest dead timestamp of
							// each branch. For example, dead nodes at 100 and 80 on the same
							// branch give 79, and the rollback is exclusive of that commit.
							rollbackMap.merge(node.getBranchName(), node.getAdjustedTimestamp().getAsLong() - 1, Math::min);
							storesWithDeadEntries.add(storeName);
						}
					}
				});

		updateRollbackCommitsFromPreAnnouncements(rollbackMap);

		// An empty map means there are no dead nodes and no deadlock pre-announcements, so nothing
		// is rolled back.
		if (rollbackMap.isEmpty()) {
			return;
		}

		scheduleRollbackForDeadStores(rollbackMap, storesWithDeadEntries);
	}

	private void scheduleRollbackForDeadStores(Map<String, Long> rollbackMap, Set<String> storesWithDeadEntries)
			throws StorageException {
		String reason = computeReasonForRollback(rollbackMap, storesWithDeadEntries);
		RollbackRequest rollbackRequest = RollbackRequest.builder()
				.withRollbackCommits(CollectionUtils.map(rollbackMap.entrySet(),
						entry -> new CommitDescriptor(entry.getKey(), entry.getValue())), RollbackRequest.ERollbackInclusiveness.EXCLUSIVE)
				.withReason(reason)
				.build();

		schedulingLock.acquire();
		try {
			schedulingHelper.scheduleRollback(rollbackRequest, null);
		} finally {
			schedulingLock.release();
		}
	}

	private static String computeReasonForRollback(Map<String, Long> rollbackMap, Set<String> storesWithDeadEntries) {
		// When dead stores were found they are named in the reason; otherwise the rollback came
		// only from a deadlock.
		if (!storesWithDeadEntries.isEmpty()) {
			return "Detected dead repository connectors in " + StringUtils.concat(storesWithDeadEntries, ", ");
		}
		return "Scheduling deadlock detected. Pre-announcements: " + StringUtils.toString(rollbackMap);
	}

	private void updateRollbackCommitsFromPreAnnouncements(Map<String, Long> rollbackMap) throws StorageException {
		schedulingLock.acquire();
		try {
			if (schedulingHelper.isSchedulingDeadlock()) {
				for (Map.Entry<String, Long> entry : schedulingHelper.getJobQueue().getFirstPreAnnouncementsByBranch().entrySet()) {
					// As with dead nodes, one is subtracted from each pre-announced timestamp and
					// the earliest value per branch is kept.
					rollbackMap.merge(entry.getKey(), entry.getValue() -1, Math::min);
				}
			}
		} finally {
			schedulingLock.release();
		}
	}

	/**
	 * This is called only while the project lock is held, from runWithSchedulingHelper and
	 * searchForJob.
	 */
	private void reloadTriggersIfNeeded() {
		if (!needsTriggerReload) {
			return;
		}

		schedulingHelper.getTriggerCache().reload();
		try {
			schedulingHelper.getJobQueue().removeJobsWithoutTrigger();
			// The flag is cleared only when job removal succeeds, so a failed attempt is retried
			// on the next locked operation. Lane recomputation, cache invalidation and periodic
			// scheduling still run in either case.
			needsTriggerReload = false;
		} catch (TriggerCompilationException e) {
			// If this fails, we do not reset the flag, thereby allowing to retry reloading triggers later.
			LOGGER.error("Had to skip removing jobs with missing triggers, will retry: " + e.getMessage(), e);
		}
		schedulingHelper.getJobQueue().recomputeLanesWithJobs();

		// New/changed triggers invalidate all cached nothing-to-schedule results.
		nothingToScheduleCache.invalidate();

		// The project lock is already held at this point, which keeps the lock order required by
		// runWithPeriodicJobSupport.
		synchronized (periodicJobSupport) { // synchronizing before the project lock could lead to deadlocks
			try {
				periodicJobSupport.schedulePeriodicJobs(0L, false);
			} catch (StorageException e) {
				LOGGER.error("Had to skip periodic job scheduling due to storage issues!", e);
			}
		}
	}

	/**
	 * Whether the project scheduling lock is held by any (usually worker) thread, thereby marking this project as
	 * partially locked.
	 * <p>
	 * The returned state can be stale immediately or at any other point in time. However, according to the docs of
	 * {@link java.util.concurrent.locks.ReentrantLock#isLocked()}, this method is usually appropriate for monitoring
	 * usage.
	 */
	public boolean isPartiallyLocked() {
		return schedulingLock.isHeld();
	}

	/**
	 * Marks that the state of triggers for this project has changed, which requires that triggers should be reloaded
	 * before the next scheduling operation.
	 */
	public void markForTriggerReload() {
		// There is no lock or volatile here. A concurrent scheduling operation may therefore see
		// the change only on a later call.
		needsTriggerReload = true;
	}

	/**
	 * Identifier of the project.
	 */
	public InternalProjectId getInternalProjectId() {
		return schedulingHelper.getInternalProjectId();
	}

	/**
	 * Loads the public ID of the project.
	 */
	public PublicProjectId loadPublicProjectId() {
		return schedulingHelper.loadPublicProjectId();
	}

	/**
	 * The current amount of assigned jobs in the jobs table of this project.
	 */
	public int getAssignedJobCount() {
		return schedulingHelper.getAssignedJobs().size();
	}

	/**
	 * Returns a copy of all assigned jobs, returning only the {@link JobDescriptor} instances.
	 */
	public List<JobDescriptor> getAssignedJobs() {
		return schedulingHelper.getAssignedJobs().getAllJobs().stream().map(ScheduledJob::getJob).toList();
	}

	/**
	 * The current amount of jobs in the queue of this project.
	 */
	public int getJobQueueSize() {
		return schedulingHelper.getJobQueue().size();
	}

	/**
	 * @see JobQueue#getLanesWithJobs()
	 */
	public Set<EWorkerLane> getLanesWithJobs() {
		return schedulingHelper.getJobQueue().getLanesWithJobs();
	}

	/**
	 * Whether this lane <b>might</b> currently have a schedulable job for this project (in its queue). Unlike
	 * {@link #mayHaveSchedulableJobFor(EWorkerLane)}, this does not consult the
	 * {@link NothingToScheduleCache} and may therefore report {@code true} for a lane whose search
	 * would in fact find nothing to schedule.
	 */
	public boolean mayHaveJobsForLane(EWorkerLane lane) {
		return getLanesWithJobs().contains(lane);
	}

	/**
	 * Whether this lane currently has a job that could plausibly be schedulable. This is a lock-free
	 * conservative check: a {@code true} return value alone does not guarantee that a search will find
	 * a schedulable job.
	 */
	public boolean mayHaveSchedulableJobFor(EWorkerLane lane) {
		// Each cached entry is keyed to the lane's queue modification stamp. Any change to the
		// queue advances that stamp and makes the entry invalid.
		if (!mayHaveJobsForLane(lane)) {
			return false;
		}
		return !nothingToScheduleCache.stillApplies(lane,
				schedulingHelper.getJobQueue().getModificationStamp(lane));
	}

	/**
	 * Records that a search by the given lane came up empty.
	 */
	private void recordNothingSchedulableFor(EWorkerLane lane, long crossProjectStampBeforeSearch,
											 long earliestTimeBasedUnblockMillis) {
		// The queue stamp is read now, which is still under the same lock as the search. No queue
		// mutation for this project can happen in between.
		nothingToScheduleCache.record(lane, schedulingHelper.getJobQueue().getModificationStamp(lane),
				crossProjectStampBeforeSearch, earliestTimeBasedUnblockMillis);
	}

	/**
	 * The amount of jobs in the queue scheduled for future executions (not yet schedulable).
	 */
	public int getDelayedJobQueueSize() {
		Instant now = DateTimeUtils.now();
		// The stream count is cast to int, which assumes the queue holds fewer than
		// Integer.MAX_VALUE jobs.
		return (int) schedulingHelper.getJobQueue().getAllJobs().stream()
				.filter(scheduledJob -> scheduledJob.getEarliestScheduleTime().isAfter(now)).count();
	}

	/**
	 * <em>Potentially blocking.</em> Returns whether jobs that are not periodic are scheduled.
	 */
	public boolean hasNonperiodicJobsScheduled() throws TriggerCompilationException {
		schedulingLock.acquire();
		try {
			for (ScheduledJob job : schedulingHelper.getJobQueue().getAllJobs()) {
				ITrigger trigger = schedulingHelper.getTriggerCache().getTrigger(job);
				if (!trigger.isPeriodic()) {
					return true;
				}
			}
			return false;
		} finally {
			schedulingLock.release();
		}
	}

	/**
	 * <em>Potentially blocking.</em> Returns all jobs that are scheduled and not periodic.
	 */
	public List<ScheduledJob> getScheduledNonperiodicJobs() throws TriggerCompilationException {
		schedulingLock.acquire();
		try {
			List<ScheduledJob> scheduledNonperiodicJobs = new ArrayList<>();
			for (ScheduledJob job : schedulingHelper.getJobQueue().getAllJobs()) {
				ITrigger trigger = schedulingHelper.getTriggerCache().getTrigger(job);
				if (!trigger.isPeriodic()) {
					scheduledNonperiodicJobs.add(job);
				}
			}
			return scheduledNonperiodicJobs;
		} finally {
			schedulingLock.release();
		}
	}

	/**
	 * Only for debugging.
	 */
	@Override
	public String toString() {
		return "Project scheduling data for project " + schedulingHelper.getInternalProjectId();
	}

	/**
	 * Direct access to triggers.
	 */
	public TriggerCache getTriggerCache() {
		return schedulingHelper.getTriggerCache();
	}

	/**
	 * Whether the periodic jobs on disk are currently invalid.
	 */
	public boolean isInvalid() {
		return periodicJobSupport.isInvalid();
	}

	/**
	 * See {@link PeriodicJobSupport#markInvalid()} for details.
	 */
	public void markInvalid() {
		periodicJobSupport.markInvalid();
	}

    /**
     * Reschedules the queued job for the given trigger ID and commit descriptor for immediate execution. The job is
     * only rescheduled if it could be removed from the job queue; otherwise nothing happens.
     *
     * @param triggerId source trigger ID
     * @param schedulingCommit the commit descriptor of source trigger ID
     */
	public void rescheduleJobNow(TriggerId<?> triggerId, CommitDescriptor schedulingCommit) {
		schedulingLock.acquire();
		try {
			schedulingHelper.getJobQueue()
					.getJobsForCommit(schedulingCommit).stream()
							.filter(job -> Objects.equals(triggerId, job.getTriggerId()))
							.findAny()
							.ifPresent(scheduledJob -> {
								// The job is rescheduled only if this call actually removed it. A
								// copy with the EPOCH earliest time and a reschedule value of 0
								// makes it eligible immediately.
								if (schedulingHelper.getJobQueue().removeJob(scheduledJob)) {
									ScheduledJob jobToReschedule = ScheduledJob.copyWithRescheduleUpdate(
											scheduledJob, Instant.EPOCH, 0);
									schedulingHelper.rescheduleJob(jobToReschedule);
								}
							});
		} finally {
			schedulingLock.release();
		}
	}

}
