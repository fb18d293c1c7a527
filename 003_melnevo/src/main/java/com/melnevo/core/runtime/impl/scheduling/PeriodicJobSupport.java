package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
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
 * Schedules the periodic, externally scheduled and option scheduled jobs of a project when they are due.
 */
public class PeriodicJobSupport {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	private static final String SCHEDULED_AS_PERIODIC_JOB_SCHEDULING_REASON = "Scheduled as periodic job";

	/** The project id for which we store the trigger data. */
	private final InternalProjectId projectId;

	/** Exhausted triggers, which should no longer be scheduled. */
	private final DurableSet<TriggerId<?>> exhaustedTriggers;

	/** Custom triggers that have been scheduled from the outside, not as part of an analysis run. */
	private final DurableDistributedList<ExternalTriggerSchedulingInfo> externallyScheduledTriggers;

	/** Custom jobs that have been scheduled from the outside for exactly their scheduling commit. */
	private final DurableDistributedList<JobDescriptor> externallyScheduledJobs;

	/** Number of times triggers have been scheduled. */
	private final DurableCounterSet<TriggerId<?>> periodicExecutionCounts;

	/** Convenience instance to perform common scheduling operations */
	private final SchedulingHelper schedulingHelper;

	/** Access to indices */
	private final IndexLayer indexLayer;

	/** Whether the scheduler data is invalid. */
	private volatile boolean invalid;

	/** Constructor. */
	public PeriodicJobSupport(InternalProjectId projectId, AnalysisProgressIndexBase progressIndex,
							  SchedulingHelper schedulingHelper, IndexLayer indexLayer) throws StorageException {
		this.projectId = projectId;

		exhaustedTriggers = progressIndex.createExhaustedTriggersSet();
		externallyScheduledTriggers = progressIndex.createExternallyScheduledTriggersList(projectId,
				indexLayer.getMessageBroker());
		externallyScheduledJobs = progressIndex.createExternallyScheduledJobsList(projectId,
				indexLayer.getMessageBroker());
		periodicExecutionCounts = progressIndex.createPeriodicExecutionCountsSet();

		this.schedulingHelper = schedulingHelper;
		this.indexLayer = indexLayer;
	}

	/**
	 * Schedules periodic jobs if they are due for the current time.
	 *
	 * @param timeSeconds Current time in seconds (Epoch).
	 * @param force       If set to true, {@link PeriodicJobSupport} will attempt to schedule one new job for each
	 *                    known periodic trigger regardless of the last execution date.
	 */
	public void schedulePeriodicJobs(long timeSeconds, boolean force) throws StorageException {
		scheduleExternalJobs();

		// The maintenance project returns early, so externally scheduled triggers are not consumed
		// or reported for it.
		if (SchedulingConstants.isMaintenance(projectId)) {
			schedulePeriodicMaintenanceTriggers(timeSeconds);
			return;
		} else if (periodicExecutionCounts.getTotal() == 0) {
			// If the execution count is 0, we execute periodic triggers immediately
			timeSeconds = 0;
		}

		// externally scheduled triggers are consumed here, the remaining ones are reported below
		Map<TriggerId<?>, ExternalTriggerSchedulingInfo> externallyScheduledTriggersByName = ExternallyScheduledTriggerAggregator
				.getExternallyScheduledTriggersByName(externallyScheduledTriggers.getAllAndClear());

		for (AnalysisTrigger trigger : schedulingHelper.getTriggerCache().getPeriodicTriggers()) {
			ExternalTriggerSchedulingInfo externalTriggerInfo = externallyScheduledTriggersByName
					.remove(trigger.getId());
			boolean isExternallyScheduled = externalTriggerInfo != null;
			if (shouldBeScheduledForPeriod(trigger, timeSeconds, force, isExternallyScheduled)) {
				// The count is incremented before scheduling, which also ends the warm-up phase
				// checks and the zero-count immediate run.
				periodicExecutionCounts.inc(trigger.getId(), 1);
				String schedulingReason = isExternallyScheduled
						? externalTriggerInfo.schedulingReason().reason()
						: SCHEDULED_AS_PERIODIC_JOB_SCHEDULING_REASON;
				schedulingHelper.scheduleJob(JobDescriptor.forProject(schedulingHelper.getInternalProjectId())
						.withTrigger(trigger)
						.withSchedulingReason(schedulingReason)
						.build());
			}
		}

		if (!externallyScheduledTriggersByName.isEmpty()) {
			LOGGER.error(
					"Had {} externally scheduled triggers, which are not periodic and thus will not be scheduled: {}",
					externallyScheduledTriggersByName.size(),
					externallyScheduledTriggersByName.keySet());
		}
	}

	private void scheduleExternalJobs() throws StorageException {
		SetMap<CommitDescriptor, JobDescriptor> externalJobsSchedulingCommitToJobsMapping = new SetMap<>();
		// Jobs are grouped by scheduling commit so the job queue is queried once per commit, not
		// once per job.
		for (JobDescriptor job : externallyScheduledJobs.getAllAndClear()) {
			externalJobsSchedulingCommitToJobsMapping.add(job.getSchedulingCommitDescriptor(), job);
		}

		for (Map.Entry<CommitDescriptor, Set<JobDescriptor>> entry : externalJobsSchedulingCommitToJobsMapping
				.entrySet()) {
			Set<JobDescriptor> scheduledJobsForCommit = CollectionUtils
					.mapToSet(schedulingHelper.getJobQueue().getJobsForCommit(entry.getKey()), ScheduledJob::getJob);
			for (JobDescriptor externalJobToSchedule : entry.getValue()) {
				// Adding to the set also skips duplicates within the same external batch, not only
				// jobs already queued.
				if (scheduledJobsForCommit.add(externalJobToSchedule)) {
					schedulingHelper.scheduleJob(externalJobToSchedule);
				}
			}
		}
	}

