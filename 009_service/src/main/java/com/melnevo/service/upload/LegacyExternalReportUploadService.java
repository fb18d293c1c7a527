/*
 * Accepts the legacy multipart report upload on a project path and merges the query parameters and
 * the small non-report form fields into one map. It then forwards the call to the newer
 * ExternalReportUploadService, which it obtains through the injected resource context. The session
 * ID comes from the merged "session" parameter, and the remaining merged values become the
 * delegate's query options. Exceptions from the delegate are remapped: not-found errors that do
 * not name an unknown session become bad requests, and bad requests reporting a committed or
 * deleted session become internal server errors.
 */
package com.melnevo.service.upload;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.LegacyApiUtils;
import com.melnevo.service.framework.versioning.LegacyApi;
import com.melnevo.service.upload.base.ExternalUploadServiceBase;
import com.melnevo.service.upload.base.ExternalUploadServiceUtils;
import com.melnevo.service.upload.base.LegacyExternalReportUploadServiceUtils;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.util.Map;

import org.glassfish.jersey.media.multipart.FormDataMultiPart;

/**
 * Legacy endpoint for uploading external reports.
 */
@Hidden
@LegacyApi
@Path("p/{project}/external-report")
public class LegacyExternalReportUploadService extends ApiBase {

	/**
	 * Injected per request; mergeParameters reads the raw query parameters from it, and only the
	 * first value of each repeated key is used.
	 */
	@Context
	private UriInfo uri;

	/**
	 * Used to get the ExternalReportUploadService instance, so the delegate gets the same
	 * injection as a direct call to that resource.
	 */
	@Context
	private ResourceContext resourceContext;

	@POST
	@Operation(
			summary = "Upload report",
			description = "Imports external analysis data.",
			tags = "External Analysis",
			responses = {
					@ApiResponse(
							responseCode = "400",
							description = "No session with provided id found."
					),
					@ApiResponse(
							responseCode = "400",
							description = "Partition name not provided."
					),
					@ApiResponse(
							responseCode = "400",
							description = "Provided partition name is different from the one used to create the session."
					),
					@ApiResponse(
							responseCode = "400",
							description = "Provided upload message is different from the one used to create the session."
					),
					@ApiResponse(
							responseCode = "400",
							description = ExternalUploadServiceBase.REVISION_NOT_FOUND_ERROR
					),
					@ApiResponse(
							responseCode = "400",
							description = ExternalUploadServiceBase.TIMESTAMP_TOO_OLD_ERROR
					),
					@ApiResponse(
							responseCode = "400",
							description = "Upload format is not supported by Melnevo."
					),
					@ApiResponse(
							responseCode = "400",
							description = "Upload format is not supported for upload."
					),
					@ApiResponse(
							responseCode = "400",
							description = ExternalUploadServiceUtils.NO_REPORTS_PROVIDED_ERROR
					)
			}
	)
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public Response uploadReportWithQueryParams(
			@RequestBody(required = true) FormDataMultiPart multiPart
	) throws Exception {
		// Query values win over body fields of the same name, and "report" parts and parts
		// declared larger than 1 MB are left out. For example, t=5 in the query and t=7 in the
		// body gives t=5.
		Map<String, String> parameters = LegacyExternalReportUploadServiceUtils.mergeParameters(uri, multiPart);
		// This runs after the merge, so a "session" form field is honoured as well as a query
		// parameter.
		String sessionId = getSessionId(parameters);

		// Only the "report" body parts are passed as files, and the two wrappers translate the
		// delegate's exceptions into the status codes that legacy clients expect.
		return LegacyApiUtils.apiCallWithSuccess(
				ExternalReportUploadService.class,
				resourceContext,
				resource -> resource.uploadReport(
						sessionId,
						LegacyExternalReportUploadServiceUtils
								.toExternalReportUploadServiceQueryOptionsObject(parameters),
						filterBodyParts(multiPart, ExternalUploadServiceUtils.REPORT_PARAMETER_NAME)
				),
				LegacyExternalReportUploadServiceUtils.notFoundToBadRequestUnlessUnknownSession(),
				LegacyExternalReportUploadServiceUtils.closedSessionToInternalServerError()
		);
	}


	/**
	 * Returns the session ID given in the parameters, or "auto-create" if none is given, so that the new
	 * {@link ExternalReportUploadService} creates and commits a session in one step.
	 */
	private static String getSessionId(Map<String, String> parameters) {
		String sessionId = parameters.get("session");
		// Only an absent key triggers the default; an empty string value is passed on unchanged as
		// the session ID.
		if (sessionId == null) {
			sessionId = "auto-create";
		}
		return sessionId;
	}


}
