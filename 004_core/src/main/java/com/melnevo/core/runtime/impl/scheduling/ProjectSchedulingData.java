package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.analysis.trigger.RollbackRequestedCommitDescriptor;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.ECommitTreeNodeState;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.performance.PerformanceIndexBase;
import com.melnevo.core.runtime.api.performance.PerformanceMetricsIndex;
import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.trigger.ITrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;
import com.melnevo.core.runtime.impl.progress.BranchAnalysisStateIndex;
import com.melnevo.core.runtime.impl.progress.ProjectAnalysisProgress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Contains the scheduling data on the level of a single project. It encapsulates
 * the scheduling helper which should be kept private.
 * <p>
 * Take care by yourself that you use the correct locks when you use
 * ProjectSchedulingData.
 */
public class ProjectSchedulingData {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The scheduling helper containing the data fields. */
	private final SchedulingHelper schedulingHelper;

	/** Support class for periodic job scheduling. */
	private final PeriodicJobSupport periodicJobSupport;

	private final ProjectProgressPublisher progressPublisher;

	/** Number of currently active locks on the scheduling helper */
	private volatile int lockCount;

	/** Whether or not we need to reload the trigger xmls */
	private boolean needsTriggerReload = false;

	private final IndexLayer indexLayer;

	ProjectSchedulingData(InternalProjectId projectName, IndexLayer indexLayer, DurableIdGenerator idGenerator,
						  PerformanceMetricsIndex.CompletedRevisionSupport completedRevisionSupport, SchedulingData schedulingData)
			throws StorageException, TriggerCompilationException {
		this.indexLayer = indexLayer;

		TriggerCache triggerCache = new TriggerCache(projectName, indexLayer);
		PerformanceIndexBase performanceIndex = PerformanceIndexBase.open(indexLayer, projectName);
		AnalysisProgressIndexBase progressIndex = AnalysisProgressIndexBase.open(indexLayer, projectName);
		CommitDescriptorIndex commitDescriptorIndex = CommitDescriptorIndex.open(indexLayer, projectName);
		BranchAnalysisStateIndex branchAnalysisStateIndex = indexLayer.openBranchAnalysisStateIndex(projectName);
		ProjectAnalysisProgress progress = new ProjectAnalysisProgress(performanceIndex, progressIndex, projectName, indexLayer);
		AssignedJobs assignedJobs = new AssignedJobs(progressIndex);
		JobQueue jobQueue = new JobQueue(progressIndex, commitDescriptorIndex, triggerCache, assignedJobs,
				schedulingData.getRateLimitingSupport());

		// place all assigned jobs back in the job queue
		for (ScheduledJob job : assignedJobs.getAllJobs()) {
			// Jobs that were assigned when this data was last persisted are treated as not
			// running, so they are moved back to the queue to be assigned again. The order is
			// needed: the job is removed from the assigned jobs before it is inserted into the
			// queue.
			assignedJobs.removeJob(job);
			jobQueue.insertJob(job);
		}

		// The scheduling helper must be built after the queue has been rebuilt. The periodic job
		// support and the progress publisher take the helper or the same queue, so they come after
		// it.
		schedulingHelper = new SchedulingHelper(projectName, indexLayer, jobQueue, assignedJobs, triggerCache, progress, idGenerator,
				schedulingData);

		periodicJobSupport = new PeriodicJobSupport(projectName, progressIndex, schedulingHelper, indexLayer);
		progressPublisher = new ProjectProgressPublisher(completedRevisionSupport, branchAnalysisStateIndex,
				assignedJobs, jobQueue, progress);
	}

	/**
	 * Runs the given code while having the schedulingHelper locked! The code can
	 * use the given schedulingHelper.
	 */
	public void runWithSchedulingHelper(Consumer<SchedulingHelper> action) {
		synchronized (schedulingHelper) {
			// The counter is raised inside the monitor, and isPartiallyLocked reads it without
			// locking. A reader may therefore see a value that is briefly out of date.
			lockCount++;
			// A pending trigger reload is done before the action, so the action never sees
			// triggers that were marked outdated. It runs under the helper lock, and that lock
			// also guards the needsTriggerReload flag.
			reloadTriggersIfNeeded();
			try {
				action.accept(schedulingHelper);
			} finally {
				lockCount--;
			}
		}
	}

	/**
	 * Returns the {@link ProjectProgressPublisher} associated with this
	 * {@link ProjectSchedulingData}.
	 */
	public ProjectProgressPublisher getProgressPublisher() {
		return progressPublisher;
	}

	/**
	 * Runs the given code in context of the {@link PeriodicJobSupport} (and hence in
	 * context of the {@link SchedulingHelper}).
	 */
	public void runWithPeriodicJobSupport(Consumer<PeriodicJobSupport> action) {
		this.runWithSchedulingHelper((ignored) -> {
			// Lock order is the helper first, then the periodic job support.
			// reloadTriggersIfNeeded takes the two locks in the same order.
			synchronized (periodicJobSupport) {
				action.accept(periodicJobSupport);
			}
		});
	}

