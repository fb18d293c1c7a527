/*
 * Lets an administrator schedule the recurring-retrospective generation trigger on demand instead
 * of waiting for its cron schedule. The POST handler packs the trigger class and the optional now
 * timestamp into a job descriptor for the maintenance project and hands it to the scheduler
 * communicator.
 */
package com.melnevo.service.reports.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.reports.retrospective.GenerateRecurringRetrospectivesTrigger;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/** Allows to force schedule the job that generates the recurring retros. */
@Path("api/retrospectives/debug/force-generate-recurring")
public class ForceGenerateRecurringRetrospectivesService extends ApiBase {

	/**
	 * Requires the administrative-services global permission and returns no result.
	 */
	@POST
	@Operation(summary = "Generates recurring retrospectives", description = """
			This service allows to force schedule the job that generates the recurring retrospectives."""
			, tags = "Reporting")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void forceGenerateRecurringRetrospectives(
			@Parameter(description = "Use this parameter if you want to simulate scheduling the trigger in the future")
			@QueryParam("now") @Nullable Long now)
			throws StorageException {
		// The now value becomes the job parameter, which the trigger reads back as its schedule
		// time in place of the current time. A value of Long.MAX_VALUE is treated like no value.
		JobDescriptor rollbackJob = new JobDescriptor(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID,
				SchedulingConstants.MAINTENANCE_PROJECT_PUBLIC_ID, GenerateRecurringRetrospectivesTrigger.class, null, now,
				"Forced by " + ForceGenerateRecurringRetrospectivesService.class.getName());
		// The job is scheduled against the index layer of this service.
		ISchedulerCommunicator.getInstance().scheduleExternalJob(serviceInfo.getIndexLayer(), rollbackJob);
	}
}
