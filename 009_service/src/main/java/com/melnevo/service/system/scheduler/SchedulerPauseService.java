/*
 * Provides REST endpoints to read and change which projects the scheduler runs. The read path
 * loads the ProjectSchedulingFilter from the global WorkerIndex, removes projects the caller
 * cannot see and swaps internal ids for public ones, which is why it needs no permission. The
 * write paths either pause or resume a single project, which needs EDIT on that project, or set
 * the global scheduling mode, which needs administrative access. Both write paths go through
 * static ProjectSchedulingFilter methods on the global storage system.
 */
package com.melnevo.service.system.scheduler;

import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.impl.scheduling.ProjectSchedulingFilter;
import com.melnevo.core.runtime.impl.worker.WorkerIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Endpoints for managing which projects/modes should be scheduled. */
@Path("api/scheduler")
public class SchedulerPauseService extends ApiBase {

	/** Retrieves the current filtering status of the project scheduler */
	@Path("mode")
	@GET
	@Operation(summary = "Get scheduler filtering status", description = "Returns the current filtering status of the scheduler.", tags = {
			"System" })
	@RequiresNoPermission
	public ProjectSchedulingFilter getCurrentSchedulingFilter() throws StorageException {
		// The filter is read from global storage on every request, so the response shows the state
		// at call time.
		WorkerIndex workerIndex = openGlobalIndex(WorkerIndex.class);
		ProjectSchedulingFilter projectSchedulingFilter = workerIndex.getSchedulingFilterAccess().get();

		List<ProjectInfo> visibleProjects = getPermissions().getVisibleProjects(true, true);
		// Pruning by internal id happens before the id swap, so the public-id filter returned
		// below lists only projects that appear in visibleProjects, even though any caller can
		// reach this endpoint.
		projectSchedulingFilter.retainOnlyVisibleProjects(CollectionUtils.map(visibleProjects, ProjectInfo::getInternalId));

		return projectSchedulingFilter.replaceInternalIdsByPublicIds(visibleProjects);
	}

	/** Pauses or resumes scheduling of the specified project */
	@PUT
	@Path("projects/{project}")
	@Operation(summary = "Set project scheduling", description = "Pauses or resumes the scheduling for a specific project.", tags = {
			"Project",
			"System" })
	@RequiresProjectPermission(EProjectPermission.EDIT)
	public void setProjectSchedulePausing(@PathParam("project") PublicProjectId projectId,
			@RequestBody EProjectScheduleCommand projectScheduleRequest) throws StorageException {
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		// The path carries a public id, but the filter methods take the internal id.
		InternalProjectId internalProjectId = projectIndex.resolveToInternalId(projectId);
		// A missing request body leaves the enum null, and the switch then throws
		// NullPointerException before it reaches any case; the default branch covers values with
		// no case.
		switch (projectScheduleRequest) {
			case PAUSE -> ProjectSchedulingFilter.pauseProject(internalProjectId, getGlobalStorageSystem());
			case UNPAUSE -> ProjectSchedulingFilter.resumeProjectIfPaused(internalProjectId, getGlobalStorageSystem());
			default -> throw new UnsupportedOperationException(
					"Unrecognized project schedule command: " + projectScheduleRequest);
		}
	}

	/** Enum carrying the possible commands a client might send for the scheduling pause state. */
	@ExportToTypeScript
	public enum EProjectScheduleCommand {
		/** Pause the scheduling */
		PAUSE,
		/** Resume the scheduling */
		UNPAUSE
	}

	/** Sets the scheduler pausing mode. */
	@PUT
	@Path("mode")
	@Operation(summary = "Set scheduler filtering status", description = "Sets the filtering status of the scheduler", tags = {
			"System" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void setSchedulingMode(@RequestBody ProjectSchedulingFilter.ESchedulingMode schedulingMode)
			throws StorageException {
		// The mode is passed together with a fixed label naming the API as the requester.
		ProjectSchedulingFilter.setSchedulerMode(schedulingMode, getGlobalStorageSystem(), "Requested by API");
	}
}
