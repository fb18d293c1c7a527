/*
 * Handles PUT requests that add or remove the false-positive flag on findings, as a public API
 * marked deprecated. The one method forwards the commit from 't', the requested operation and the
 * request body to the inherited performBlacklistingOperation, with the blacklist type fixed to
 * FALSE_POSITIVE. The access check asks only for project VIEW permission. The tolerated-findings
 * service in this package follows the same pattern with a different type.
 */
package com.melnevo.service.findings;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.blacklisting.EFindingBlacklistType;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * An API for marking findings as false positive (fp).
 */
@Path("api/projects/{project}/findings/false-positive")
public class LegacyFindingsFalsePositiveService extends FindingsBlacklistServiceBase {

	/**
	 * Mark/unmark findings as false positive on the branch given by the 't' parameter.
	 */
	@PUT
	@PublicApi(since = EMelnevoVersion.VERSION_5_7_0, deprecatedSince = EMelnevoVersion.VERSION_8_5_0)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Mark/unmark false positive findings.",
			description = "Marks/unmarks the given findings as false positive.",
			responses = {
					@ApiResponse(responseCode = "400", description = "Operation is performed on unknown branch."),
					@ApiResponse(responseCode = "400", description = "Requested finding does not belong to false positive findings."),
					@ApiResponse(responseCode = "404", description = "Requested finding does not exist."),
			},
			tags = {"Findings"}
	)
	public void markFindingsFalsePositive(
			@Parameter(
					description =
							"This parameter can be used to pass a timestamp giving " +
									"the time (in milliseconds since 1970) for which the data should be provided. This " +
									"can optionally be prefixed by the name of the branch, followed by a colon."
			)
			@QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(
					description = "Request operation to perform (e.g. add or remove flagging information).",
					required = true
			) @QueryParam("operation") EFindingBlacklistOperation operation,
			@RequestBody(required = true) FindingBlacklistRequestBody findingBlacklistRequestBody
	) throws StorageException, BadRequestException, NotFoundException {

		// The FALSE_POSITIVE constant is the only thing that separates this endpoint from the
		// tolerated one. Because 't' is an object-typed query parameter without a default, JAX-RS
		// passes null when it is omitted, and the base method decides how to treat that.
		performBlacklistingOperation(commit, operation, findingBlacklistRequestBody,
				EFindingBlacklistType.FALSE_POSITIVE);
	}
}
