/*
 * Runs the shared import routine against the storage system of the project in the request path,
 * behind the global BACKUP permission rather than a project permission.
 */
package com.melnevo.service.persistence;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.persistence.store.StorageException;

/** Imports project-specific stores. */
@Path("api/projects/{project}/store-import")
public class ProjectStoreImportService extends StoreImportServiceBase {

	/** Import the existing stores. */
	@POST
	@Operation(summary = "Import stores into project", description = "Imports stores from the given directory into the project")
	@RequiresGlobalPermission(EGlobalPermission.BACKUP)
	public String importStores(
			@QueryParam("store-directory") String storeDirectory)
			throws StorageException {
		// getProjectStorageSystem supplies the target, so files are imported into that project's
		// stores, each named after its file.
		return importStores(storeDirectory, getProjectStorageSystem());
	}
}
