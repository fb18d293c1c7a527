/*
 * Offers an HTML form page and a POST endpoint for starting a full compaction of the raw storage
 * system, both limited to users with the administrative services permission. The POST handler
 * checks that the storage supports compaction, then schedules DatabaseCompactionTrigger under the
 * maintenance project ids with the user name in the reason. The compaction itself runs later as a
 * job, so the request returns once the job is queued.
 */
package com.melnevo.service.admin.compaction;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.service.admin.ServerRenderedPageServiceBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.Optional;

import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.ICompactionCapability;

/**
 * Web service that exposes an endpoint to trigger a full database compaction on the raw storage system.
 *
 * The compaction is possible through web UI and REST services.
 */
@Path("api/database-compaction")
public class DatabaseCompactionService extends ServerRenderedPageServiceBase {

	@GET
	@Hidden
	@Operation(summary = "Run database compaction", description = "Provides an UI to run a full compaction on the database."
			, tags = {
					"System" })
	@RequiresGlobalPermission({ EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES })
	@Produces(MediaType.TEXT_HTML)
	public String getDatabaseCompactionPage() {
		// The form is built by the server-rendered page base class; this GET is hidden from the
		// generated API docs.
		return buildHttpFormPage();
	}

	@POST
	@Operation(summary = "Run database compaction", description = "Allows running a full compaction on the database."
			+ " WARNING: This is likely a very expensive operation.", responses = @ApiResponse(responseCode = "400", description = "The storage system in use does not support compaction."), tags = {
					"System" })
	@RequiresGlobalPermission({ EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES })
	public void runDatabaseCompaction() throws StorageException {
		IStorageSystemProvider rootStorageSystem = serviceInfo.getIndexLayer().getRawStorageSystemProvider();

		// Checking here lets an unsupported storage be reported to the caller as a 400, instead of
		// only as an error that the trigger logs when the job runs.
		Optional<ICompactionCapability> capability = rootStorageSystem.getCapability(ICompactionCapability.class);
		if (capability.isEmpty()) {
			throw new BadRequestException("The storage system in use does not support compaction.");
		}

		// Uses the maintenance project ids because the job works on the whole raw storage rather
		// than on one project.
		ISchedulerCommunicator.getInstance().scheduleExternalJob(getIndexLayer(),
				new JobDescriptor(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID,
						SchedulingConstants.MAINTENANCE_PROJECT_PUBLIC_ID,
						DatabaseCompactionTrigger.class, null, null,
						"Scheduled through the database compaction service by the user '" + getUser().getUsername() + "'."));
	}
}
