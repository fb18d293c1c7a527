/*
 * Declares the HTTP contract for reading a project's configured languages: a GET bound to the
 * "project" path parameter, guarded by VIEW permission on that project, and marked as public API.
 */
package com.melnevo.service.project;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PathParam;

import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

public interface IProjectLanguagesServiceApi {

	/**
	 * Returns a list of languages the project has been configured for.
	 */
	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_5_5_0)
	@Operation(summary = "Get project languages", description = "Returns a list of languages a project has been configured for", tags = "Project")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	List<ELanguage> getLanguages(
			@PathParam("project") PublicProjectId project) throws StorageException;
}
