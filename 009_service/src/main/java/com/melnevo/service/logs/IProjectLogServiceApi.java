/*
 * Declares the JAX-RS contract for project-scoped log endpoints; every method takes the project
 * from a {project} path segment that the implementing class's root @Path must define. The
 * sub-paths, HTTP methods and permissions match the global contract, and global permissions are
 * checked even though each call targets one project. The shared constants supply OpenAPI
 * descriptions, including the project parameter text used on every method.
 */
package com.melnevo.service.logs;

import com.melnevo.core.log.DetailedLogEntryBase;
import com.melnevo.core.log.LogEntryIdentifier;
import com.melnevo.core.log.ShortLogEntryBase;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.logging.LogFilteringParameters;
import com.melnevo.service.framework.logging.ProjectLogLevelFrequencies;
import com.melnevo.service.framework.logging.ShortLogResponse;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

public interface IProjectLogServiceApi<SHORT_LOG extends ShortLogEntryBase, DETAIL_LOG extends DetailedLogEntryBase> {
	/**
	 * It overrides the global wording, so project implementations that use
	 * DELETE_LOG_ENTRIES_DESCRIPTION describe deletion as limited to one project.
	 */
	String DELETE_LOG_ENTRIES_DESCRIPTION = "Deletes all log entries in the specified project that match the applied filters.";
	/**
	 * This is shared by every project parameter below, so the documented text stays the same on
	 * all endpoints.
	 */
	String PROJECT_PARAMETER_DESCRIPTION = "The project where the logs originate (\"##maintenance##\" for the maintenance project).";

	@GET
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	ShortLogResponse<SHORT_LOG> getAllShortLogs(@PathParam("project") @Parameter(description = PROJECT_PARAMETER_DESCRIPTION) PublicProjectId project,
												@BeanParam LogFilteringParameters logFilteringParameters)
			throws StorageException;

	/**
	 * Both project and id come from the path, so this route is {root}/details/{id} under the
	 * project-specific root.
	 */
	@GET
	@Path("details/{id}")
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	DETAIL_LOG getDetailedLog(@PathParam("project") @Parameter(description = PROJECT_PARAMETER_DESCRIPTION) PublicProjectId project,
							  @PathParam("id") @Parameter(description = "The identifier of the log entry.") LogEntryIdentifier logEntryIdentifier)
			throws StorageException;

	/**
	 * Permission checks use global permissions, so a caller with VIEW_SYSTEM_STATUS can read any
	 * project's frequencies.
	 */
	@GET
	@Path("frequencies")
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	List<ProjectLogLevelFrequencies> getLogFrequencies(@PathParam("project") @Parameter(description = PROJECT_PARAMETER_DESCRIPTION) PublicProjectId project)
			throws StorageException;

	/**
	 * As in the global contract, maxChars becomes 0 when it is absent from the query string.
	 */
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	@Path("download")
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	Response downloadLog(@PathParam("project") @Parameter(description = PROJECT_PARAMETER_DESCRIPTION) PublicProjectId project, @BeanParam LogFilteringParameters logFilteringParameters,
						 @DefaultValue("0") @QueryParam("maxChars") int maxChars)
			throws StorageException;

	/**
	 * Deletion needs ACCESS_ADMINISTRATIVE_SERVICES, the same global permission as global
	 * deletion, even though it is limited to one project.
	 */
	@DELETE
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	void deleteLogEntries(@PathParam("project") @Parameter(description = PROJECT_PARAMETER_DESCRIPTION) PublicProjectId project, @BeanParam LogFilteringParameters logFilteringParameters)
			throws StorageException;
}
