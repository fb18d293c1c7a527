package com.melnevo.service.admin;

import com.melnevo.core.analysis.PeriodicMaintenanceJob;
import com.melnevo.core.analysis.trigger.MaintenanceTriggerBase;
import com.melnevo.core.runtime.impl.scheduling.ProjectSchedulingFilter;
import com.melnevo.index.system_info.EHealthCheckStatus;
import com.melnevo.index.system_info.ESystemHealthCheck;

/**
 * Periodically monitors the disk usage of the data folder. If below critical
 * thresholds, Melnevo prevents analysis to protect the database.
 */
@PeriodicMaintenanceJob(cronExpression = "*/" + DiskspaceMonitoringTrigger.MONITORING_RATE_IN_MIN + " * * * *")
public class DiskspaceMonitoringTrigger extends MaintenanceTriggerBase {

	/** Rate in minutes how often to check for available disk space. */
	static final int MONITORING_RATE_IN_MIN = 5;

	@Override
	public void execute() throws Exception {
		// Only the status half of the check result is used; any other status leaves the scheduler
		// mode unchanged.
		var diskHealthResult = ESystemHealthCheck.DISK.performCheck(indexLayer);
		// Non-critical results never restore the normal mode here, so maintenance-only mode stays
		// until something else changes it.
		if (diskHealthResult.getFirst() == EHealthCheckStatus.CRITICAL) {
			// In critical disk space situation we allow watchdogs to continue, but prevent user
			// analysis.
			ProjectSchedulingFilter.setSchedulerMode(ProjectSchedulingFilter.ESchedulingMode.MAINTENANCE_ONLY,
					indexLayer.openGlobalStorageSystem(), "Disk space is critically low");
		}
	}

}