	/**
	 * Checks whether the scheduler has potentially lost information to schedule jobs,
	 * e.g., because log files have been deleted. If that is the case, it schedules a
	 * rollback based on the potentially lost information.
	 */
	public void runDeadConnectorCheck() throws StorageException {
		// Maintenance projects and a disabled feature toggle skip the check entirely, so no
		// rollback is ever scheduled for them.
		if (EFeatureToggle.DISABLE_DEAD_CONNECTOR_CHECK.isEnabled()
				|| SchedulingConstants.isMaintenance(getInternalProjectId())) {
			return;
		}

		synchronized (schedulingHelper) {
			// Do not modify the scheduler data while a job is running
			if (schedulingHelper.isNonNullSchedulingCommitJobRunningOrReady()) {
				if (!schedulingHelper.isSchedulingDeadlock()) {
					return;
				}
			}
		}

		// The timestamp to roll back to for each branch that lost information
		Map<String, Long> rollbackMap = new HashMap<>();

		// The names of stores lacking information
		Set<String> storesWithDeadEntries = new HashSet<>();

		// identify dead entries in the whole commit tree map
		CommitTreeIndex.listCommitTrees(indexLayer.openProjectStorageSystem(getInternalProjectId()))
				.forEach((storeName, commitTree) -> {
					for (ICommitTreeNode treeNode : commitTree.getAllNodes()) {
						// A node counts as lost only if it is SCHEDULED, has an adjusted
						// timestamp, and the queue holds no job for its adjusted commit.
						boolean jobShouldBeScheduled =
								treeNode.getState() == ECommitTreeNodeState.SCHEDULED && treeNode.getAdjustedTimestamp().isPresent();
						if (jobShouldBeScheduled) {
							if (!schedulingHelper.getJobQueue().existsJobForCommit(treeNode.getAdjustedCommitDescriptor())) {
								// The rollback target is one millisecond before the earliest lost
								// node on each branch. For example, nodes at 1000 and 900 on the
								// same branch give 899.
								rollbackMap.merge(treeNode.getBranchName(), treeNode.getAdjustedTimestamp().getAsLong() - 1, Math::min);
								storesWithDeadEntries.add(storeName);
							}
						}
					}
				});

		// Pre-announcements are added only when the scheduler is deadlocked. A deadlock with no
		// dead stores can therefore still produce a rollback.
		updateRollbackCommitsFromPreAnnouncements(rollbackMap);

		if (!rollbackMap.isEmpty()) {
			scheduleRollbackForDeadStores(rollbackMap, storesWithDeadEntries);
		}
	}

	private void scheduleRollbackForDeadStores(Map<String, Long> rollbackMap, Set<String> storesWithDeadEntries)
			throws StorageException {

		// The reason names the dead stores when there are any. Otherwise the rollback came only
		// from pre-announcements, and the reason says so.
		String reason = computeReasonForRollback(rollbackMap, storesWithDeadEntries);

		// One rollback descriptor covers all affected branches, with one commit per branch at that
		// branch's rollback timestamp.
		RollbackRequestedCommitDescriptor schedulingCommit = new RollbackRequestedCommitDescriptor(
				CollectionUtils.map(rollbackMap.entrySet(),
						entry -> new CommitDescriptor(entry.getKey(),
								entry.getValue())),
				reason);
		synchronized (schedulingHelper) {
			schedulingHelper.scheduleRollback(schedulingCommit, reason, schedulingCommit.getRollbackId());
		}
	}

	private static String computeReasonForRollback(Map<String, Long> rollbackMap, Set<String> storesWithDeadEntries) {
		if (!storesWithDeadEntries.isEmpty()) {
			return "Detected dead repository connectors in " + StringUtils.concat(storesWithDeadEntries, ", ");
		}
		return "Scheduling deadlock detected. Pre-announcements: " + StringUtils.toString(rollbackMap);

	}

	private void updateRollbackCommitsFromPreAnnouncements(Map<String, Long> rollbackMap) throws StorageException {
		synchronized (schedulingHelper) {
			if (schedulingHelper.isSchedulingDeadlock()) {
				// add the pre announcements to the rollback map
				// in case of a scheduling deadlock
				for (Map.Entry<String, Long> preAnnouncement : schedulingHelper.getJobQueue().getFirstPreAnnouncementsByBranch()
						.entrySet()) {
					// The merge follows the same rule as for dead nodes: take the minimum of the
					// existing value and the pre-announcement timestamp minus 1.
					rollbackMap.merge(preAnnouncement.getKey(), preAnnouncement.getValue() - 1, Math::min);
				}
			}
		}
	}

	private void reloadTriggersIfNeeded() {
		if (!needsTriggerReload) {
			return;
		}
		// The flag is cleared before reloading, so a failed reload is not retried on the next
		// lock.
		needsTriggerReload = false;

		schedulingHelper.getTriggerCache().reload();
		synchronized (periodicJobSupport) {
			try {
				// Periodic jobs are rescheduled because the reloaded triggers may define different
				// periodic jobs. A storage failure is only logged, so the lock holder's action
				// still runs.
				periodicJobSupport.schedulePeriodicJobs(0L, false);
			} catch (StorageException e) {
				LOGGER.error("Had to skip periodic job scheduling due to storage issues!", e);
			}
		}
	}

