/*
 * Serves the test gap badge under an older project-scoped path that ends in tga-badge.svg and is
 * hidden from the API docs. The actual work is done by TgaBadgeService. This class takes the issue
 * ID as its own query parameter and copies it into the request options. It then passes every
 * parameter bean on unchanged and wraps the returned bytes in an SVG response.
 */
package com.melnevo.service.testgap.badge;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaRequestAssessmentQueryOptions;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.service.framework.authentication.Badge;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Service for legacy TGA badge endpoint calls.
 */
@Hidden
@LegacyApi
@Path("p/{project}/tga-badge.svg")
public class LegacyTgaBadgeService {

	/**
	 * Injected by JAX-RS and used to get a container-resolved TgaBadgeService, rather than one
	 * built with new, so the delegate's own injected state is in place.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * Calculates the test gap badge for the given path or the given issue ID and returns the value as an SVG badge
	 */
	@GET
	@Badge
	@Operation(summary = "Get test gap badge", description = "Calculates the test gap badge for the given path or the given issue ID and returns the value as an SVG badge.")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces("*/*")
	public Response getTestGapBadge(
			@Parameter(description = "Issue ID to create the test badge for. The format is the connector ID of the originating issue tracker/requirements management tool (as specified in the connector settings in the project configuration), followed by the separator '|', followed by the ID of the issue, as it is provided by the external issue tracker/requirements management tool. For example, an issue with the ID \"TS-123\" is imported using an issue tracker connector with the connector ID \"issues1\". The expected ID is then \"issues1|TS-123\". For compatibility reasons, using only the issue ID (e.g. \"TS-123\") is also supported but discouraged.")
			@QueryParam("issueId") String issueId,
			@Parameter(description = "Allows to specify badge format") @QueryParam("format") String format,
			@BeanParam CoverageSourceQueryParameters coverageParameters,
			@BeanParam IssueTgaParameters issueTgaParameters,
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalBasedParameters,
			@BeanParam TgaRequestQueryOptions tgaRequestParameters,
			@BeanParam TgaRequestAssessmentQueryOptions assessmentOptions) throws StorageException, RepositoryException {
		// The issue ID must be copied into tgaRequestParameters before the delegate is called. The
		// delegate reads it back from there to reject unknown issues with a 404 and to build the
		// TGA request.
		TgaBadgeService tgaBadgeService = resourceContext.getResource(TgaBadgeService.class);

		// Set the issue ID in the tgaRequestParameters
		tgaRequestParameters.setIssueId(issueId);
		return Response.ok(
				tgaBadgeService.getTestGapBadge(format, coverageParameters, issueTgaParameters, timeIntervalBasedParameters,
						tgaRequestParameters, assessmentOptions), "image/svg+xml").build();
	}
}
