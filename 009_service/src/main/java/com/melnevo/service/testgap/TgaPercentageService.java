/*
 * Serves one test gap ratio for a project, over a GET and a POST endpoint that differ only in
 * where the coverage-source and assessment options come from. Both handlers pass their bean
 * parameters unchanged to one private method. That method checks cross-annotation permissions,
 * builds a test gap request through the inherited factory, fetches and assesses the data and
 * reduces it to a single number. The GET result carries a short cache lifetime and an entity tag.
 * The POST handler declares no caching and is marked as deprecated in its public API annotation.
 */
package com.melnevo.service.testgap;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;
import com.melnevo.index.testgap.query.CoverageSourceFormParameters;
import com.melnevo.index.testgap.query.CoverageSourceParameterBase;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.ITgaRequest;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaRequestAssessmentFormOptions;
import com.melnevo.index.testgap.query.TgaRequestAssessmentOptionsBase;
import com.melnevo.index.testgap.query.TgaRequestAssessmentQueryOptions;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/** Service for calculating the test gap percentage for a uniform path or an issue ID. */
@Path("api/projects/{project}/test-gaps/percentage")
public class TgaPercentageService extends CrossAnnotationServiceBase {

	/**
	 * Reads every option from the query string through the query-parameter bean types. The entity
	 * tag combines the analysis state with the request, so a cached answer is tied to both.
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
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_6)
	public Double getTgaPercentage(@BeanParam IssueTgaParameters issueTgaParameters,
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			@BeanParam TgaRequestQueryOptions tgaRequestParameters,
			@BeanParam CoverageSourceQueryParameters coverageSourceParameters,
			@BeanParam TgaRequestAssessmentQueryOptions assessmentQueryOptions)
			throws StorageException, RepositoryException {
		return processTgaPercentageRequest(issueTgaParameters, timeIntervalParameters,
				tgaRequestParameters, coverageSourceParameters, assessmentQueryOptions);
	}

	/**
	 * Accepts only form-encoded bodies and reads coverage-source and assessment options through
	 * the form bean types. It has no cache annotation, so its answers get no entity tag.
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
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_6, deprecatedSince = EMelnevoVersion.VERSION_2024_7_0)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public Double postTgaPercentage(@BeanParam IssueTgaParameters issueTgaParameters,
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			@BeanParam TgaRequestQueryOptions tgaRequestParameters,
			@BeanParam CoverageSourceFormParameters coverageSourceParameters,
			@BeanParam TgaRequestAssessmentFormOptions filterOptions)
			throws StorageException, RepositoryException {
		return processTgaPercentageRequest(issueTgaParameters, timeIntervalParameters,
				tgaRequestParameters, coverageSourceParameters, filterOptions);
	}

	/**
	 * Takes the shared base types of the query and form beans, so a single path serves both
	 * handlers. The permission check runs before the request is built or any data is read, and
	 * that order should be kept.
	 */
	private Double processTgaPercentageRequest(IssueTgaParameters issueTgaParameters,
			TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			TgaRequestQueryOptions tgaRequestParameters, CoverageSourceParameterBase coverageSourceParameters,
			TgaRequestAssessmentOptionsBase assessmentOptions) throws StorageException, RepositoryException {
		checkCrossAnnotationPermissions(coverageSourceParameters);
		ITgaRequest request = createTgaRequest(coverageSourceParameters, timeIntervalParameters,
				tgaRequestParameters, issueTgaParameters, assessmentOptions);
		// Returns assessed data, which the other service in this package also reads per changed
		// method.
		AssessedTgaData assessedData = request.fetchAndAssessData();
		// The assessment type is read from the built request rather than from the incoming
		// options, so the ratio uses whatever type the request builder settled on.
		return TgaAggregationUtils.calculateRatio(request.getTgaAssessmentType(), assessedData);
	}

}
