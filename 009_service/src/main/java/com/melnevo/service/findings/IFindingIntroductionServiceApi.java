/*
 * Declares a project-scoped endpoint that takes finding IDs in the request body and a commit in
 * the "t" query parameter, and answers with a map from finding ID to introduction timestamp.
 */
package com.melnevo.service.findings;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

public interface IFindingIntroductionServiceApi {

	/**
	 * POST is used so the list of IDs can travel in the required body. Callers need VIEW
	 * permission on the project. Storage failures reach the caller as StorageException.
	 */
	@POST
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get introduction timestamps on branch", description = "For each given finding ID, returns the timestamp of the commit that introduced the finding on the queried branch.", tags = "Findings")
	Map<String, Long> getIntroductionTimestamp(
			@RequestBody(required = true) List<String> findingIds,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit)
			throws StorageException;
}
