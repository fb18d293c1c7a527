/*
 * Maps the older TGA summary endpoints for a single issue onto the current implementation. The GET
 * handler and the form-based POST handler both open the global project index and resolve their
 * legacy coverage-source parameters against it. They then convert their legacy assessment options
 * and hand the issue ID and the converted values to IssueTgaSummaryService. No request state is
 * kept; the only shared member is the injected resource context used to obtain that delegate.
 */
package com.melnevo.service.testgap;

import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.LegacyTgaCoverageSourceFormParameters;
import com.melnevo.index.testgap.query.LegacyTgaCoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.LegacyTgaRequestAssessmentBooleanQueryOptions;
import com.melnevo.index.testgap.query.LegacyTgaRequestAssessmentFormOptions;
import com.melnevo.index.testgap.query.TgaCoverageSourceQueryParameters;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Kept out of the generated API documentation; both handlers read the issue ID from the issueId
 * segment of this path.
 */
@Hidden
@Path("api/projects/{project}/issues/{issueId}/tga-summary")
public class LegacyIssueTgaSummaryService extends CrossAnnotationServiceBase {

	/**
	 * Shared by both handlers so the documented issue ID format (connector ID and issue ID joined
	 * by '|') reads the same for GET and POST.
	 */
	private static final String ISSUE_ID_PARAMETER_DESCRIPTION = "ID of the issue to retrieve the TGA summary for. The format is the connector ID of the originating issue tracker/requirements management tool (as specified in the connector settings in the project configuration), followed by the separator '|', followed by the ID of the issue, as it is provided by the external issue tracker/requirements management tool. " + "For example, an issue with the ID \"TS-123\" is imported using an issue tracker connector with the connector ID \"issues1\". The expected ID is then \"issues1|TS-123\". " + "For compatibility reasons, using only the issue ID (e.g. \"TS-123\") is also supported but discouraged.";

	/**
	 * Obtaining the delegate through the JAX-RS resource context, instead of constructing it, lets
	 * the container inject the delegate's own context fields.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * GET variant: responses carry a short cache lifetime (maxAge 1) and an ETag built from the
	 * analysis state and the request, so a new analysis state yields a new ETag.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get TGA summary", description = "Retrieves the TGA summary for a single issue.", tags = {
			"Test Gap Analysis", "Issues" }, responses = { @ApiResponse(responseCode = "404", description = "The given issue ID could not be found."),
					@ApiResponse(responseCode = "409", description = "Multiple issues for the provided ID found") })
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	@PublicApi(since = EMelnevoVersion.VERSION_7_6_0, deprecatedSince = EMelnevoVersion.VERSION_2026_2_0)
	public TgaSummary getIssueTgaSummary(@PathParam("issueId") @Parameter(description = ISSUE_ID_PARAMETER_DESCRIPTION) String issueId,
			@BeanParam IssueTgaParameters issueTgaParameters,
			@BeanParam LegacyTgaCoverageSourceQueryParameters coverageSourceParameters,
			@BeanParam LegacyTgaRequestAssessmentBooleanQueryOptions legacyAssessmentOptions)
			throws StorageException, NotFoundException {
		// Legacy coverage-source values cannot be used directly; they must first be resolved
		// against the project index.
		ProjectIndex projectIndex = serviceInfo.getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class);
		// Resolving here, before delegation, means the delegate only receives coverage-source
		// parameters in the current format.
		TgaCoverageSourceQueryParameters resolvedParameters = coverageSourceParameters.toResolvedParameters(
				projectIndex);

		// Passes the issue ID through unchanged, and nothing here catches the delegate's
		// exceptions, so its errors reach the client as they are. The assessment options go
		// through two conversions: first the legacy boolean options become one option value, then
		// that value becomes the options object the delegate accepts.
		return resourceContext.getResource(IssueTgaSummaryService.class).getIssueTgaSummary(issueId, issueTgaParameters,
				resolvedParameters.toCoverageSourceQueryParameters(), legacyAssessmentOptions.toTgaRequestAssessmentQueryOption().toTgaRequestAssessmentQueryOptions());
	}

	/**
	 * POST variant that reads form-encoded bodies, for requests whose query string would make the
	 * URL too long; unlike GET it has no cache annotation.
	 */
	@POST
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get TGA Summary", description = "Retrieves the TGA summary for a single issue. "
			+ "Is equivalent to the GET endpoint, but allows to work around too long URLs. However GET should be preferred as the GET request is cachable.", tags = {
			"Test Gap Analysis", "Issues" }, responses = { @ApiResponse(responseCode = "404", description = "The given issue ID could not be found."),
					@ApiResponse(responseCode = "409", description = "Multiple issues for the provided ID found") })
	@PublicApi(since = EMelnevoVersion.VERSION_7_6_0, deprecatedSince = EMelnevoVersion.VERSION_2024_7_0)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public TgaSummary postIssueTgaSummary(@PathParam("issueId") @Parameter(description = ISSUE_ID_PARAMETER_DESCRIPTION) String issueId,
			@BeanParam IssueTgaParameters issueTgaParameters,
			@BeanParam LegacyTgaCoverageSourceFormParameters coverageSourceParameters,
			@BeanParam LegacyTgaRequestAssessmentFormOptions filterOptions)
			throws StorageException, NotFoundException {
		// The same resolution as in GET, but the legacy coverage-source values come from form
		// fields instead of the query string.
		ProjectIndex projectIndex = serviceInfo.getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class);
		TgaCoverageSourceQueryParameters resolvedParameters = coverageSourceParameters.toResolvedParameters(
				projectIndex);

		// The delegate call is the same as in GET; only the source of the options differs, since
		// here they are built from the form fields.
		return resourceContext.getResource(IssueTgaSummaryService.class).getIssueTgaSummary(issueId, issueTgaParameters,
				resolvedParameters.toCoverageSourceQueryParameters(), filterOptions.toTgaRequestAssessmentQueryOption().toTgaRequestAssessmentQueryOptions());
	}
}
