/*
 * Declares the older pre-commit 3.0 REST contract as three JAX-RS operations. A PUT uploads
 * changed file contents and returns a PreCommit3Result that may carry a polling token. A GET on
 * the token path polls until the result is ready, and a DELETE removes pre-commit branches. Every
 * operation requires VIEW permission on the project and declares StorageException.
 * LegacyPreCommit3Service implements these operations by delegating to the newer pre-commit
 * service.
 */
package com.melnevo.service.precommit;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Map;

import org.solmerio.engine.index.shared.PreCommit3Result;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.CodeUniformPath;
import org.jspecify.annotations.Nullable;

public interface ILegacyPreCommit3ServiceApi {

	/**
	 * Commit and branch are optional query parameters. A null value in the upload map marks a
	 * deleted file, and a rename is an addition plus a deletion. handleFilePathsCaseInsensitive is
	 * false when the query parameter is absent.
	 */
	@PUT
	@io.swagger.v3.oas.annotations.Operation(
			summary = "Request pre-commit 3.0 analysis",
			description = """
					Uploads new changes and analyzes them on a user-specific pre-commit branch. The service \
					returns immediately with a list of already calculated findings and an optional pre-commit \
					token that can be used to poll for an updated list of findings given the new file contents. \
					The initial finding response contains already adjusted finding locations with regards to the \
					passed content, this means no location adjustment is needed on the client side. If all file \
					contents match the content on the server, no pre-commit polling token is returned. If \
					pre-commit limits are exceeded, an optional error message is returned, but the current \
					findings are returned as well.""",
			responses = {
					@io.swagger.v3.oas.annotations.responses.ApiResponse(
							responseCode = "200",
							description = "Returns the preliminary pre-commit result. Any errors are encoded in the 'error' field of the response."
					)
			},
			tags = "Pre-Commit"
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_6_7_0)
	PreCommit3Result requestLegacyPreCommit3Analysis(@QueryParam("commit") String commit,
			@QueryParam("branch") @io.swagger.v3.oas.annotations.Parameter(description = "The repository branch that this precommit-request is based on (the branch that the user works on when starting this request)") String branch,
			@io.swagger.v3.oas.annotations.parameters.RequestBody(description = "The paths and content of added, changed or deleted files. Files are considered deleted if null content is given. Renames are represented as an addition + deletion.", required = true) Map<CodeUniformPath, @Nullable String> uploadData,
			@QueryParam("handleFilePathsCaseInsensitive") @DefaultValue("false") boolean handleFilePathsCaseInsensitive)
			throws StorageException;

	/**
	 * The token is read from the path segment below the implementing class's resource path. Per
	 * the description, an empty token in the response means the findings list is final.
	 */
	@Path("{token}")
	@GET
	@io.swagger.v3.oas.annotations.Operation(
			summary = "Poll pre-commit 3.0 results",
			description = "Returns exactly the same response as the initial finding request. It may, however, omit the list of findings unless the analysis is ready. If the analysis is ready, the list of findings is returned (may be empty) and the token is empty.",
			tags = "Pre-Commit"
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_6_7_0)
	PreCommit3Result pollLegacyPreCommit3Results(@PathParam("token") String token) throws StorageException;

	@DELETE
	@io.swagger.v3.oas.annotations.Operation(
			summary = "Removes pre-commit 3.0 branches",
			description = "Removes data associated with the pre-commit branches created for requests with the given parameters. If the query parameters are omitted, all pre-commit branches for the current user are deleted.",
			tags = "Pre-Commit"
	)
	@PublicApi(since = EMelnevoVersion.VERSION_6_7_0)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	void clearLegacyPreCommit3Branch(@QueryParam("commit") String commit, @QueryParam("branch") String branch)
			throws StorageException;

}
