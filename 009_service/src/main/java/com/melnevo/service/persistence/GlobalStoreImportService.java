/*
 * Runs the shared import routine of StoreImportServiceBase against the global storage system,
 * behind the BACKUP global permission.
 */
package com.melnevo.service.persistence;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.persistence.store.StorageException;

/** Imports global stores. */
@Path("api/store-import")
public class GlobalStoreImportService extends StoreImportServiceBase {

	/** Import the existing stores. */
	@POST
	@Operation(summary = "Import global stores", description = "Imports stores from the given directory into the global storage system partition")
	@RequiresGlobalPermission(EGlobalPermission.BACKUP)
	public String importStores(
			@QueryParam("store-directory") String storeDirectory)
			throws StorageException {
		// Every readable file in the directory is loaded into the global store of the same name.
		// The returned text reports the entry count per file, or the failure.
		return importStores(storeDirectory, getGlobalStorageSystem());
	}
}
