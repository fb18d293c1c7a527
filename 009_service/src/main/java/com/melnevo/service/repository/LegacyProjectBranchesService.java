/*
 * Serves the older p/{project}/branches path by handing the request to the current
 * ProjectBranchesService and returning its legacy-format branch list, so both paths share one
 * implementation and need the same VIEW permission.
 */
package com.melnevo.service.repository;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

import org.solmerio.engine.persistence.store.StorageException;

@LegacyApi
@Hidden
@Path("p/{project}/branches")
public class LegacyProjectBranchesService extends ApiBase {

	@Context
	private ResourceContext resourceContext;

	/**
	 * Legacy endpoint that delegates to the current branches resource.
	 *
	 * @see ProjectBranchesService
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Legacy64BranchesInfo getBranches() throws StorageException {
		// getResource makes the JAX-RS runtime supply the ProjectBranchesService instance and
		// inject its fields as for a directly requested resource.
		return resourceContext.getResource(ProjectBranchesService.class).getBranches();
	}
}
