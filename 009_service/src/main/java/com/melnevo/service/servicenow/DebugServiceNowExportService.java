/*
 * Read-only debugging endpoints over a project's ServiceNowExportIndex. One lists the metadata of
 * every stored export. The other returns the stored pages of the export named in the path. Each
 * call opens the index anew and needs only VIEW permission on the project.
 */
package com.melnevo.service.servicenow;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.servicenow.ServiceNowExportIndex;
import com.melnevo.index.servicenow.ServiceNowExportMetaInfo;
import com.melnevo.index.servicenow.ServiceNowExportPage;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

@Path("api/projects/{project}/service-now/debug/export")
public class DebugServiceNowExportService extends ApiBase {

	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get ServiceNow exports", tags = "Debugging", description = "Returns all stored ServiceNow exports for this project.")
	public List<ServiceNowExportMetaInfo> getExports() throws StorageException {
		// The index's list is returned unchanged, so its order and content are whatever
		// getAllExports yields.
		return openProjectIndex(ServiceNowExportIndex.class, null).getAllExports();
	}

	@GET
	@Path("{exportId}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get ServiceNow exports", tags = "Debugging", description = "Returns all stored ServiceNow exports for this project.")
	public List<ServiceNowExportPage> readExportPages(@PathParam("exportId") String exportId)
			throws StorageException, IOException {
		// The path's exportId goes to the index unchecked, and reading can also fail with an
		// IOException.
		return openProjectIndex(ServiceNowExportIndex.class, null).readExportPages(exportId);
	}

}
