package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.analysis.trigger.OptionScheduledTriggerBase;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.ScheduleOptionUtils;
import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.trigger.AnalysisTrigger;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;

import java.time.Duration;
import java.util.ArrayList;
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
 * Responsible for scheduling periodic jobs, marking triggers as exhausted and similar scheduling tasks that can happen
 * independent of commit scheduling.
 */
public class PeriodicJobSupport {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String SCHEDULED_AS_PERIODIC_JOB_SCHEDULING_REASON = "Scheduled as periodic job";

	private final InternalProjectId projectId;

	/**
	 * Holds the names of all {@link ITrigger triggers} which have been already executed for the maximum number of
	 * times.
	 */
	private final DurableSet<String> exhaustedTriggers;

	private final DurableDistributedList<ExternalTriggerSchedulingInfo> externallyScheduledTriggers;

	private final DurableDistributedList<JobDescriptor> externallyScheduledJobs;

	/**
	 * Tracks the number of times a periodic trigger has been scheduled.
	 */
	private final DurableCounterSet<String> periodicExecutionCounts;

	/**
	 * Codifies the general scheduling strategy for maintenance and normal projects.
	 */
	private final SchedulingHelper schedulingHelper;

	private final IndexLayer indexLayer;

	private volatile boolean invalid;

	public PeriodicJobSupport(InternalProjectId projectId, AnalysisProgressIndexBase progressIndex,
							  SchedulingHelper schedulingHelper, IndexLayer indexLayer) throws StorageException {
		this.projectId = projectId;
		this.exhaustedTriggers = progressIndex.createExhaustedTriggersSet();
		this.externallyScheduledTriggers =
				progressIndex.createExternallyScheduledTriggersList(projectId, indexLayer.getMessageBroker());
		this.externallyScheduledJobs =
				progressIndex.createExternallyScheduledJobsList(projectId, indexLayer.getMessageBroker());
		this.periodicExecutionCounts = progressIndex.createPeriodicExecutionCountsSet();
		this.schedulingHelper = schedulingHelper;
		this.indexLayer = indexLayer;
	}

	/**
	 * Schedules all enabled, periodic triggers based on the elapsed time since the job scheduler has been started.
	 *
	 * @param seconds
	 * 		the time elapsed since the job scheduler start in seconds. It is assumed that this is used to call this method
	 * 		at
	 * 		exactly {@code t = startTime + x * deltaT, x \in \Z}.
	 * @param force
	 * 		determines whether missed trigger iterations should be forced to be scheduled
	 */
	public void schedulePeriodicJobs(long seconds, boolean force) throws StorageException {
		// External jobs are handled first and also for maintenance projects, before the
		// maintenance early return below.
		scheduleExternalJobs();

		if (SchedulingConstants.isMaintenance(projectId)) {
			// Maintenance triggers are only run if their schedule matches the current time
			// at minute precision (and not second precision).
			//
			// Note: Externally scheduled triggers are being ignored for maintenance projects.
			schedulePeriodicMaintenanceTriggers(seconds);
			return;
		}

		// schedule all periodic triggers on the first run
		if (periodicExecutionCounts.getTotal() == 0) {
			// Setting seconds to 0 makes isRegularlyScheduled true for every trigger, so all
			// periodic triggers run once when nothing has been counted yet.
			seconds = 0;
		}

		Map<String, ExternalTriggerSchedulingInfo> externallyScheduledTriggersByName =
				ExternallyScheduledTriggerAggregator.getExternallyScheduledTriggersByName(
						externallyScheduledTriggers.getAllAndClear());
		for (AnalysisTrigger trigger : schedulingHelper.getTriggerCache().getPeriodicTriggers()) {
			ExternalTriggerSchedulingInfo externalTriggerInfo =
					externallyScheduledTriggersByName.remove(trigger.getName());

			boolean isExternallyScheduled = externalTriggerInfo != null;

			if (shouldBeScheduledForPeriod(trigger, seconds, force, isExternallyScheduled)) {
				// The count is increased before scheduling; a warm-up check later reads this
				// count.
				periodicExecutionCounts.inc(trigger.getName(), 1);

				String schedulingReason = isExternallyScheduled ? externalTriggerInfo.schedulingReason().reason() :
						SCHEDULED_AS_PERIODIC_JOB_SCHEDULING_REASON;

				schedulingHelper.scheduleJob(JobDescriptor.forProject(schedulingHelper.getInternalProjectId())
						.withTrigger(trigger)
						.withSchedulingReason(schedulingReason)
						.build());
			}
		}
	}

	private void scheduleExternalJobs() throws StorageException {
		SetMap<CommitDescriptor, JobDescriptor> externalJobsSchedulingCommitToJobsMapping = new SetMap<>();
		for (JobDescriptor job : externallyScheduledJobs.getAllAndClear()) {
			// Jobs are grouped by scheduling commit so each group is compared against the queue
			// only once.
			externalJobsSchedulingCommitToJobsMapping.add(job.getSchedulingCommitDescriptor(), job);
		}

		for (var entry : externalJobsSchedulingCommitToJobsMapping.entrySet()) {
			Set<JobDescriptor> scheduledJobsForCommit = CollectionUtils.mapToSet(schedulingHelper.getJobQueue().getJobsForCommit(entry.getKey()),
					ScheduledJob::getJob);
			for (JobDescriptor externalJobToSchedule : entry.getValue()) {
				// add returns false for a descriptor already queued on that commit or already seen
				// in this batch, which prevents duplicates.
				if (scheduledJobsForCommit.add(externalJobToSchedule)) {
					schedulingHelper.scheduleJob(externalJobToSchedule);
				}
			}
		}
	}

