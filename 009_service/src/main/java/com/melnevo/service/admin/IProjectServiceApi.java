/*
 * Defines the JAX-RS and OpenAPI contract for listing, reading, updating, creating and deleting
 * projects. Current methods sit beside deprecated Legacy variants that share the same HTTP verb
 * and path but accept or return older payload shapes, such as V89ProjectInfoUnmigrated or
 * ProjectConfiguration71To98. Each variant's PublicApi since and deprecatedSince values give the
 * versions it covers. Every method declares its access rule through a Requires…Permission
 * annotation. LegacyProjectService in this package obtains ProjectService from the resource
 * context and forwards its old-style routes to the legacy methods declared here. Both edit methods
 * return ProjectUpdateResult as their JSON reply.
 */
package com.melnevo.service.admin;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.migration.code_scopes.ProjectConfiguration71To98;
import com.melnevo.index.migration.v88_project_alias.V89ProjectConfigurationUnmigrated;
import com.melnevo.index.migration.v88_project_alias.V89ProjectInfoUnmigrated;
import com.melnevo.service.framework.NoProjectStorageSystem;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotAuthorizedException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * OpenApi interface definition.
 *
 * @see ProjectService
 */
public interface IProjectServiceApi {
	/**
	 * Retrieves details of all projects from the persistent storage, including the id, name,
	 * description and alias.
	 *
	 * @param includeDeleting Indicates whether projects that are marked as being deleted should be
	 *                        returned.
	 * @since 7.1.0
	 */
	@GET
	@RequiresNoPermission(description = "Only projects visible to the user are returned in the get all queries.")
	@Operation(summary = "Get projects", tags = "Project",
			description = "Returns a list of all projects.")
	@PublicApi(since = EMelnevoVersion.VERSION_7_1_0)
	List<ProjectInfo> getAllProjects(
			@QueryParam("include-deleting") @Parameter(description = "Whether to include " +
					"projects marked as deleted or not.") boolean includeDeleting,
			@QueryParam("include-reanalyzing") @Parameter(description = "Whether to include " +
					"reanalyzing projects or not." +
					"") boolean includeReanalyzing)
			throws StorageException;

	/**
	 * Runs the same query as getAllProjects but returns V89ProjectInfoUnmigrated entries for
	 * clients from version 5.2.0 up to its deprecation in 7.1.0. LegacyProjectService calls it
	 * when its detail flag is true and calls getAllProjectAliasesOrIds otherwise. Both query flags
	 * are primitive booleans, so JAX-RS binds an absent parameter as false. For example, GET with
	 * only include-deleting=true lists deleting projects but leaves out reanalyzing ones.
	 */
	@GET
	@RequiresNoPermission(description = "Only projects visible to the user are returned in the get all queries.")
	@Operation(summary = "Get projects", tags = "Project",
			description = "Returns a list of all projects.")
	@PublicApi(since = EMelnevoVersion.VERSION_5_2_0, deprecatedSince = EMelnevoVersion.VERSION_7_1_0)
	List<V89ProjectInfoUnmigrated> getAllProjectsLegacy(
			@QueryParam("include-deleting") @Parameter(description = "Whether to include " +
					"projects marked as deleted or not.") boolean includeDeleting,
			@QueryParam("include-reanalyzing") @Parameter(description = "Whether to include " +
					"reanalyzing projects or not.") boolean includeReanalyzing)
			throws StorageException;

