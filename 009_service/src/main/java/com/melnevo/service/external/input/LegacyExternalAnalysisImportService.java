/*
 * Keeps the old p/{project}/external-analysis REST paths working by forwarding each call to the
 * current session and import services. The delegate instances come from the injected
 * ResourceContext. The handlers obtain a session ID, insert results into a named or auto-created
 * session, commit a session, or delete it. The handlers return JAX-RS Responses built by
 * LegacyApiUtils, and some of them pass extra arguments from
 * LegacyExternalReportUploadServiceUtils or LegacyApiUtils to shape how errors are reported.
 */
package com.melnevo.service.external.input;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.LegacyApiUtils;
import com.melnevo.service.framework.versioning.LegacyApi;
import com.melnevo.service.upload.base.LegacyExternalReportUploadServiceUtils;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Legacy service replacement
 *
 * @see ExternalAnalysisImportService
 */
@Hidden
@LegacyApi
@Path("p/{project}/external-analysis")
public class LegacyExternalAnalysisImportService extends ApiBase {

	/**
	 * Injected by JAX-RS; getResource returns delegate service instances that have their own
	 * injections applied, unlike instances created with new.
	 */
	@Context
	private ResourceContext resourceContext;

	/** Obtains a session ID for a new external import session. */
	@GET
	@Operation(summary = "Get session ID",
			description = "This endpoint is used to obtain a new session ID.",
			tags = { "External Analysis" }, responses = {
			@ApiResponse(responseCode = "400", description = "Partition name not provided."),
			@ApiResponse(responseCode = "400",
					description = "Revision provided in the query parameter could not be found."),
			@ApiResponse(responseCode = "400",
					description = "Upload was rejected, because it refers to a timestamp too far back in time.")
	})
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public Response obtainSessionId(
			@BeanParam SessionBasedExternalAnalysisServiceQueryOptions parameters
	) throws StorageException {
		// Session creation is delegated to ExternalAnalysisSessionService, and the returned ID is
		// sent as a plain-text body, which is the format legacy clients read.
		ExternalAnalysisSessionService resource = resourceContext.getResource(ExternalAnalysisSessionService.class);
		return LegacyApiUtils.plainText(resource.createSession(parameters));
	}

	/** Commits and closes the given session. */
	@POST
	@Path("{sessionId}")
	@Operation(summary = "Upload external metrics", description = "Commits and closes the given session."
			+ "The content of the request body is ignored.", tags = { "External Analysis" }, responses = {
			@ApiResponse(responseCode = "404", description = "No session with provided id found.")
	})
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public Response commitAnalysisResults(@PathParam("sessionId") String sessionId) throws StorageException {
		// This endpoint has no body parameter, which matches the documented rule that the request
		// body is ignored. The commit is forwarded by session ID alone.
		return LegacyApiUtils.apiCallWithSuccess(ExternalAnalysisSessionService.class, resourceContext, resource -> resource
				.commitAnalysisResults(
						sessionId));
	}

	/** Adds external analysis results to a specific running upload session. */
	@PUT
	@Path("{sessionId}")
	@Operation(summary = "Insert results into session", description = "Adds results for one or more file "
			+ "to the session. For performance reasons, "
			+ "it is recommended to batch calls to this service, i.e. not commit all files using single calls.", tags = {
			"External Analysis" }, responses = {
			@ApiResponse(responseCode = "400", description = "Partition name not provided."),
			@ApiResponse(responseCode = "400", description = "Provided partition name is different from the one used to create the session."),
			@ApiResponse(responseCode = "400", description = "Provided upload message is different from the one used to create the session."),
			@ApiResponse(responseCode = "400",
					description = "Revision provided in the query parameter could not be found."),
			@ApiResponse(responseCode = "400", description = "No session with provided id found."),
			@ApiResponse(responseCode = "400",
					description = "Upload was rejected, because it refers to a timestamp too far back in time.")
	})
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public Response insertAnalysisResults(
			@PathParam("sessionId")
			String sessionId,
			@BeanParam SessionBasedExternalAnalysisServiceQueryOptions parameters,
			@RequestBody(required = true) ExternalAnalysisImportInfos externalAnalysisImportInfos
	) throws StorageException {
		// Besides the delegate call, this passes two arguments from
		// LegacyExternalReportUploadServiceUtils to apiCallWithSuccess; commit and the session-ID
		// request do not pass them.
		return LegacyApiUtils.apiCallWithSuccess(ExternalAnalysisImportService.class, resourceContext, resource -> resource.uploadExternalAnalysisResults(
				sessionId, parameters, externalAnalysisImportInfos),
				LegacyExternalReportUploadServiceUtils.notFoundToBadRequestUnlessUnknownSession(),
				LegacyExternalReportUploadServiceUtils.closedSessionToInternalServerError()
		);
	}

	/** Adds external analysis results to a new auto-created upload session. */
	@PUT
	@Operation(summary = "Insert results into session", description = "Adds results for one or more file "
			+ "to the session. For performance reasons, "
			+ "it is recommended to batch calls to this service, i.e. not commit all files using single calls.", tags = {
			"External Analysis" }, responses = {
			@ApiResponse(responseCode = "400", description = "Partition name not provided."),
			@ApiResponse(responseCode = "400", description = "Provided partition name is different from the one used to create the session."),
			@ApiResponse(responseCode = "400", description = "Provided upload message is different from the one used to create the session."),
			@ApiResponse(responseCode = "400",
					description = "Revision provided in the query parameter could not be found."),
			@ApiResponse(responseCode = "400", description = "No session with provided id found."),
			@ApiResponse(responseCode = "400",
					description = "Upload was rejected, because it refers to a timestamp too far back in time.")
	})
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public Response insertAnalysisResults(
			@BeanParam SessionBasedExternalAnalysisServiceQueryOptions parameters,
			@RequestBody(required = true) ExternalAnalysisImportInfos externalAnalysisImportInfos
	) throws StorageException {
		// The literal "auto-create" is the session ID value that the newer API documents for
		// creating a session, uploading and committing in one step.
		return insertAnalysisResults("auto-create", parameters, externalAnalysisImportInfos);
	}

	/** Removes a session. */
	@DELETE
	@Path("{sessionId}")
	@Operation(summary = "Delete session", description = "This method is used to delete a session in case of abortion.", tags = {
			"External Analysis" }, responses = {
			@ApiResponse(responseCode = "400", description = "No session with provided id found.")
	})
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public Response deleteAnalysisResults(
			@Parameter(
					description = "If session ID is provided, the results will be appended to the given session instead of " +
					              "creating a new session. Use \"auto-create\" in place of session ID to create a new session, perform upload and commit session in one step."
			) @PathParam("sessionId")
			String sessionId
	) throws StorageException {
		// Passes LegacyApiUtils.wrapNotFoundInBadRequest to apiCallWithSuccess, in line with the
		// 400 that the annotation documents for an unknown session.
		return LegacyApiUtils.apiCallWithSuccess(ExternalAnalysisSessionService.class, resourceContext, service -> service.deleteAnalysisResults(
				sessionId), LegacyApiUtils.wrapNotFoundInBadRequest());
	}
}
