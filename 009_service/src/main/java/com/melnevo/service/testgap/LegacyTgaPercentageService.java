/*
 * Serves the deprecated test gap percentage endpoints by turning legacy request parameters into
 * the current form and handing the request to TgaPercentageService. Both handlers follow the same
 * path: open the global project index, resolve the legacy coverage-source parameters against it,
 * convert the legacy assessment options, then call the newer service's getTgaPercentage with the
 * issue, time-interval and request parameters unchanged. GET reads query parameters and is cached.
 * POST reads form-encoded parameters and has no cache annotation, so every POST is computed
 * afresh. Any error or status code comes from the delegated call or the conversions.
 */
package com.melnevo.service.testgap;

import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.LegacyTgaCoverageSourceFormParameters;
import com.melnevo.index.testgap.query.LegacyTgaCoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.LegacyTgaRequestAssessmentBooleanQueryOptions;
import com.melnevo.index.testgap.query.LegacyTgaRequestAssessmentFormOptions;
import com.melnevo.index.testgap.query.TgaCoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Hidden from generated API docs but still routed. It shares the percentage path under the
 * project, so existing clients of the old parameter names keep working.
 */
@Hidden
@Path("api/projects/{project}/test-gaps/percentage")
public class LegacyTgaPercentageService extends CrossAnnotationServiceBase {

	/**
	 * Injected by the JAX-RS runtime per request. It is used to obtain a TgaPercentageService
	 * instance with its own injections resolved, rather than constructing one by hand, which would
	 * leave its context fields unset.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * Returns the TGA percentage for the current TGA request and query.
	 *
	 * @deprecated Use {@link TgaPercentageService} instead.
	 */
	@GET
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	@Operation(summary = "Get test gap percentage", description = "Calculates the TGA percentage for the given uniform path or the given issue ID.", tags = {
			"Test Gap Analysis" }, responses = {
					@ApiResponse(responseCode = "400", description = "Could not find actual commit for given branch at given timestamp."),
					@ApiResponse(responseCode = "400", description = "Attempt to use timespan to retrieve execution treemap of a single test run. Baseline timestamp and end timestamp have to be equal."),
					@ApiResponse(responseCode = "404", description = "Found no commits to be merged."),
					@ApiResponse(responseCode = "400", description = "Could not determine common merge base."),
					@ApiResponse(responseCode = "404", description = "Found no issue for the provided id."),
					@ApiResponse(responseCode = "409", description = "Found multiple issues for the provided id.") })
	@RequiresProjectPermission({ EProjectPermission.VIEW })
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_6, deprecatedSince = EMelnevoVersion.VERSION_2026_2_0)
	public Double getTgaPercentage(@BeanParam IssueTgaParameters issueTgaParameters,
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			@BeanParam TgaRequestQueryOptions tgaRequestParameters,
			@BeanParam LegacyTgaCoverageSourceQueryParameters coverageSourceParameters,
			@BeanParam LegacyTgaRequestAssessmentBooleanQueryOptions legacyAssessmentOptions)
			throws StorageException, RepositoryException {
		// The index is global rather than per project, because legacy coverage-source parameters
		// may refer to other projects. Resolving them needs the full project index, not just the
		// current project's data.
		ProjectIndex projectIndex = serviceInfo.getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class);
		// Legacy query parameters are resolved into the current coverage-source parameter type
		// before delegation. TgaPercentageService only accepts that resolved form.
		TgaCoverageSourceQueryParameters resolvedParameters = coverageSourceParameters
				.toResolvedParameters(projectIndex);
		// The result is whatever the new service returns. The legacy boolean assessment options go
		// through two conversions, first to an intermediate option and then to the query options
		// the new method expects.
		return ((TgaPercentageService) resourceContext.getResource(TgaPercentageService.class)).getTgaPercentage(
				issueTgaParameters, timeIntervalParameters, tgaRequestParameters, resolvedParameters.toCoverageSourceQueryParameters(),
				legacyAssessmentOptions.toTgaRequestAssessmentQueryOption().toTgaRequestAssessmentQueryOptions());
	}

	/**
	 * @deprecated See
	 *             {@link com.melnevo.service.testgap.LegacyTgaPercentageService#getTgaPercentage(IssueTgaParameters, TimeIntervalBasedServiceQueryOptions, TgaRequestQueryOptions, LegacyTgaCoverageSourceQueryParameters, LegacyTgaRequestAssessmentBooleanQueryOptions)}
	 */
	@POST
	@Operation(summary = "Get test gap percentage", description = "Calculates the TGA percentage for the given uniform path or the given issue ID.", tags = {
			"Test Gap Analysis" }, responses = {
					@ApiResponse(responseCode = "400", description = "Could not find actual commit for given branch at given timestamp."),
					@ApiResponse(responseCode = "400", description = "Attempt to use timespan to retrieve execution treemap of a single test run. Baseline timestamp and end timestamp have to be equal."),
					@ApiResponse(responseCode = "404", description = "Found no commits to be merged."),
					@ApiResponse(responseCode = "400", description = "Could not determine common merge base."),
					@ApiResponse(responseCode = "404", description = "Found no issue for the provided id."),
					@ApiResponse(responseCode = "409", description = "Found multiple issues for the provided id.") })
	@RequiresProjectPermission({ EProjectPermission.VIEW })
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_6, deprecatedSince = EMelnevoVersion.VERSION_2024_7_0)
	@Consumes("application/x-www-form-urlencoded")
	public Double postTgaPercentage(@BeanParam IssueTgaParameters issueTgaParameters,
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			@BeanParam TgaRequestQueryOptions tgaRequestParameters,
			@BeanParam LegacyTgaCoverageSourceFormParameters coverageSourceParameters,
			@BeanParam LegacyTgaRequestAssessmentFormOptions filterOptions)
			throws StorageException, RepositoryException {
		// Same resolution as the GET handler, but the coverage-source values arrive as form fields
		// instead of query parameters.
		ProjectIndex projectIndex = serviceInfo.getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class);
		// Form parameters resolve to the same TgaCoverageSourceQueryParameters type as the GET
		// path. Past this point both handlers are identical.
		TgaCoverageSourceQueryParameters resolvedParameters = coverageSourceParameters
				.toResolvedParameters(projectIndex);
		// Delegates to the same GET method of the new service, so POST and GET give the same
		// percentage for equivalent inputs. The only differences are how the input is read and the
		// missing cache annotation.
		return ((TgaPercentageService) resourceContext.getResource(TgaPercentageService.class)).getTgaPercentage(
				issueTgaParameters, timeIntervalParameters, tgaRequestParameters, resolvedParameters.toCoverageSourceQueryParameters(),
				filterOptions.toTgaRequestAssessmentQueryOption().toTgaRequestAssessmentQueryOptions());
	}
}
