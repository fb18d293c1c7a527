/*
 * Exposes two admin-only REST calls on the global MigratedArchivePathsIndex, which holds the paths
 * recorded by the external storage migration. One call reads the recorded paths, capped by a query
 * limit, and the other wipes them. Both open the index on each request and keep no state between
 * calls.
 */
package com.melnevo.service.external.input.external_storage.migration.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.external.input.external_storage.migration.MigratedArchivePathsIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This service contains debugging functionalities to interact with the external storage migration tool.
 */
@Path("api/external-storage/migrate-uploads/debug/")
public class ExternalStorageMigrationDebugService extends ApiBase {

	@Operation(
			summary = "List migrated paths",
			description = "Lists all migrated paths stored in the index.",
			tags = {"External Storage Backends", "Debugging"})
	@GET
	@Path("migrated-paths")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public List<String> getMigratedPaths(@QueryParam("limit") @DefaultValue("1000") int limit)
			throws StorageException {
		// Opened through the index layer and cast, whereas clearMigratedPaths uses the
		// openGlobalIndex helper; both address the same index class.
		MigratedArchivePathsIndex archivePathsIndex =
				(MigratedArchivePathsIndex) getIndexLayer().openGlobalIndex(MigratedArchivePathsIndex.class);
		// The full path list is read before the limit is applied, so a small limit shrinks the
		// response but not the read; without the query parameter the limit is 1000.
		return CollectionUtils.limit(archivePathsIndex.getAllPaths(), limit);
	}

	@Operation(
			summary = "Clear migrated paths index.",
			description = "Removes all known migrated paths from the index. This will cause re-uploads if the migration is restarted as well as rollbacks if the external storage is not emptied first.",
			tags = {"External Storage Backends", "Debugging"})
	@DELETE
	@Path("migrated-paths")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void clearMigratedPaths()
			throws StorageException {
		// clear() takes no argument, so this call cannot drop only some of the paths.
		openGlobalIndex(MigratedArchivePathsIndex.class).clear();
	}
}
