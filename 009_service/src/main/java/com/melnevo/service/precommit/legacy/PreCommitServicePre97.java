/*
 * Answers GET requests on a project's pre-commit path for callers that need the older result
 * shape. Callers need VIEW permission on the project. The work is done by PreCommitService, and
 * its result is converted to FindingDeltaPre97 with no summary.
 */
package com.melnevo.service.precommit.legacy;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;
import com.melnevo.service.precommit.PreCommitService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Polls the pre-commit results in the legacy format. Delegates to {@link PreCommitService}.
 */
@Path("api/projects/{project}/pre-commit")
public class PreCommitServicePre97 {

	/**
	 * Injected by JAX-RS; used to get a PreCommitService instance whose own injections the runtime
	 * resolves.
	 */
	@Context
	private ResourceContext resourceContext;

	@PublicApi(since = EMelnevoVersion.VERSION_5_7_0, deprecatedSince = EMelnevoVersion.VERSION_9_7_0)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Poll pre-commit results",
			description = "Returns added/removed/missed findings if the analysis is finished.",
			responses = @ApiResponse(responseCode = "404", description = "Analysis is not finished yet"), tags = "Pre-Commit")
	@GET
	public FindingDeltaPre97 pollPreCommitResults() throws StorageException {
		// Any StorageException from the delegate propagates unchanged.
		return FindingDeltaPre97
				.createWithoutSummary(resourceContext.getResource(PreCommitService.class).pollPreCommitResults());
	}
}