	/**
	 * Retrieves details of all projects from the persistent storage and returns their aliases.
	 *
	 * @param includeDeleting Indicates whether projects that are marked as being deleted should be
	 *                        returned.
	 * @since 5.2.0
	 */
	@GET
	@Path("aliases")
	@RequiresNoPermission(description = "Only projects visible to the user are returned in the get all queries.")
	@Operation(summary = "Get project aliases", tags = "Project",
			description = "Returns all projects by their primary aliases " +
					"(if set) or id.")
	@PublicApi(since = EMelnevoVersion.VERSION_5_2_0, deprecatedSince = EMelnevoVersion.VERSION_7_1_0)
	String[] getAllProjectAliasesOrIds(
			@QueryParam("include-deleting") @Parameter(description = "Whether to include " +
					"projects marked as deleted or not.") boolean includeDeleting,
			@QueryParam("include-reanalyzing") @Parameter(description = "Whether to include " +
					"reanalyzing projects or not.") boolean includeReanalyzing)
			throws StorageException;

	/**
	 * Retrieves a list of all project ids.
	 *
	 * @param includeDeleting Indicates whether projects that are marked as being deleted should be
	 *                        returned.
	 * @since 7.1.0
	 */
	@GET
	@Path("ids")
	@RequiresNoPermission(description = "Only projects visible to the user are returned in the get all queries.")
	@Operation(summary = "Get project IDs", tags = "Project",
			description = "Returns all primary project IDs.")
	@PublicApi(since = EMelnevoVersion.VERSION_7_1_0)
	List<String> getAllProjectIds(
			@QueryParam("include-deleting") @Parameter(description = "Whether to include " +
					"projects marked as deleted or not.") boolean includeDeleting,
			@QueryParam("include-reanalyzing") @Parameter(description = "Whether to include " +
					"reanalyzing projects or not.") boolean includeReanalyzing)
			throws StorageException;

	/**
	 * Retrieves details of a single project.
	 *
	 * @since 7.1.0
	 */
	@GET
	@Path("{project}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get project", tags = "Project",
			description = "Returns details on a project.")
	@PublicApi(since = EMelnevoVersion.VERSION_7_1_0)
	ProjectInfo getProject(@PathParam("project") IProjectId projectId) throws StorageException;

	/**
	 * Retrieves details of a single project.
	 *
	 * @since 5.2.0
	 */
	@GET
	@Path("{project}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get project", tags = "Project",
			description = "Returns details on a project.")
	@PublicApi(since = EMelnevoVersion.VERSION_5_2_0, deprecatedSince = EMelnevoVersion.VERSION_7_1_0)
	V89ProjectInfoUnmigrated getProjectLegacy(@PathParam("project") PublicProjectId projectId)
			throws StorageException;

	/**
	 * Updates an existing project.
	 *
	 * @param projectId   The project for which the project info will be updated.
	 * @param projectInfo Contains the new project info.
	 * @return Upon performing successful validations, it informs the user whether a re-analysis is
	 * required, an error message otherwise.
	 * @since 7.1.0
	 */
	@PUT
	@Path("{project}")
	@RequiresProjectPermission(EProjectPermission.EDIT)
	@Operation(summary = "Update project", tags = "Project",
			description = "Updates an existing project.",
			responses = {
					@ApiResponse(responseCode = "400",
							description = "Invalid alias supplied or resource ID does not " +
									"match " +
									"supplied ProjectInfo")
			})
	@PublicApi(since = EMelnevoVersion.VERSION_7_1_0)
	ProjectUpdateResult editProject(@PathParam("project") InternalProjectId projectId,
									@RequestBody ProjectInfo projectInfo) throws StorageException;

	/**
	 * Updates an existing project.
	 *
	 * @param projectId   The project for which the project info will be updated.
	 * @param projectInfo Contains the new project info.
	 * @return Upon performing successful validations, it informs the user whether a re-analysis is
	 * required, an error message otherwise.
	 * @since 5.2.0
	 */
	@PUT
	@Path("{project}")
	@RequiresProjectPermission(EProjectPermission.EDIT)
	@Operation(summary = "Update project", tags = "Project",
			description = "Updates an existing project.",
			responses = {
					@ApiResponse(responseCode = "400",
							description = "Invalid alias supplied or resource ID does not " +
									"match " +
									"supplied ProjectInfo")
			})
	@PublicApi(since = EMelnevoVersion.VERSION_5_2_0, deprecatedSince = EMelnevoVersion.VERSION_7_1_0)
	ProjectUpdateResult editProjectLegacy(@PathParam("project") PublicProjectId projectId,
										  @RequestBody V89ProjectInfoUnmigrated projectInfo) throws StorageException;

