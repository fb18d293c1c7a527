/*
 * Starts a reanalysis for each project in a posted list and reports which projects succeeded and
 * which failed. The caller must hold EDIT permission on every listed project, which is checked for
 * the whole list before any reanalysis starts. Each project is then handled on its own, so one
 * failure does not stop the rest. The failure and its message are recorded in the returned result.
 */
package com.melnevo.service.project;

import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.logging.ICriticalEventLogger;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

import retrofit2.http.Body;

/*
 * Service that enables triggering reanalyses of multiple projects in one call
 */
@Path("api/projects/reanalyze")
public class MultiProjectReanalysisService extends ApiBase {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Injected by the JAX-RS container; each successful reanalysis is recorded through it.
	 */
	@Context
	private ICriticalEventLogger criticalEventLogger;

	/** Description of result of {@link #triggerMultiReanalysis(List, boolean)} */
	public record TriggerMultiReanalysisResult(List<PublicProjectId> successfulProjects,
											   Map<PublicProjectId, String> failedProjectsWithError) {
	}

	/** Endpoint to schedule a new reanalysis of all given projects. */
	@POST
	@RequiresNoPermission(description = "The API requires the user to have Edit Project permissions on all provided projects.")
	@Operation(summary = "Trigger multi-project re-analysis.", description = "Triggers re-analysis of all projects specified in the request body (a list of project ids).", tags = "Project")
	public TriggerMultiReanalysisResult triggerMultiReanalysis(
			@Body List<PublicProjectId> projectIds,
			@Parameter(description = "Whether the projects should be validated when triggering the reanalysis")
			@QueryParam("validate-projects")
			@DefaultValue("true")
			boolean validateProjects
	) throws StorageException {
		// Checks every project before anything is triggered, so one forbidden project rejects the
		// whole request and no reanalysis starts. The annotation above declares no permission, so
		// this call is the only permission check.
		verifyProjectPermissions(projectIds);

		// Keeps the request order. A duplicated id is triggered twice and appears twice here.
		List<PublicProjectId> successfulProjects = new ArrayList<>();
		// Keyed by project, so for a duplicated id that fails twice only the last message is kept.
		// getMessage() may be null, and HashMap accepts null values.
		Map<PublicProjectId, String> failedProjectsWithMessages = new HashMap<>();
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		for (PublicProjectId projectId : projectIds) {
			// Resolution sits outside the try, so an exception thrown here ends the whole request
			// instead of being recorded for one project.
			InternalProjectId internalProjectId = projectIndex.resolveToInternalId(projectId);
			try {
				ProjectServiceUtils.triggerReanalysis(internalProjectId, serviceInfo, validateProjects);
				// Logged only after the trigger returns without throwing.
				criticalEventLogger.logCriticalEventMessage(projectId, "Project re-analysis event");
				successfulProjects.add(projectId);
			} catch (RuntimeException | StorageException e) {
				// Both runtime and storage failures are caught, so the loop always moves on to the
				// next project.
				LOGGER.warn("Failed to re-analyze project: {}", projectId, e);
				failedProjectsWithMessages.put(projectId, e.getMessage());
			}
		}

		return new TriggerMultiReanalysisResult(successfulProjects, failedProjectsWithMessages);
	}

	/**
	 * Verifies that the user has the required permissions on all projects (and not just all the projects that actually
	 * exist).
	 */
	private void verifyProjectPermissions(List<PublicProjectId> projectIds) throws StorageException {
		ServicePermissions permissions = getPermissions();
		for (PublicProjectId projectId : projectIds) {
			try {
				permissions.checkProjectPermission(projectId, EProjectPermission.EDIT);
			} catch (ForbiddenException e) {
				// A ForbiddenException is turned into a 404 whose message covers both a missing
				// project and missing rights. The loop stops at the first project that fails the
				// check.
				throw new NotFoundException("Project " + projectId + " doesn't exist or you don\u2019t have the necessary permissions!", e);
			}
		}
	}
}
