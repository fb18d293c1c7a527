package com.melnevo.core.analysis.trigger;

import com.melnevo.core.analysis.PeriodicMaintenanceJob;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;

/**
 * A base for maintenance triggers, which run with {@link ETriggerConcurrency#MAINTENANCE} concurrency.
 *
 * <p> Such a trigger is periodic if its class is annotated with {@link PeriodicMaintenanceJob}.
 */
public abstract class MaintenanceTriggerBase extends PrivilegedTriggerBase {

	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.MAINTENANCE;
	}

	/**
	 * Periodicity is decided per concrete class, so a subclass inherits periodic behaviour only if
	 * the annotation is visible to getClass().isAnnotationPresent.
	 */
	@Override
	public boolean isPeriodic() {
		return this.getClass().isAnnotationPresent(PeriodicMaintenanceJob.class);
	}
}
