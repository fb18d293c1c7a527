/*
 * Declares the public POST operation that computes prefix mappings. It requires view permission on
 * the project and takes an optional branch as a query parameter. The required request body is a
 * JSON list of file paths, and the result is a list of mappings.
 */
package com.melnevo.service.ide;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

public interface IAutoPrefixMappingsServiceApi {

	@POST
	@Operation(summary = "Calculate project mappings", description = "Returns path prefix mappings to which the given paths could be mapped to.", tags = {
			"Pre-Commit" })
	@PublicApi(since = EMelnevoVersion.VERSION_5_7_0)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	List<ProjectMapping> calculateProjectMappings(
			@QueryParam("branch") @Parameter(description = "Optional branch name, will use the default branch if not specified.") String branchName,
			@RequestBody(required = true) List<String> filePaths) throws StorageException;
}
