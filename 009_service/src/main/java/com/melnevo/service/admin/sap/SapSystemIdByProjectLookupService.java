/*
 * Returns the SAP system id behind a single project's connector, but only for projects visible to
 * the caller. It resolves the public project id, checks visibility against the caller's permission
 * set, and then asks AbapProjectUtils for the id. A project without an id is reported through
 * SapSystemIdNotFoundException, which maps itself to a 500.
 */
package com.melnevo.service.admin.sap;

import com.melnevo.core.index.IndexLayer;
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

import java.util.Optional;

import javax.naming.NoPermissionException;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Provides a service for SAP system id lookup by project.
 */
@Path("api/sap-system-id-by-project")
public class SapSystemIdByProjectLookupService extends ApiBase {

	/**
	 * Looks up the SAP system ID of the given project, if the project is visible to the current user.
	 */
	@GET
	@Path("{projectId}")
	@PublicApi(since = EMelnevoVersion.VERSION_5_7_0)
	@Operation(summary = "Get the SAP system ID corresponding to given project.", description = "Looks up the SAP"
			+ " System ID by the Melnevo project.", tags = {"SAP", "Project"})
	@RequiresNoPermission(description = "The service will only search among projects visible to current user.")
	public String lookupSapSystemIdByProjectId(
			@Parameter(description = "System ID of SAP system")
			@PathParam("projectId") String projectId) throws StorageException, NoPermissionException {

		IndexLayer indexLayer = getIndexLayer();
		ProjectInfo info = indexLayer.resolveProject(PublicProjectId.of(projectId));
		// Visibility is tested on the resolved ProjectInfo, so a project that exists but is hidden
		// from the caller yields NoPermissionException, not its system id.
		if (!getPermissions().getVisibleProjects().contains(info)) {
			throw new NoPermissionException("No permission to access the project " + projectId);
		}
		Optional<String> systemId = AbapProjectUtils.getSapSystemIdFromConnector(info, indexLayer);
		// An empty Optional means the project's connector carries no SAP system id.
		if (systemId.isEmpty()) {
			throw new SapSystemIdNotFoundException("Couldn't find a SAP system id for the project " + projectId);
		}

		return systemId.get();
	}
}
