/*
 * Lists the projects that use a given SAP system id, restricted to those the caller may see. Each
 * project id is returned as its string form.
 */
package com.melnevo.service.admin.sap;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.repository.sap.abapsystem.AbapProjectUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;

import org.solmerio.engine.index.shared.ProjectIdBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Provides a service for project lookup by SAP system id.
 */
@Path("api/projects-by-sap-system-id")
public class SapSystemIdLookupService extends ApiBase {

	/**
	 * Returns the visible projects that use the given SAP system ID.
	 */
	@GET
	@Path("{sapSystemId}")
	@PublicApi(since = EMelnevoVersion.VERSION_5_7_0)
	@Operation(summary = "Get projects corresponding to given SAP system ID.", description = "Looks up Melnevo "
			+ "projects by SAP System ID. Returns project aliases or project IDs if no alias available.", tags = {"SAP", "Project"})
	@RequiresNoPermission(description = "The service will only search among projects visible to current user.")
	public List<String> lookupProjectBySapSystemId(
			@Parameter(description = "System ID of SAP system")
			@PathParam("sapSystemId") String systemId) throws StorageException {
		// The caller's permissions go into the lookup, so hidden projects never appear in the
		// list. If the lookup returns no projects, the response is an empty list and no not-found
		// error is raised.
		return CollectionUtils.map(AbapProjectUtils.getProjects(systemId, getIndexLayer(), getPermissions()),
				ProjectIdBase::toString);
	}

}
