/*
 * Declares the pre-commit 3.0 REST contract as a token-based cycle. A PUT uploads changed file
 * contents for a branch and commit, and returns the current findings together with a token when
 * the server's contents differ. GETs on that token poll until the findings are final and the token
 * comes back empty. A DELETE drops the pre-commit branches created for the user. Every method
 * needs only VIEW permission on the project and may fail with StorageException.
 */
package com.melnevo.service.precommit;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.PreCommit3Result;
import org.solmerio.engine.persistence.store.StorageException;

public interface IPreCommit3ServiceApi {

	/** Request endpoint that initiates and handles pre-commit analysis requests. */
	@PUT
	@Operation(summary = "Request pre-commit 3.0 analysis", description = """
			Uploads new change data and analyzes them on a user-specific pre-commit branch. \
			The new content is uploaded as a map from path to new/changed content. To mark \
			deleted files (also after a rename), put null values into the map. \
			The service returns immediately with a list of already calculated findings and an \
			optional pre-commit token that can be used to poll for an updated list of findings \
			given the new file contents. The initial finding response contains already adjusted \
			finding locations with regards to the passed content, this means no location adjustment \
			is needed on the client side. If all file contents match the content on the server, no \
			pre-commit polling token is returned. If pre-commit limits are exceeded, an \
			optional error message is returned, but the current findings are returned as well.""", responses = {
			@ApiResponse(responseCode = "200", description = "Returns the preliminary pre-commit result. Any errors are encoded in the 'error' field of the response.") }, tags = "Pre-Commit")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	PreCommit3Result requestPreCommitAnalysis(@QueryParam("commit") String commit,
			@QueryParam("branch") @Parameter(description = "The repository branch that this precommit-request is based on (the branch that the user works on when starting this request)") String branch,
			@RequestBody(description = "The paths and content of added, changed or deleted files. Files are considered deleted if null content is given.", required = true) Map<String, @Nullable String> pathToContentMap,
			@QueryParam("handleFilePathsCaseInsensitive") @DefaultValue("false") boolean handleFilePathsCaseInsensitive)
			throws StorageException;

	/** Endpoint to poll the results of a pre-commit 3.0 analysis identified by the given token. */
	@Path("{token}")
	@GET
	@Operation(summary = "Poll pre-commit 3.0 results", description = """
			Returns exactly the same response as the initial finding request. \
			It may, however, omit the list of findings unless the analysis is ready. \
			If the analysis is ready, the list of findings is returned (may be empty) \
			and the token is empty.""", tags = "Pre-Commit")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	PreCommit3Result pollPreCommitResults(@PathParam("token") String token) throws StorageException;

	/**
	 * Both parameters come from the query string and are null when omitted; the operation
	 * description says that case widens the deletion to every pre-commit branch of the current
	 * user. Removing branches needs the same VIEW permission as creating them, so no stronger
	 * right is checked here.
	 */
	@DELETE
	@Operation(summary = "Removes pre-commit 3.0 branches", description = "Removes data associated with the pre-commit branches created for requests with the given parameters. If the query parameters are omitted, all pre-commit branches for the current user are deleted.", tags = "Pre-Commit")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	void clearPreCommitBranch(@QueryParam("commit") String commit, @QueryParam("branch") String branch)
			throws StorageException;
}
