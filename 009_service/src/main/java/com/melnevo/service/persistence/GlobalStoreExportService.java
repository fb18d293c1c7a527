/*
 * Exposes the shared export routine of StoreExportServiceBase for the global storage system,
 * behind the BACKUP global permission.
 */
package com.melnevo.service.persistence;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;

/** Exports global stores. */
@Path("api/store-export")
public class GlobalStoreExportService extends StoreExportServiceBase {

	/** Export a set of stores as files within the given directory. */
	@GET
	@Operation(summary = "Export global stores", description = "Exports stores from global storage system partition to the given directory")
	@RequiresGlobalPermission(EGlobalPermission.BACKUP)
	public String exportStores(
			@QueryParam("store-directory") String storeDirectory,
			@QueryParam("stores") Set<String> stores) throws StorageException {
		// An absent stores query parameter arrives as an empty set, which the base method treats
		// as every store in the global schema.
		return exportStores(storeDirectory, stores, getGlobalStorageSystem());
	}
}
