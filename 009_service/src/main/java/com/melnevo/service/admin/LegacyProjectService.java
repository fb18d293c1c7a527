package com.melnevo.service.admin;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.migration.v88_project_alias.V89ProjectInfoUnmigrated;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.LegacyApiUtils;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Provides endpoints to manage the list of projects on the server.
 */
@Hidden
@LegacyApi
@Path("projects")
public class LegacyProjectService extends ApiBase {

	/**
	 * Injected by JAX-RS; used to obtain a request-scoped ProjectService, so the legacy endpoints
	 * share its injected context and permission handling instead of building their own instance.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * Gets a list of projects that exist on the server.
	 *
	 * @param includeDeleting   Should deleting projects be included in the response.
	 * @param detail            Should fields besides the project id be included in the response.
	 * @param includeReanalysis Should projects that currently reanalyze be included.
	 */
	@GET
	@RequiresNoPermission(description = "Only projects visible to the user are returned in the get all queries.")
	public Object getAllProjects(@QueryParam("include-deleting") boolean includeDeleting,
								 @QueryParam("include-reanalyzing") boolean includeReanalysis,
								 @QueryParam("detail") @DefaultValue("false") boolean detail) throws StorageException {
		// Without detail, the response is only the array of aliases or ids; with detail, the full
		// legacy project info objects. The return type is Object because the two shapes differ.
		ProjectService projectService = resourceContext.getResource(ProjectService.class);
		if (detail) {
			return projectService.getAllProjectsLegacy(includeDeleting, includeReanalysis);
		}
		return projectService.getAllProjectAliasesOrIds(includeDeleting, includeReanalysis);
	}

	/**
	 * Gets whether a project exists on the server.
	 *
	 * @param projectId The project id
	 * @param exists    If false retrieve details of a single project from the persistent storage,
	 *                  including the primary id, name, description and current primary alias. If
	 *                  true, only indicates whether a project with this id exists. This check does
	 *                  not require permissions to view this project.
	 */
	@GET
	@Path("{projectId}")
	@RequiresNoPermission
	public Object getProject(@PathParam("projectId") PublicProjectId projectId,
							 @QueryParam("exists") boolean exists) throws StorageException {
		// The exists check runs before any permission check, so it answers for any caller, even
		// one who cannot view the project. Only the detail branch below checks read permission.
		ProjectService projectService = resourceContext.getResource(ProjectService.class);
		if (exists) {
			return projectService.getProject(projectId) != null;
		}
		// Must stay ahead of the lookup: this endpoint is annotated as needing no permission, so
		// this call is the only guard on project details.
		getPermissions().checkReadInProject(projectId);
		return projectService.getProjectLegacy(projectId);
	}

	/**
	 * Deletes the project with all its data, user role assignments and dashboards.
	 *
	 * @param projectId             The project id
	 * @param forceDelete           If set to true, the project is deleted regardless of its
	 *                              current deletion or re-analysis state.
	 * @param deleteAllAssignments  If set to true, clears all project role assignments before
	 *                              deleting the project. Otherwise, these can be reimported if a
	 *                              project with the same id gets created.
	 * @param deleteAllDashboards   If set to true, clears dashboards which only refer to this
	 *                              project as well as to projects that don't exist anymore.
	 */
	@DELETE
	@Path("{project}")
	@RequiresProjectPermission(EProjectPermission.DELETE)
	public Response deleteProject(@PathParam("project") PublicProjectId projectId,
								  @QueryParam("force-delete") boolean forceDelete,
								  @QueryParam("delete-all-assignments") boolean deleteAllAssignments,
								  @QueryParam("delete-all-dashboards") boolean deleteAllDashboards)
			throws StorageException {
		// child project references are always removed
		return LegacyApiUtils.apiCallWithSuccess(ProjectService.class, resourceContext,
				service -> service.deleteProject(projectId, forceDelete, deleteAllAssignments,
						deleteAllDashboards, true));
	}

	/**
	 * Updates an existing project with the details provided.
	 *
	 * @return Upon performing successful validations, it informs the user whether a re-analysis is
	 * required, an error message otherwise.
	 */
	@PUT
	@Path("{project}")
	@RequiresProjectPermission(EProjectPermission.EDIT)
	public IProjectServiceApi.ProjectUpdateResult editProject(@PathParam("project") PublicProjectId projectId,
															  @RequestBody V89ProjectInfoUnmigrated newProjectInfo) throws StorageException {
		// Delegates to the legacy edit in ProjectService so both the old and new routes share the
		// same validation and update logic.
		return LegacyApiUtils.apiCallWithResult(ProjectService.class, resourceContext,
				service -> service.editProjectLegacy(projectId, newProjectInfo));
	}
}
