/*
 * Declares the per-project REST contract for baselines: listing all of them, reading one, creating
 * or updating one, and deleting one. A single baseline is addressed by its name in the {baseline}
 * path segment. Reading requires VIEW permission, while writing and deleting require
 * EDIT_BASELINES. Every operation can throw StorageException from the storage layer.
 */
package com.melnevo.service.findings;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.index.baseline.BaselineInfo;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * GET, PUT and DELETE share the {baseline} path and are told apart only by HTTP method. PUT
 * handles both creation and renaming: the path holds the target name, the optional old-name query
 * parameter holds the previous name, and the required body carries the BaselineInfo.
 */
public interface IBaselineServiceApi {

	/**
	 * Get all configured baselines for the project.
	 */
	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_5_2_0)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Get all baselines",
			description = "Returns a list of all configured baselines for the project.",
			tags = { "Baselines" }
	)
	List<BaselineInfo> getAllBaselines() throws StorageException;

	/**
	 * Get details on a configured baseline.
	 */
	@GET
	@Path("{baseline}")
	@PublicApi(since = EMelnevoVersion.VERSION_5_2_0)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Get baseline",
			description = "Returns details on a configured baseline.",
			tags = { "Baselines" }
	)
	BaselineInfo getBaseline(@PathParam("baseline") String baseline) throws StorageException;

	/**
	 * Creates a new or updates an existing baseline.
	 */
	@PUT
	@Path("{baseline}")
	@PublicApi(since = EMelnevoVersion.VERSION_5_2_0)
	@RequiresProjectPermission(EProjectPermission.EDIT_BASELINES)
	@Operation(
			summary = "Update baseline",
			description = "Creates a new or updates an existing baseline.",
			tags = { "Baselines" }
	)
	void createOrUpdateBaseline(
			@PathParam("baseline") String baseline,
			@Parameter(
					description = "Old baseline name, needed if case of baseline renaming")
			@QueryParam("old-name") String oldName,
			@RequestBody(required = true) BaselineInfo baselineInfo) throws StorageException;

	/**
	 * Deletes a baseline.
	 */
	@DELETE
	@Path("{baseline}")
	@PublicApi(since = EMelnevoVersion.VERSION_5_2_0)
	@Operation(
			summary = "Delete baseline",
			description = "Deletes a baseline.",
			tags = { "Baselines" }
	)
	@RequiresProjectPermission(EProjectPermission.EDIT_BASELINES)
	void deleteBaseline(@PathParam("baseline") String baseline) throws StorageException;

}