	/**
	 * Creates a new project with the given configuration.
	 */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.CREATE_PROJECTS)
	@Operation(summary = "Create project", description = "Creates project based on provided " +
			"project configuration.",
			tags = "Project", responses = {
			@ApiResponse(responseCode = "201",
					description = "Project created based on provided configuration."),
			@ApiResponse(responseCode = "400",
					description = "Project validation error occurred.")
	})
	@PublicApi(since = EMelnevoVersion.VERSION_9_9_0)
	Response createProject(@RequestBody ProjectConfiguration projectConfiguration,
						   @Parameter(description =
								   "Indicates whether to copy all data (ext. uploads, finding " +
										   "exclusions, " +
										   "etc.) from an existing project. The value is the project id.") @QueryParam("copy-data-from-project") PublicProjectId copyDataFromProject,
						   @Parameter(description =
								   "Indicates whether to skip validation of the project. Can be " +
										   "used to " +
										   "force project creation despite validation errors.") @QueryParam("skip-project-validation") boolean skipProjectValidation)
			throws StorageException;

	/**
	 * Creates a new project with the given configuration.
	 */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.CREATE_PROJECTS)
	@Operation(summary = "Create project",
			description = "Creates project based on provided project configuration.",
			tags = "Project",
			responses = {
					@ApiResponse(responseCode = "201",
							description = "Project created based on provided configuration."),
					@ApiResponse(responseCode = "400",
							description = "Project validation error occurred.")
			})
	@PublicApi(since = EMelnevoVersion.VERSION_5_6_0, deprecatedSince = EMelnevoVersion.VERSION_7_1_0)
	Response createProjectLegacy56To70(@RequestBody V89ProjectConfigurationUnmigrated projectConfiguration,
									   @Parameter(description =
											   "Indicates whether to copy all data (ext. uploads, finding " +
													   "exclusions, " +
													   "etc.) from an existing project. The value is the project id.") @QueryParam("copy-data-from-project") PublicProjectId copyDataFromProject,
									   @Parameter(description =
											   "Indicates whether to skip validation of the project. Can be " +
													   "used to " +
													   "force project creation despite validation errors.") @QueryParam("skip-project-validation") boolean skipProjectValidation)
			throws StorageException;

	/**
	 * Creates a new project with the given configuration.
	 */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.CREATE_PROJECTS)
	@Operation(summary = "Create project",
			description = "Creates project based on provided project configuration.",
			tags = "Project",
			responses = {
					@ApiResponse(responseCode = "201",
							description = "Project created based on provided configuration."),
					@ApiResponse(responseCode = "400",
							description = "Project validation error occurred.")
			})
	@PublicApi(since = EMelnevoVersion.VERSION_7_1_0, deprecatedSince = EMelnevoVersion.VERSION_9_9_0)
	Response createProjectLegacyMelnevo71To98(@RequestBody ProjectConfiguration71To98 projectConfiguration,
												@Parameter(description =
														"Indicates whether to copy all data (ext. uploads, finding " +
																"exclusions, " +
																"etc.) from an existing project. The value is the project id.") @QueryParam("copy-data-from-project") PublicProjectId copyDataFromProject,
												@Parameter(description =
														"Indicates whether to skip validation of the project. Can be " +
																"used to " +
																"force project creation despite validation errors.") @QueryParam("skip-project-validation") boolean skipProjectValidation)
			throws StorageException;

	/**
	 * Takes the generic IProjectId, so one route serves whatever identifier form the framework
	 * binds to that type, and it is public since 5.2.0 with no deprecation. The wildcard Consumes
	 * and Produces let a DELETE with any content type or Accept header reach it, since the method
	 * reads no body and returns nothing. All four flags are primitive booleans and default to
	 * false when omitted. The delete-child-references flag is new here, and LegacyProjectService
	 * always passes true for it. NotAuthorizedException is declared next to StorageException, so
	 * callers can see an authorization failure from this method as well as a storage error.
	 */
	@DELETE
	@Path("{project}")
	@Operation(summary = "Delete project", tags = "Project",
			description = "Deletes a project.")
	@RequiresProjectPermission(EProjectPermission.DELETE)
	@NoProjectStorageSystem
	@Consumes(MediaType.WILDCARD)
	@Produces(MediaType.WILDCARD)
	@PublicApi(since = EMelnevoVersion.VERSION_5_2_0)
	void deleteProject(@PathParam("project") IProjectId projectId,
					   @Parameter(description = "Whether to force project deletion regardless of current " +
							   "deletion or re-analysis state.") @QueryParam("force-delete") boolean forceDelete,
					   @Parameter(description = "Whether all current role assignments should be deleted. " +
							   "Otherwise these can be reimported if a project with the same id or alias is " +
							   "created.") @QueryParam("delete-all-assignments") boolean deleteAllAssignments,
					   @Parameter(description = "Whether dashboards that only refer to the project to delete or/and " +
							   "non-existing projects should be deleted.") @QueryParam("delete-all-dashboards") boolean deleteAllDashboards,
					   @Parameter(description = "Whether to remove child project references that target this " +
							   "project as parent.") @QueryParam("delete-child-references") boolean deleteChildReferences)
			throws StorageException, NotAuthorizedException;

	/**
	 * No parameter binds the {project} path segment, so this signature receives neither the
	 * project nor the user. The only tie to the project is the VIEW permission annotation on that
	 * path. Per the operation description, the recorded visits feed the recently visited list in
	 * the project selector. Unlike the other methods here, it carries no PublicApi version range.
	 */
	@POST
	@Path("{project}/visited")
	@Operation(summary = "Register project visit", tags = "Project",
			description = "Notifies the server that the user visited a " +
					"project. This is used to display information about the most recently visited projects in " +
					"the project selector.")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	void registerProjectViewedByUser() throws StorageException;

	/**
	 * Serves as the JSON reply of editProject and editProjectLegacy, telling the client whether
	 * the change needs a re-analysis and carrying a message. It has no getters. Jackson reads and
	 * writes both private final fields through their JsonProperty annotations and builds instances
	 * through the JsonCreator constructor.
	 */
	class ProjectUpdateResult {

		/**
		 * Serialized under the exact key reAnalysisIsRequired. Per the edit methods' docs, it
		 * reports whether the accepted change forces the project to be analyzed again.
		 */
		@JsonProperty(value = "reAnalysisIsRequired")
		private final boolean reAnalysisIsRequired;

		/**
		 * Serialized under the key message. Per the edit methods' docs, it holds an error text
		 * when validation fails.
		 */
		@JsonProperty(value = "message")
		private final String message;

		/**
		 * Marks the constructor Jackson uses to deserialize, matching each argument to its JSON
		 * key by name, which the final fields need because they have no setters. The parameter
		 * order (message first, then the flag) is the reverse of the field order, so Java callers
		 * must pass the text first, as in new ProjectUpdateResult(null, true) for a successful
		 * edit that needs re-analysis.
		 */
		@JsonCreator
		public ProjectUpdateResult(@JsonProperty(value = "message") String message,
								   @JsonProperty(value = "reAnalysisIsRequired") boolean reAnalysisIsRequired) {
			// Both fields are final and are set only in this constructor, so a result cannot
			// change after it is built.
			this.reAnalysisIsRequired = reAnalysisIsRequired;
			// The message is stored as given without any null check, so a null message from the
			// caller stays null in the stored result.
			this.message = message;
		}

	}
}
