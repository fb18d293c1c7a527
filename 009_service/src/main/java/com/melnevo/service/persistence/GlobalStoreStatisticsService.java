/*
 * Reports the store sizes of the global storage system as text, requiring VIEW_SYSTEM_STATUS. The
 * work is done by getStoreSizeStatistics in StoreStatisticsServiceBase.
 */
package com.melnevo.service.persistence;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Records statistics about global store size, i.e., how much data is stored in
 * each store.
 */
@Path("api/store-size")
public class GlobalStoreStatisticsService extends StoreStatisticsServiceBase {

	/** Retrieve the store size statistics. */
	@GET
	@Operation(summary = "Get global store size statistics", description = "Returns a textual summary of the store sizes the global stores.", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	public String getStoreSizes(
			@QueryParam("storeName") @Parameter(description = "If set, only the store with the given name is included. By default, all stores will be included.") @Nullable String storeName)
			throws StorageException {
		// A null storeName, as when the query parameter is absent, is passed on unchanged; per the
		// parameter description, that selects all stores rather than a single one.
		return getStoreSizeStatistics(getGlobalStorageSystem(), storeName);
	}
}
