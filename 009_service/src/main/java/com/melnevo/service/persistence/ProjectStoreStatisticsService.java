/*
 * Reports store sizes for the project in the request path, gated by the project-level VIEW
 * permission, unlike the global variant, which requires VIEW_SYSTEM_STATUS.
 */
package com.melnevo.service.persistence;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Records statistics about store size, i.e., how much data is stored in each
 * store in a project.
 */
@Path("api/projects/{project}/store-size")
public class ProjectStoreStatisticsService extends StoreStatisticsServiceBase {

	/** Retrieve the store size statistics. */
	@GET
	@Operation(summary = "Get project store size statistics", description = "Returns a textual summary of the store sizes in a project.", tags = "Debugging")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public String getStoreSizes(
			@QueryParam("storeName") @Parameter(description = "If set, only the store with the given name is included. By default, all stores will be included.") @Nullable String storeName)
			throws StorageException {
		// Same delegation as the global statistics endpoint, with the project's storage system in
		// place of the global one; a null storeName covers all stores.
		return getStoreSizeStatistics(getProjectStorageSystem(), storeName);
	}
}
