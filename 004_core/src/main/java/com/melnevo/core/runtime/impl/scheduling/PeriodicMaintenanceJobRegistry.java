package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.commons.annotation.ClassIndexUtils;
import com.melnevo.core.analysis.PeriodicMaintenanceJob;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.cron.CronExpression;
import com.melnevo.core.cron.InvalidCronPatternException;
import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * Keeps track of all periodically scheduled maintenance jobs.
 *
 * This covers the static jobs over the annotation, as well as manually registered extensions.
 */
public class PeriodicMaintenanceJobRegistry {

	/** The daily scheduling information. */
	public static final String DAILY_CRON_EXPRESSION_VALUE = "0 0 * * *";
	/** The parsed {@link #DAILY_CRON_EXPRESSION_VALUE}. */
	public static final CronExpression DAILY_CRON_EXPRESSION = CronExpression.of(DAILY_CRON_EXPRESSION_VALUE);
	/** The hourly scheduling information. */
	public static final String HOURLY_CRON_EXPRESSION = "0 * * * *";

	private static final Logger LOGGER = LogManager.getLogger();

	private static PeriodicMaintenanceJobRegistry instance;

	private final PairList<CronExpression, Class<? extends PrivilegedTriggerBase>> scheduledTriggers = new PairList<>();

	/** Use getInstance() instead. */
	private PeriodicMaintenanceJobRegistry() {
		Iterable<Class<?>> periodicMaintenanceJobClasses = ClassIndexUtils.getAnnotated(PeriodicMaintenanceJob.class);
		for (Class<?> periodicMaintenanceJobClass : periodicMaintenanceJobClasses) {
			// Classes carrying the annotation without extending PrivilegedTriggerBase are logged
			// and skipped, so that the asSubclass call below cannot throw.
			if (!PrivilegedTriggerBase.class.isAssignableFrom(periodicMaintenanceJobClass)) {
				LOGGER.error("Expected " + periodicMaintenanceJobClass + " to extend "
						+ PrivilegedTriggerBase.class);
				continue;
			}

			PeriodicMaintenanceJob periodicMaintenanceJobAnnotation = periodicMaintenanceJobClass
					.getAnnotation(PeriodicMaintenanceJob.class);
			// A bad cron pattern on one class is logged and skips only that class; the other
			// annotated jobs are still registered.
			try {
				addScheduledTrigger(CronExpression.parse(periodicMaintenanceJobAnnotation.cronExpression()),
						periodicMaintenanceJobClass.asSubclass(PrivilegedTriggerBase.class));
			} catch (InvalidCronPatternException e) {
				LOGGER.error("Invalid cron expression detected on: " + periodicMaintenanceJobClass, e);
			}
		}
	}

	/** Returns the singleton instance, creating it on first access. */
	public static synchronized PeriodicMaintenanceJobRegistry getInstance() {
		// Creation runs under the class lock, so the annotation scan and registration happen
		// exactly once, even on concurrent first access.
		if (instance == null) {
			instance = new PeriodicMaintenanceJobRegistry();
		}
		return instance;
	}

	/** Adds the job to the list of scheduled jobs. */
	public synchronized void addScheduledTrigger(CronExpression cronExpression,
			Class<? extends PrivilegedTriggerBase> triggerClass) {
		this.scheduledTriggers.add(cronExpression, triggerClass);
	}

	/**
	 * @param triggerClass take the first (if any) registered job with this trigger class and remove it. Only removes 1
	 *                     job instance not ALL instances!
	 */
	public synchronized void removeFirstScheduledTriggerByClass(Class<? extends PrivilegedTriggerBase> triggerClass) {
		// Only the first matching entry is removed, so each addScheduledTrigger call for a class
		// must be balanced by its own removal.
		int triggerIndex = this.scheduledTriggers.getSecondList().indexOf(triggerClass);
		if (triggerIndex != -1) {
			this.scheduledTriggers.remove(triggerIndex);
		}
	}

	/**
	 * Returns a list of jobs that should be scheduled at the given time based on all added {@link CronExpression}s.
	 *
	 * @param timeMillis current time.
	 */
	public synchronized List<JobDescriptor> getScheduledJobs(long timeMillis) {
		// A fresh list is returned on every call, so callers may modify it without touching the
		// registry.
		List<JobDescriptor> jobs = new ArrayList<>();
		for (int i = 0; i < this.scheduledTriggers.size(); i++) {
			// Every registered pair is tested on its own, so a trigger class registered twice with
			// matching expressions yields two job descriptors for the same tick.
			if (scheduledTriggers.getFirst(i).matches(DateTimeUtils.atZone(timeMillis))) {
				jobs.add(new JobDescriptor(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID,
						SchedulingConstants.MAINTENANCE_PROJECT_PUBLIC_ID, scheduledTriggers.getSecond(i), null,
						"Scheduled as regular maintenance job."));
			}
		}
		return jobs;
	}

}
