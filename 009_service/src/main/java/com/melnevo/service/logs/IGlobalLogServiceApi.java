/*
 * Declares the JAX-RS contract for global log endpoints, shared by each log kind's implementation
 * through its short and detailed entry type parameters. The interface carries the HTTP methods,
 * sub-paths, parameter bindings and permission checks, while implementations add the root @Path
 * and the OpenAPI operation details. Read endpoints require VIEW_SYSTEM_STATUS, and deletion
 * requires the stricter ACCESS_ADMINISTRATIVE_SERVICES.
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

import org.solmerio.engine.persistence.store.StorageException;

public interface IGlobalLogServiceApi<SHORT_LOG extends ShortLogEntryBase, DETAIL_LOG extends DetailedLogEntryBase> {

	String DELETE_LOG_ENTRIES_DESCRIPTION = "Deletes all log entries that match the applied filters.";

	@GET
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	ShortLogResponse<SHORT_LOG> getAllShortLogs(@BeanParam LogFilteringParameters logFilteringParameters)
			throws StorageException;

	/**
	 * JAX-RS has to turn the {id} segment text into a LogEntryIdentifier, either through that
	 * type's string conversion or a registered ParamConverter.
	 */
	@GET
	@Path("details/{id}")
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	DETAIL_LOG getDetailedLog(
			@Parameter(description = "The identifier of the log entry") @PathParam("id") LogEntryIdentifier logEntryIdentifier) throws StorageException;

	@GET
	@Path("frequencies")
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	List<ProjectLogLevelFrequencies> getLogFrequencies() throws StorageException;

	/**
	 * The response is plain text; maxChars becomes 0 when the query parameter is missing, instead
	 * of failing to bind.
	 */
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	@Path("download")
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	Response downloadLog(@BeanParam LogFilteringParameters logFilteringParameters, @DefaultValue("0") @QueryParam("maxChars") int maxChars)
			throws StorageException;

	/**
	 * This is the only mutating endpoint, and it is guarded by a different global permission than
	 * the read endpoints.
	 */
	@DELETE
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	void deleteLogEntries(@BeanParam LogFilteringParameters logFilteringParameters) throws StorageException;

}
