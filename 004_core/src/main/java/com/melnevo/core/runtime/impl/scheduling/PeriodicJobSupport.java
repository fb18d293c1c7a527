package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.analysis.trigger.OptionScheduledTriggerBase;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.ScheduleOptionUtils;
import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.trigger.AnalysisTrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.ETriggerType;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.collections.DurableCounterSet;
import org.solmerio.engine.persistence.index.collections.DurableDistributedList;
import org.solmerio.engine.persistence.index.collections.DurableSet;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Contains the logic to schedule periodic triggers as well as all the support
 * data structures.
 */
public class PeriodicJobSupport {
	
	private static final Logger LOGGER = LogManager.getLogger();

	/** The project. */
	private final InternalProjectId projectId;

	/**
	 * The names of all periodic triggers that are exhausted.
	 * <p>
	 * We do not allow scheduling an exhausted periodic trigger.
	 */
	private final DurableSet<String> exhaustedTriggers;

	/**
	 * Holds the trigger names that should be additionally scheduled on the next
	 * call to {@link #schedulePeriodicJobs(long, boolean)}, independent of whether
	 * their period fits the current period.
	 */
	private final DurableDistributedList<String> externallyScheduledTriggers;

	/**
	 * Holds the job descriptions that should be scheduled on the next call to
	 * {@link #schedulePeriodicJobs(long, boolean)}. This is needed to allow for
	 * jobs which are not included in the standard periodic jobs to be executed.
	 */
	private final DurableDistributedList<JobDescriptor> externallyScheduledJobs;

	/**
	 * A mapping from trigger name to an integer counter representing the number of
	 * jobs that were scheduled for this periodic trigger since the last reset of
	 * the counts. This is used to handle warm-up phases triggers.
	 */
	private final DurableCounterSet<String> periodicExecutionCounts;

	/** Helper for scheduling. */
	private final SchedulingHelper schedulingHelper;

	/** Direct access to central components. */
	private final IndexLayer indexLayer;

	/**
	 * True if this instance has been marked as outdated. A new instance needs to
	 * be used then.
	 */
	private volatile boolean invalid;

	/** Constructor. */
	public PeriodicJobSupport(InternalProjectId projectId, AnalysisProgressIndexBase progressIndex,
							  SchedulingHelper schedulingHelper, IndexLayer indexLayer) throws StorageException {
		this.projectId = projectId;
		this.exhaustedTriggers = progressIndex.createExhaustedTriggersSet();
		this.externallyScheduledTriggers = progressIndex
				.createExternallyScheduledTriggersSet(projectId, indexLayer.getMessageBroker());
		this.externallyScheduledJobs = progressIndex
				.createExternallyScheduledJobsSet(projectId, indexLayer.getMessageBroker());
		this.periodicExecutionCounts = progressIndex.createPeriodicExecutionCountsSet();
		this.schedulingHelper = schedulingHelper;
		this.indexLayer = indexLayer;
	}

	/**
	 * Schedules all periodic triggers that are applicable for the current period,
	 * as well as all the externally requested triggers.
	 * <p>
	 * Periodic triggers can be requested for scheduling independent of their
	 * period by adding them to {@link #externallyScheduledTriggers}.
	 */
	public void schedulePeriodicJobs(long seconds, boolean force) throws StorageException {
		// External jobs are handled first and separately. The maintenance check below does not
		// stop them.
		scheduleExternalJobs();

		boolean isMaintenance = SchedulingConstants.isMaintenance(projectId);
		if (isMaintenance) {
			// Maintenance projects only run option-scheduled and registry jobs, never the regular
			// periodic triggers.
			schedulePeriodicMaintenanceTriggers(seconds);
			return;
		}

		// A total count of zero, for example after resetExecutionCounts, makes this cycle act as
		// second zero, so every trigger is due once.
		if (periodicExecutionCounts.getTotal() == 0) {
			// safety measure to ensure at least one full schedule cycle for each trigger
			seconds = 0;
		}
		// The durable list is drained here. Requested names that match no periodic trigger stay in
		// the local set and are dropped.
		Set<String> externallyScheduledTriggers = new HashSet<>(this.externallyScheduledTriggers.getAllAndClear());
		for (AnalysisTrigger trigger : schedulingHelper.getTriggerCache().getPeriodicTriggers()) {
			boolean isExternallyScheduled = externallyScheduledTriggers.remove(trigger.getName());
			if (shouldBeScheduledForPeriod(trigger, seconds, force, isExternallyScheduled)) {
				// The count is raised before scheduling. It drives the warm-up check on later
				// cycles.
				periodicExecutionCounts.inc(trigger.getName(), 1);
				schedulingHelper.scheduleJob(new JobDescriptor(schedulingHelper.getInternalProjectId(),
						schedulingHelper.getPublicProjectId(), ETriggerType.BLOCK, trigger.getName(), null,
						trigger.isRollbackRelevant(), "Scheduled as periodic job.", trigger.isCancelable()));
			}
		}
	}

