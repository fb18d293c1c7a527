/*
 * Serves the hidden legacy PUT endpoints under p/{project}/add-external-findings by forwarding
 * each call to SimpleExternalFindingImportService.uploadExternalFindings through
 * LegacyApiUtils.apiCallWithSuccess. The injected ResourceContext and the target class go into
 * that call. The lambda receives the service instance and passes the session id, query options and
 * findings through unchanged. Two helpers from LegacyExternalReportUploadServiceUtils are handed
 * along as the remaining arguments. The session-less PUT adds no logic of its own and reuses the
 * session-based method with a fixed session id, so both variants require the EXTERNAL_UPLOADS
 * project permission and share one code path.
 */
package com.melnevo.service.external.input;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.report.generic.ExternalFindingFileData;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.LegacyApiUtils;
import com.melnevo.service.framework.versioning.LegacyApi;
import com.melnevo.service.upload.base.LegacyExternalReportUploadServiceUtils;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/** Legacy version of {@link SimpleExternalFindingImportService}. */
@Hidden
@LegacyApi
@Path("p/{project}/add-external-findings")
public class LegacySimpleExternalFindingImportService extends ApiBase {

	/**
	 * Injected by JAX-RS for the request. It is the only state the class holds, and it is passed
	 * to LegacyApiUtils so the forwarded call can reach a SimpleExternalFindingImportService
	 * resource.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * Inserts the given {@link ExternalFindingFileData}s into session index.
	 */
	@PUT
	@Path("{sessionId}")
	@Operation(summary = "Insert results into session",
			description = "Adds results for one or more file to the session. "
					+ "For performance reasons, it is recommended to batch calls to this service, i.e. not commit all " +
					"files " +
					"using single calls.",
			tags = {"External Analysis", "Findings"},
			responses = {
					@ApiResponse(responseCode = "400", description = "Partition name not provided."),
					@ApiResponse(responseCode = "400",
							description = "Revision provided in the query parameter could not be found."),
					@ApiResponse(responseCode = "400", description = "No session with provided id found."),
					@ApiResponse(responseCode = "400",
							description = "Provided partition name is different from the one " +
									"used to create the session."),
					@ApiResponse(responseCode = "400",
							description = "Provided upload message is different from the one " +
									"used to create the session."),
					@ApiResponse(responseCode = "400",
							description = "Upload was rejected, because it refers to a timestamp too far back in time."),
					@ApiResponse(responseCode = "400", description = "Failed to parse provided report.")
			})
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public Response insertAnalysisResults(@PathParam("sessionId") String sessionId,
										  @BeanParam SessionBasedExternalAnalysisServiceQueryOptions parameters,
										  @RequestBody(required = true) List<ExternalFindingFileData> externalMetrics) throws StorageException {
		// The returned Response is whatever apiCallWithSuccess builds. The lambda forwards the
		// session id, options and findings untouched and adds no checks of its own. The two
		// helpers follow as further arguments to the same call.
		return LegacyApiUtils.apiCallWithSuccess(SimpleExternalFindingImportService.class, resourceContext, (
						resource) -> resource.uploadExternalFindings(sessionId, parameters, externalMetrics),
				LegacyExternalReportUploadServiceUtils.notFoundToBadRequestUnlessUnknownSession(),
				LegacyExternalReportUploadServiceUtils.closedSessionToInternalServerError());
	}

	/**
	 * Creates a new session and inserts the given {@link ExternalFindingFileData}s into the session index. Optionally the
	 * findings can be committed immediately.
	 */
	@PUT
	@Operation(summary = "Insert results into session",
			description = "Adds results for one or more file to the session. "
					+ "For performance reasons, it is recommended to batch calls to this service, i.e. not commit all " +
					"files " +
					"using single calls.",
			tags = {"External Analysis", "Findings"},
			responses = {
					@ApiResponse(responseCode = "400", description = "Partition name not provided."),
					@ApiResponse(responseCode = "400",
							description = "Revision provided in the query parameter could not be found."),
					@ApiResponse(responseCode = "400", description = "No session with provided id found."),
					@ApiResponse(responseCode = "400",
							description = "Upload was rejected, because it refers to a timestamp too far back in time."),
					@ApiResponse(responseCode = "400", description = "Failed to parse provided report.")
			})
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public Response insertAnalysisResults(@BeanParam SessionBasedExternalAnalysisServiceQueryOptions parameters,
										  @RequestBody(required = true) List<ExternalFindingFileData> externalMetrics) throws StorageException {
		// Delegates with the literal session id "auto-create". The upload services' parameter
		// descriptions name this value for creating a new session, uploading and committing in one
		// step, so this variant never needs a session id from the caller.
		return insertAnalysisResults("auto-create", parameters, externalMetrics);
	}

}
