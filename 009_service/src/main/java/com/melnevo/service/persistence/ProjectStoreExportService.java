package com.melnevo.service.persistence;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * This class realizes a part of the API that is used for exporting the
 * project's database contents to files.
 */
@Path("api/projects/{project}/store-export")
public class ProjectStoreExportService extends StoreExportServiceBase {

    /** Export a set of stores as files within the given directory. */
    @GET
    @Operation(summary = "Export project stores", description = "Export project stores as files to a given directory")
    @RequiresGlobalPermission(EGlobalPermission.BACKUP)
    public String exportStores(
            @QueryParam("store-directory") String storeDirectory,
            @QueryParam("stores") Set<String> stores) throws StorageException {
        // The project comes from the path, yet access needs the global BACKUP permission, because
        // files are written to a server directory.
        return exportStores(storeDirectory, stores, getProjectStorageSystem());
    }
}
