package com.melnevo.service.admin.compaction;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Service that exposes an endpoint to run the database cleanup job, which will remove all orphaned data from the database,
 * without triggering a full compaction.
 */
@Path("api/database-cleanup")
public class DatabaseCleanupService extends ApiBase {

	/**
	 * Exposes a POST endpoint to run the database cleanup job.
	 */
	@POST
	@Operation(summary = "Run database cleanup", description = "This will delete all data that is no longer referenced."
			+ " WARNING: This is likely a very expensive operation runtime-, memory- and storage-wise.", tags = {
					"System" })
	@RequiresGlobalPermission({ EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES })
	public void runDatabaseCleanup() throws StorageException {
		// Schedules the fan-out trigger under the maintenance project rather than per project; the
		// trigger then schedules one cleanup job per project when it executes.
		ISchedulerCommunicator.getInstance().scheduleExternalJob(getIndexLayer(),
				new JobDescriptor(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID,
						SchedulingConstants.MAINTENANCE_PROJECT_PUBLIC_ID,
						DatabaseCleanupMaintenanceTrigger.class, null, null,
						"Scheduled through the database cleanup service by the user '" + getUser().getUsername()
								+ "'."));
	}
}
