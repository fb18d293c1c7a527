/*
 * Exposes a POST endpoint that queues a spec item index cleanup job for one project. The call
 * checks the caller's project permission, turns the public project id from the path into the
 * internal id, and then hands a job descriptor to the shared scheduler.
 */
package com.melnevo.service.requirements_tracing.debug;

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

/**
 * Debug endpoint for spec item index cleanup.
 */
@Path("api/projects/{project}/spec-items/debug/cleanup")
public class SpecItemCleanupService extends ApiBase {

	/** Triggers the cleanup of all spec item indexes. */
	@POST
	@Operation(
			summary = "Run spec item index cleanup",
			description = "Deletes all data from spec item indexes to refill them on the next synchronizer run.",
			tags = "System"
	)
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void runSpecItemCleanup(
			@Parameter(description = "Name of the project to cleanup the spec item indexes for") @PathParam("project") PublicProjectId projectId)
			throws StorageException {
		// Besides the global administrative permission from the annotation, the caller also needs
		// EDIT on this project, and this check comes before any id resolution or scheduling.
		getPermissions().checkProjectPermission(projectId, EProjectPermission.EDIT);
		// The job descriptor needs the internal id, and its public id is resolved back from this
		// internal id rather than reused from the path value.
		InternalProjectId internalProjectId = getIndexLayer().resolveToInternalProjectId(projectId);
		// The descriptor names SpecItemIndexCleanupTrigger as the job type and records the current
		// username twice, once directly and once inside the text saying who scheduled it.
		ISchedulerCommunicator.getInstance().scheduleExternalJob(getIndexLayer(),
				new JobDescriptor(internalProjectId, getIndexLayer().resolveToPrimaryPublicProjectId(internalProjectId),
						SpecItemIndexCleanupTrigger.class, null, getUser().getUsername(),
								"Scheduled through the database cleanup service by the user '" + getUser().getUsername()
										+ "'."));
	}
}