	private void schedulePeriodicMaintenanceTriggers(long currentTimeSeconds) throws StorageException {
		// only on full minutes
		if (currentTimeSeconds > 0 && currentTimeSeconds % 60 == 0) {
			getOptionScheduledJobs(currentTimeSeconds * 1000, indexLayer).forEach(schedulingHelper::scheduleJob);
			PeriodicMaintenanceJobRegistry.getInstance().getScheduledJobs(currentTimeSeconds * 1000)
					.forEach(schedulingHelper::scheduleJob);
		}
	}

	/**
	 * @return a list of jobs for all jobs that need to run currently because they specified a trigger to run on
	 * globally set option.
	 */
	private static List<JobDescriptor> getOptionScheduledJobs(long currentTimeMillis, IndexLayer indexLayer)
			throws StorageException {
		SetMap<String, Class<? extends OptionScheduledTriggerBase>> optionsWithTriggerClasses = ScheduleOptionUtils
				.getOptionScheduledTriggers(currentTimeMillis, indexLayer);

		List<JobDescriptor> jobs = new ArrayList<>();
		for (var optionWithTriggerClasses : optionsWithTriggerClasses) {
			String optionName = optionWithTriggerClasses.getKey();
			for (Class<? extends OptionScheduledTriggerBase> triggerClass : optionWithTriggerClasses.getValue()) {
				jobs.add(JobDescriptor.forMaintenanceProject().withPrivilegedTrigger(triggerClass)
						.withSchedulingReason("Scheduled due to option: " + optionName).withParameter(optionName)
						.build());
			}
		}
		return jobs;
	}

	/**
	 * Returns whether the given trigger should be scheduled in the current scheduling iteration.
	 *
	 * @param trigger        the trigger to be checked
	 * @param seconds        the current time as seconds
	 * @param force          scheduling is executed forcefully
	 * @param isExternalJob  whether this trigger was scheduled externally
	 */
	private boolean shouldBeScheduledForPeriod(AnalysisTrigger trigger, long seconds, boolean force,
											   boolean isExternalJob) {
		if (!trigger.isPeriodic()) {
			return false;
		}
		TriggerId<? extends AnalysisStepBase> triggerId = trigger.getId();
		// Exhaustion is only honored for run-to-exhaustion triggers; other triggers ignore the
		// exhausted set.
		if (trigger.isRunToExhaustion() && exhaustedTriggers.contains(triggerId)) {
			// If a trigger is run to exhaustion and is exhausted already, we do not want to run it again.
			return false;
		}
		if (force) {
			// A forced run ignores period and warm-up, only refusing when a job without a
			// scheduling commit already exists.
			return !schedulingHelper.existsJobWithoutSchedulingCommit(triggerId);
		}
		boolean isRegularlyScheduled =
				trigger.isInWarmUp(periodicExecutionCounts.getValue(triggerId)) ||
						isRegularlyScheduled(seconds, trigger.getPeriod());
		if (!isExternalJob && !isRegularlyScheduled) {
			return false;
		}
		// External jobs check without the third flag set, while regular ones check with it; a
		// trigger that is not rollback relevant is then checked again with it set.
		if (schedulingHelper.existsJob(triggerId, null, !isExternalJob)) {
			// we never schedule duplicate jobs for a trigger in general
			return false;
		}
		// if the trigger is not rollback relevant, only schedule it if no such job exists
		return trigger.isRollbackRelevant() || !schedulingHelper.existsJob(triggerId, null, true);
	}

	/**
	 * @return True if the trigger period is due at the given time, or if the time is 0.
	 */
	private boolean isRegularlyScheduled(long seconds, Duration triggerPeriod) {
		// seconds is 0 if no periodic trigger has been executed yet,
		// then we run the trigger immediately
		if (seconds == 0) {
			return true;
		}
		return
		// is scheduling time
		seconds % triggerPeriod.getSeconds() == schedulingHelper.getSchedulingOffset(triggerPeriod).toSeconds();
	}

	/** Marks the given trigger id as exhausted. */
	public void markTriggerAsExhausted(TriggerId<?> triggerId) {
		LOGGER.info("Marking trigger {} as exhausted", triggerId);
		exhaustedTriggers.add(triggerId);
	}

	/** Resets all triggers' execution counts. */
	public void resetExecutionCounts() {
		periodicExecutionCounts.clear();
	}

	public InternalProjectId getProjectId() {
		return projectId;
	}

	public SchedulingHelper getSchedulingHelper() {
		return schedulingHelper;
	}

	/** returns true if this scheduler's data is invalid and must be reloaded */
	public boolean isInvalid() {
		return invalid;
	}

	/** marks this scheduler's data as invalid and in need of reloading. */
	public void markInvalid() {
		invalid = true;
	}

}