	/**
	 * Returns whether this scheduling data is currently locked.
	 */
	public boolean isPartiallyLocked() {
		return lockCount > 0;
	}

	/**
	 * Marks this {@link ProjectSchedulingData} as outdated since the triggers have
	 * been updated. Triggers will be reloaded before the next action is performed on
	 * the {@link SchedulingHelper}.
	 */
	public void markForTriggerReload() {
		needsTriggerReload = true;
	}

	/**
	 * Returns the internal project id.
	 */
	public InternalProjectId getInternalProjectId() {
		return schedulingHelper.getInternalProjectId();
	}

	/**
	 * Returns the public project id.
	 */
	public PublicProjectId getPublicProjectId() {
		return schedulingHelper.getPublicProjectId();
	}

	/**
	 * Returns the number of currently assigned jobs for this project.
	 */
	public int getAssignedJobCount() {
		return schedulingHelper.getAssignedJobs().size();
	}

	/**
	 * Returns the current set of assigned jobs.
	 */
	public List<JobDescriptor> getAssignedJobs() {
		return schedulingHelper.getAssignedJobs().getAllJobs().stream().map(ScheduledJob::getJob).toList();
	}

	/**
	 * Returns the current job queue size. Not all jobs of this branch are necessarily
	 * ready to run because there can be additional dependencies and because the
	 * scheduleTimestamp may be in the future.
	 */
	public int getJobQueueSize() {
		return schedulingHelper.getJobQueue().size();
	}

	/**
	 * Returns the number of jobs in the job queue that have a future schedule
	 * timestamp.
	 */
	public int getDelayedJobQueueSize() {
		long now = System.currentTimeMillis();
		// The count is taken without the helper lock and compared against the wall clock at the
		// time of the call.
		return (int) schedulingHelper.getJobQueue().getAllJobs().stream()
				.filter(scheduledJob -> scheduledJob.getEarliestScheduleTimestamp() > now).count();
	}

	/**
	 * Returns whether this project currently has at least one non-periodic jobs
	 * scheduled (either by an assign-commits trigger preannouncement or by a
	 * scheduler-side triggers).
	 */
	public boolean hasNonperiodicJobsScheduled() throws TriggerCompilationException {
		synchronized (schedulingHelper) {
			for (ScheduledJob job : schedulingHelper.getJobQueue().getAllJobs()) {
				// The trigger is looked up for each queued job. A TriggerCompilationException
				// aborts the whole check.
				ITrigger trigger = schedulingHelper.getTriggerCache().getTrigger(job);
				if (!trigger.isPeriodic()) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Returns all non-periodic jobs that are currently scheduled either by an
	 * assign-commits trigger preannouncement or by a scheduler-side triggers.
	 */
	public List<ScheduledJob> getScheduledNonperiodicJobs() throws TriggerCompilationException {
		synchronized (schedulingHelper) {
			List<ScheduledJob> scheduledNonperiodicJobs = new ArrayList<>();
			for (ScheduledJob job : schedulingHelper.getJobQueue().getAllJobs()) {
				ITrigger trigger = schedulingHelper.getTriggerCache().getTrigger(job);
				if (!trigger.isPeriodic()) {
					scheduledNonperiodicJobs.add(job);
				}
			}
			return scheduledNonperiodicJobs;
		}
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "Project scheduling data for project " + schedulingHelper.getInternalProjectId();
	}

	/**
	 * Returns the trigger cache for the project
	 */
	public TriggerCache getTriggerCache() {
		return schedulingHelper.getTriggerCache();
	}

	/**
	 * Returns whether this {@link ProjectSchedulingData} is in an invalid state and
	 * thus needs to be recovered.
	 */
	public boolean isInvalid() {
		return periodicJobSupport.isInvalid();
	}

	/**
	 * Marks this {@link ProjectSchedulingData} as invalid.
	 */
	public void markInvalid() {
		periodicJobSupport.markInvalid();
	}

	/**
	 * Forces a job on the given scheduling commit and the given trigger to be
	 * rescheduled immediately to be run as soon as its required delta jobs are done.
	 * If no such job is in the job queue, just does nothing.
	 */
	public void rescheduleJobNow(String triggerName, CommitDescriptor schedulingCommit) {
		synchronized (schedulingHelper) {
			// reset the schedule timestamp and retry count of the matching job
			schedulingHelper.getJobQueue().getJobsForCommit(schedulingCommit).stream()
					.filter(job -> Objects.equals(triggerName, job.getTriggerName()))
					.findAny()
					.ifPresent(scheduledJob -> {
						// The job is re-queued only if this call removed it, so a job removed
						// concurrently is not resurrected. Setting the timestamp and retry count
						// to 0 makes it eligible at once, subject to its required deltas.
						if (schedulingHelper.getJobQueue().removeJob(scheduledJob)) {
							ScheduledJob jobToReschedule = ScheduledJob.copyWithRescheduleUpdate(scheduledJob, 0, 0);
							schedulingHelper.rescheduleJob(jobToReschedule);
						}
					});
		}
	}

}