	private void schedulePeriodicMaintenanceTriggers(long currentTimeSeconds) throws StorageException {
		// Example: 120 seconds schedules, 90 or 0 seconds does not.
		if (currentTimeSeconds <= 0 || currentTimeSeconds % 60 != 0) {
			// Maintenance triggers are only scheduled at full minute intervals.
			return;
		}

		// schedule option based periodic maintenance triggers
		getOptionScheduledJobs(currentTimeSeconds * 1000, indexLayer).forEach(schedulingHelper::scheduleJob);

		// schedule always scheduled periodic maintenance jobs
		PeriodicMaintenanceJobRegistry.getInstance()
				.getScheduledJobs(currentTimeSeconds * 1000)
				.forEach(schedulingHelper::scheduleJob);
	}

	private static List<JobDescriptor> getOptionScheduledJobs(long currentTimeMillis, IndexLayer indexLayer) throws StorageException {
		SetMap<String, Class<? extends OptionScheduledTriggerBase>> optionsWithTriggerClasses =
				ScheduleOptionUtils.getOptionScheduledTriggers(currentTimeMillis, indexLayer);

		List<JobDescriptor> jobs = new ArrayList<>();

		for (var optionWithTriggerClasses : optionsWithTriggerClasses) {
			String optionName = optionWithTriggerClasses.getKey();

			for (Class<? extends OptionScheduledTriggerBase> triggerClass : optionWithTriggerClasses.getValue()) {
				// One job per trigger class and option, with the option name passed as the job
				// parameter.
				jobs.add(JobDescriptor.forMaintenanceProject()
						.withPrivilegedTrigger(triggerClass)
						.withSchedulingReason("Scheduled due to option: " + optionName)
						.withParameter(optionName)
						.build());
			}
		}

		return jobs;
	}

	/**
	 * If the given trigger should be scheduled depending on its attributes.
	 *
	 * @param seconds
	 * 		the time elapsed since the job scheduler start in seconds
	 * @param force
	 * 		if this method was called by {@link #schedulePeriodicJobs(long, boolean)} with force
	 * @param isExternallyScheduled
	 * 		determines whether the trigger is externally scheduled during this timer tick or not
	 * @return {@code true} if the trigger should be scheduled.
	 */
	private boolean shouldBeScheduledForPeriod(AnalysisTrigger trigger, long seconds, boolean force,
											   boolean isExternallyScheduled) {
		String triggerName = trigger.getName();

		// Non-periodic and exhausted triggers are never scheduled, not even when forced.
		if (!trigger.isPeriodic() || exhaustedTriggers.contains(triggerName)) {
			return false;
		}

		if (force) {
			// Forced scheduling ignores warm-up, the period and external requests, and only checks
			// for an existing job without a scheduling commit.
			if (schedulingHelper.existsJobWithoutSchedulingCommit(triggerName)) {
				// forced scheduling would otherwise create duplicate jobs
				return false;
			}

			return true;
		}

		// A trigger in warm-up, judged by its scheduling count so far, is scheduled on every tick,
		// not only when its period matches.
		boolean isRegularlyScheduled = trigger.isInWarmUp(periodicExecutionCounts.getValue(triggerName))
				|| isRegularlyScheduled(seconds, trigger.getPeriod());

		if (!isExternallyScheduled && !isRegularlyScheduled) {
			return false;
		}

		if (schedulingHelper.existsJob(triggerName, null, !isExternallyScheduled)) {
			// since non-externally scheduled jobs have a null output commit descriptor,
			// we need to make sure they are not already scheduled
			return false;
		}

		// A rollback-relevant trigger may be scheduled again; otherwise scheduling is blocked when
		// any existing job for the trigger with a null commit is found.
		return trigger.isRollbackRelevant() || !schedulingHelper.existsJob(triggerName, null, true);
		// for non-externally scheduled jobs, since no multiple jobs should be scheduled on the same commit,
		// only schedule the job if it is the first time. for externally scheduled jobs
		// this check is not necessary, since already existing jobs would have been excluded before this point,
		// and externally scheduled jobs in this tick do not exist, because no two jobs can have the same trigger name
		// since external scheduling takes place before this method within the same tick
	}

	private boolean isRegularlyScheduled(long seconds, Duration triggerPeriod) {
		if (seconds == 0) {
			return true;
		}
		// Example: a period of 3600 s with an offset of 600 s matches at 600, 4200, 7800 and so
		// on; this assumes the period is at least one second, since a zero period would make the
		// modulo fail.
		return seconds % triggerPeriod.getSeconds() == schedulingHelper.getSchedulingOffset(triggerPeriod).toSeconds();
	}

	/**
	 * Marks the given trigger as exhausted, i.e. it has reached its lifetime.
	 */
	public void markTriggerAsExhausted(String triggerName) {
		LOGGER.info("Marking trigger " + triggerName + " as exhausted");
		// The set is durable, so an exhausted trigger stays blocked until it is removed from the
		// set.
		exhaustedTriggers.add(triggerName);
	}

	/**
	 * Resets the execution counts.
	 */
	public void resetExecutionCounts() {
		// After this the total is 0, so the next non-maintenance tick schedules every periodic
		// trigger again, as on the first run.
		periodicExecutionCounts.clear();
	}

	public InternalProjectId getProjectId() {
		return projectId;
	}

	public SchedulingHelper getSchedulingHelper() {
		return schedulingHelper;
	}

	/** Whether this instance has been marked invalid. */
	public boolean isInvalid() {
		return invalid;
	}

	/** Marks this instance invalid. */
	public void markInvalid() {
		invalid = true;
	}

}