	private void scheduleExternalJobs() throws StorageException {
		SetMap<CommitDescriptor, JobDescriptor> externalJobsSchedulingCommitToJobsMapping = new SetMap<>();
		// The list is drained before scheduling, so every request is handled at most once.
		for (JobDescriptor job : externallyScheduledJobs.getAllAndClear()) {
			CommitDescriptor schedulingCommitDescriptor = job.getSchedulingCommit();
			externalJobsSchedulingCommitToJobsMapping.add(schedulingCommitDescriptor, job);
		}
		for (Map.Entry<CommitDescriptor, Set<JobDescriptor>> entry : externalJobsSchedulingCommitToJobsMapping
				.entrySet()) {
			Set<JobDescriptor> scheduledJobsForCommit = CollectionUtils
					.mapToSet(schedulingHelper.getJobQueue().getJobsForCommit(entry.getKey()), ScheduledJob::getJob);
			for (JobDescriptor externalJobToSchedule : entry.getValue()) {
				// An external job equal to one already queued on the same commit, or to one
				// earlier in this batch, is skipped.
				if (scheduledJobsForCommit.add(externalJobToSchedule)) {
					schedulingHelper.scheduleJob(externalJobToSchedule);
				}
			}
		}
	}

	/**
	 * This periodic trigger is equivalent to
	 * {@link #schedulePeriodicJobs(long, boolean)}, but for maintenance triggers.
	 */
	private void schedulePeriodicMaintenanceTriggers(long seconds) throws StorageException {
		// Maintenance jobs run only on whole minutes and never at second zero. For example, 120
		// runs them and 90 does not. The value passed on is in milliseconds.
		if (seconds > 0 && seconds % 60 == 0) {
			getOptionScheduledJobs(seconds * 1000, indexLayer).forEach(schedulingHelper::scheduleJob);
			PeriodicMaintenanceJobRegistry.getInstance().getScheduledJobs(seconds * 1000)
					.forEach(schedulingHelper::scheduleJob);
		}
	}

	/**
	 * Returns jobs for triggers configured via maintenance options that take
	 * intervals into account
	 *
	 * @param currentTimeMillis The current time in milliseconds.
	 */
	private static List<JobDescriptor> getOptionScheduledJobs(long currentTimeMillis, IndexLayer indexLayer)
			throws StorageException {
		SetMap<String, Class<? extends OptionScheduledTriggerBase>> optionsWithTriggerClasses = ScheduleOptionUtils
				.getOptionScheduledTriggers(currentTimeMillis, indexLayer);
		List<JobDescriptor> jobs = new ArrayList<>();
		for (Map.Entry<String, Set<Class<? extends OptionScheduledTriggerBase>>> optionWithTriggerClasses : optionsWithTriggerClasses) {
			String optionName = optionWithTriggerClasses.getKey();
			for (Class<? extends OptionScheduledTriggerBase> triggerClass : optionWithTriggerClasses.getValue()) {
				jobs.add(JobDescriptor.createMaintenanceTriggerWithParameter(triggerClass, optionName,
						"Scheduled due to option: " + optionName));
			}
		}
		return jobs;
	}

