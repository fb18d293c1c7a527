/*
 * Schedules a job that clears one project's spec item indexes so that the next synchronizer run
 * refills them. The caller needs the global administrative-services permission from the annotation
 * and, checked inside the method, edit permission on the target project. The public project ID is
 * resolved to internal and primary public IDs before the job descriptor is built and handed to the
 * scheduler.
 */
package com.melnevo.service.requirements_tracing;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.index.requirements_tracing.index.SpecItemIndexCleanupTrigger;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

@Path("api/projects/{project}/debug/cleanup-spec-items")
public class SpecItemCleanupService extends ApiBase {

	/** Deletes all data from spec item indexes to refill them on the next synchronizer run. */
	@POST
	@Operation(summary = "Run spec item index cleanup", description = "Deletes all data from spec item indexes to refill them on the next synchronizer run.", tags = {
			"System" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void runSpecItemCleanup(
			@Parameter(description = "Name of the project to cleanup the spec item indexes for") @PathParam("project") PublicProjectId projectId)
			throws StorageException {

		// This check runs before any resolution or scheduling, so a caller without edit rights
		// schedules nothing.
		getPermissions().checkProjectPermission(projectId, EProjectPermission.EDIT);

		InternalProjectId internalProjectId = getIndexLayer().resolveToInternalProjectId(projectId);
		// The ID from the path is mapped back to the primary public ID, so the job carries the
		// same public ID whichever public ID the caller used.
		PublicProjectId primaryPublicProjectId = getIndexLayer().resolveToPrimaryPublicProjectId(internalProjectId);

		// The job records the requesting username both as its own field and inside the free-text
		// description.
		ISchedulerCommunicator.getInstance().scheduleExternalJob(getIndexLayer(),
				new JobDescriptor(internalProjectId, primaryPublicProjectId, SpecItemIndexCleanupTrigger.class, null,
						getUser().getUsername(), "Scheduled through the database cleanup service by the user '"
								+ getUser().getUsername() + "'."));
	}

}
