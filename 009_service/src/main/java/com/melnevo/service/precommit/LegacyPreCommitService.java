/*
 * Keeps the older pre-commit endpoints working by delegating to PreCommitService and adapting its
 * answers to the old conventions. Polling turns the delegate's not-found signal into an empty 204
 * response, and triggering turns its 202 into 200. Uploads arrive as raw bytes of any content type
 * and are parsed here into PreCommitUploadData. Malformed or incomplete bodies are therefore
 * rejected with 400 before the delegate runs.
 */
package com.melnevo.service.precommit;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Hidden keeps these endpoints out of the generated OpenAPI description. The project path
 * parameter is not read here; the delegate obtained through the resource context is initialized
 * for the same request.
 */
@Hidden
@LegacyApi
@Path("p/{project}/pre-commit")
public class LegacyPreCommitService extends ApiBase {

	/**
	 * Injected by JAX-RS. getResource on it returns a PreCommitService set up for the current
	 * request, so delegation keeps the caller's request data and injections.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * Endpoint to poll from the pre-commit. Returns the result delta if it is finished, otherwise null (no content).
	 */
	@GET
	@Operation(summary = "Get pre-commit results", description = "Returns a added/removed/missed findings if the analysis is finished.", responses = {
			@ApiResponse(responseCode = "204", description = "Analysis is not finished yet") }, tags = {
					"Pre-Commit" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public FindingDelta pollPreCommitResults() throws StorageException {
		try {
			// A delegate is fetched on each call instead of being kept in a field, because the
			// instance is bound to one request.
			PreCommitService preCommitService = resourceContext.getResource(PreCommitService.class);
			return preCommitService.pollPreCommitResults();
		} catch (NotFoundException e) {
			// The delegate signals an unfinished analysis with NotFoundException (404). Returning
			// null makes JAX-RS send 204 No Content, the status this legacy endpoint documents.
			return null;
		}
	}

	/** Same as {@link #pollPreCommitResults()}; the base commit in the path is ignored. */
	@GET
	@Path("{baseCommit : .*}")
	@Operation(summary = "Get pre-commit results", description = "Returns a added/removed/missed findings if the analysis is finished.", responses = {
			@ApiResponse(responseCode = "204", description = "Analysis is not finished yet") }, tags = {
					"Pre-Commit" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public FindingDelta pollPreCommitResultsWithIgnoreCommit() throws StorageException {
		// The base commit matched by the path is not bound to any parameter, so every commit
		// suffix polls the same result as the root path.
		return pollPreCommitResults();
	}

	/** Request endpoint that initiates pre-commit analysis requests. */
	@PUT
	@Path("{baseCommit : .*}")
	@Operation(summary = "Get pre-commit results", description = "Uploads new change data and analyzes them on a user-specific pre-commit branch."
			+ "Service that takes a parent commit as target path for performing pre-commit analysis.", responses = {
					@ApiResponse(responseCode = "413", description = "At least one of the configured limits has been violated.") }, tags = {
							"Pre-Commit" })
	@Consumes({ "*/*" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Response processPreCommit(@PathParam("baseCommit") UnresolvedCommitDescriptor unresolvedBaseCommit,
			@RequestBody(required = true) byte[] content,
			@DefaultValue("false") @QueryParam("handleFilePathsCaseInsensitive") boolean handleFilePathsCaseInsensitive)
			throws StorageException {
		// Parsing first means a bad body fails with 400 before any delegate is created or any
		// analysis starts.
		PreCommitUploadData uploadData = parseUploadData(content);
		PreCommitService preCommitService = resourceContext.getResource(PreCommitService.class);
		Response response = preCommitService.processPreCommit(unresolvedBaseCommit, uploadData,
				handleFilePathsCaseInsensitive);

		// Response.fromResponse copies the delegate's entity and headers, so only the status
		// changes from 202 to 200. Any other status, such as 413 for violated limits, passes
		// through unchanged.
		if (response.getStatus() == Response.Status.ACCEPTED.getStatusCode()) {
			// change return code to 200 ok for legacy version
			return Response.fromResponse(response).status(Response.Status.OK).build();
		}
		return response;
	}

	private static PreCommitUploadData parseUploadData(byte[] content) {
		try {
			String json = StringUtils.bytesToString(content);
			// Deserialization failures surface as SolmeRioException and are caught below.
			PreCommitUploadData uploadData = JsonUtils.deserializeFromJsonWithNullCheck(json,
					PreCommitUploadData.class);
			// The BadRequestException thrown here is not a SolmeRioException, so it leaves the
			// method as is rather than being rewrapped by the catch.
			if (!uploadData.isValid()) {
				throw new BadRequestException("Upload could not successfully be validated. Are all fields of "
						+ PreCommitUploadData.class.getSimpleName() + " set?");
			}
			return uploadData;
		} catch (SolmeRioException e) {
			// The original exception is kept as the cause of the 400 response.
			throw new BadRequestException(
					"Could not parse request content. Must be of type " + PreCommitUploadData.class.getSimpleName(), e);
		}
	}
}
