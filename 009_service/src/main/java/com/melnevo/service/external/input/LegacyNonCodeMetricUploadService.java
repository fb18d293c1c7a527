/*
 * Keeps the old p/{project}/add-non-code-metrics upload working by forwarding non-code metric
 * lists to NonCodeMetricUploadService. The delegate instance comes from the injected
 * ResourceContext. Two PUT handlers exist. The one without a session ID forwards to the other with
 * "auto-create", so both take the same delegate path.
 */
package com.melnevo.service.external.input;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.report.generic.NonCodeMetricsEntry;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.LegacyApiUtils;
import com.melnevo.service.framework.versioning.LegacyApi;
import com.melnevo.service.upload.base.LegacyExternalReportUploadServiceUtils;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Legacy service replacement
 *
 * @see NonCodeMetricUploadService
 */
@Hidden
@LegacyApi
@Path("p/{project}/add-non-code-metrics")
public class LegacyNonCodeMetricUploadService extends ApiBase {

	/**
	 * Injected by JAX-RS and used to obtain a NonCodeMetricUploadService instance with its
	 * injections in place.
	 */
	@Context
	private ResourceContext resourceContext;

	/** Uploads the given non-code-metrics to a running upload session. */
	@PUT
	@Path("{sessionId}")
	@Operation(
			summary = "Upload non-code metrics", description = "Uploads non-code metrics to the system."
	)
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public Response uploadNonCodeMetrics(
			@PathParam("sessionId") String sessionId,
			@BeanParam SessionBasedExternalAnalysisServiceQueryOptions parameters,
			@RequestBody(required = true) List<NonCodeMetricsEntry> externalNonCodeMetrics
	) throws StorageException {
		// Passes the same two arguments from LegacyExternalReportUploadServiceUtils that the
		// legacy external-analysis insert passes, so both legacy upload endpoints go through the
		// same apiCallWithSuccess call shape.
		return LegacyApiUtils.apiCallWithSuccess(NonCodeMetricUploadService.class, resourceContext, resource -> resource.uploadNonCodeMetrics(
				sessionId, parameters, externalNonCodeMetrics),
				LegacyExternalReportUploadServiceUtils.notFoundToBadRequestUnlessUnknownSession(),
				LegacyExternalReportUploadServiceUtils.closedSessionToInternalServerError()
		);
	}

	/** Uploads the given non-code-metrics to an auto-created upload session. */
	@PUT
	@Operation(
			summary = "Upload non-code metrics", description = "Uploads non-code metrics to the system."
	)
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public Response uploadNonCodeMetrics(
			@BeanParam SessionBasedExternalAnalysisServiceQueryOptions parameters,
			@RequestBody(required = true) List<NonCodeMetricsEntry> externalNonCodeMetrics
	) throws StorageException {
		// Using "auto-create" as the session ID asks the delegate to create a session, upload to
		// it and commit it in one call.
		return uploadNonCodeMetrics("auto-create", parameters, externalNonCodeMetrics);
	}
}