	/**
	 * Returns whether the given trigger should be scheduled for the given period.
	 * <p>
	 * This logic realizes the following constraints:
	 * <ul>
	 * <li>Exhausted triggers should not be scheduled.
	 * <li>Triggers are not scheduled if they are already scheduled at the moment.
	 * <li>If, however, there is an assigned job for a "non-rollback-relevant"
	 * triggers in the current commit, the periodic execution can be skipped because
	 * execution in the current commit is already requested.
	 * <li>Triggers that are in the warmup phase are always scheduled
	 * <li>Otherwise, and if it is not forced, only those triggers are scheduled
	 * whose period fits the current period.
	 * <li>Also, no triggers are scheduled if there is still a "rollback-relevant"
	 * job on the current commit running, to support rollbacks.
	 *
	 * @param seconds            The current scheduling period.
	 * @param isForced           true if this period is to be forced, independent of period fit.
	 * @param isExternallyForced true if the trigger should be scheduled, independent
	 *                           of period fit. This can be used to trigger backfills or to request rare
	 *                           jobs.
	 */
	private boolean shouldBeScheduledForPeriod(AnalysisTrigger trigger, long seconds, boolean isForced,
											   boolean isExternallyForced) {
		String triggerName = trigger.getName();
		// Exhaustion wins even over forced scheduling.
		if (!trigger.isPeriodic() || exhaustedTriggers.contains(triggerName)) {
			// Not a periodic trigger or exhausted trigger,
			// don't schedule for current period.
			return false;
		}
		if (isForced) {
			// Forced execution, always schedule job
			return true;
		}
		// Triggers in warm-up have a period of one second and are due on every cycle.
		boolean isRegularlyScheduled = isRegularlyScheduled(seconds,
				trigger.getPeriodSeconds(periodicExecutionCounts.getValue(triggerName)));
		if (!isExternallyForced && !isRegularlyScheduled) {
			// neither externally nor regularly scheduled
			return false;
		}
		// When externally forced, the last argument is false. This relaxes the check on existing
		// jobs, so a forced request is blocked only by the stricter existence test.
		if (schedulingHelper.existsJob(triggerName, null, !isExternallyForced)) {
			// trigger already scheduled
			return false;
		}
		// skip if there is a job of the same trigger on the latest commit but still give
		// triggers that do not modify checkouts (e.g. RecalculateAnalysisResults) a
		// chance
		return trigger.isRollbackRelevant() || !schedulingHelper.existsJob(triggerName, null, true);
	}

	/**
	 * Returns whether a periodic trigger with the given period would be scheduled
	 * for the given seconds.
	 */
	private boolean isRegularlyScheduled(long seconds, int triggerPeriod) {
		if (seconds == 0) {
			// every trigger is due at second zero
			return true;
		}
		// For example, with period 300 the trigger runs at 300, 600 and so on.
		return seconds % triggerPeriod == 0;
	}

	/** Marks the given trigger as exhausted. */
	public void markTriggerAsExhausted(String triggerName) {
		LOGGER.info("Marking trigger " + triggerName + " as exhausted");
		this.exhaustedTriggers.add(triggerName);
	}

	/**
	 * Resets the execution count for all known triggers.
	 */
	public void resetExecutionCounts() {
		this.periodicExecutionCounts.clear();
	}

	/** Returns the project ID which represents the project to schedule jobs for. */
	public InternalProjectId getProjectId() {
		return projectId;
	}

	/**
	 * Returns the {@link SchedulingHelper} that allows to create new
	 * {@link JobDescriptor} instances and to extend the {@link JobQueue}. This is
	 * the central interface between the maintenance logic for building new jobs and
	 * the data persistence structures.
	 */
	public SchedulingHelper getSchedulingHelper() {
		return schedulingHelper;
	}

	/**
	 * Returns whether this instance has been marked invalid.
	 */
	public boolean isInvalid() {
		return invalid;
	}

	/**
	 * Marks this instance invalid
	 */
	public void markInvalid() {
		invalid = true;
	}

}
