/*
 * Declares the older pre-commit REST contract, which has no token. A POST uploads a
 * PreCommitUploadData against a base commit taken from the rest of the path and answers with the
 * artificial branch name as plain text and status 202, or 413 on a limit violation. A
 * parameterless GET polls for a FindingDelta and answers 404 until the analysis is finished.
 * Because the poll takes no arguments, which analysis it reports depends only on the request
 * context. Both methods are marked as public API and need only VIEW permission.
 */
package com.melnevo.service.precommit;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The base commit path template uses the regex .*, so a commit descriptor containing slashes still
 * binds as one UnresolvedCommitDescriptor. The GET without a path sits at the resource root,
 * separate from the POST's commit path.
 */
public interface IPreCommitServiceApi {
	/**
	 * Endpoint to poll from the pre-commit. Returns the result delta if it is finished, responds with 404 accordingly.
	 */
	@GET
	@Operation(summary = "Poll pre-commit results", description = "Returns added/removed/missed findings if the analysis is finished.", responses = {
			@ApiResponse(responseCode = "404", description = "Analysis is not finished yet") }, tags = "Pre-Commit")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_9_7_0)
	FindingDelta pollPreCommitResults() throws StorageException;

	/** Request endpoint that initiates pre-commit analysis requests. */
	@POST
	@Path("{baseCommit : .*}")
	@Operation(summary = "Trigger pre-commit analysis", description = "Uploads new change data and analyzes them on a user-specific pre-commit branch.Service that takes a parent commit as target path for performing pre-commit analysis.", responses = {
			@ApiResponse(responseCode = "202", description = "Returns the name of the artificial pre-commit branch that can be used to reference the changes.", content = @Content(mediaType = MediaType.TEXT_PLAIN, schema = @Schema(implementation = String.class))),
			@ApiResponse(responseCode = "413", description = "At least one of the configured limits has been violated.") }, tags = "Pre-Commit"

	)
	@Produces({ MediaType.TEXT_PLAIN })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_5_7_0)
	Response processPreCommit(@PathParam("baseCommit") UnresolvedCommitDescriptor baseCommit,
			@RequestBody(description = "The content and paths of added, modified and removed files.", required = true) PreCommitUploadData uploadData,
			@DefaultValue("false") @QueryParam("handleFilePathsCaseInsensitive") boolean handleFilePathsCaseInsensitive)
			throws StorageException;
}
