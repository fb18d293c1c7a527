/*
 * Serves a cached, view-permission-protected GET endpoint that reduces a project's Test Gap
 * analysis to per-state method counts. The request runs one fixed path: check cross-annotation
 * permissions, build a TGA request from the bound query beans, fetch and assess its data,
 * optionally drop unchanged methods, then count the remaining methods by state. The result pairs
 * those counts with the assessment type the request used.
 */
package com.melnevo.service.testgap;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.TgaSummary;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.ITgaRequest;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaRequestAssessmentQueryOptions;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Returns aggregated Test Gap summary data.
 */
@Path("api/projects/{project}/test-gaps/summary")
public class TgaSummaryService extends CrossAnnotationServiceBase {

	/**
	 * The ETag is built from the analysis state and the request itself, so a cached summary
	 * changes when either changes; the documented 400, 404 and 409 responses cover branch commit
	 * and issue lookups.
	 */
	@GET
	@Cache(maxAge = 1, eTagContributors = {AnalysisStateContributor.class, RequestContributor.class})
	@Operation(
			summary = "Get test gap summary",
			description = "Returns aggregated Test Gap summary data.",
			tags = "Test Gap Analysis",
			responses = {
					@ApiResponse(responseCode = "400", description = "Could not find actual commit for given branch " +
							"at given timestamp."),
					@ApiResponse(responseCode = "404", description = "Found no issue for the provided id."),
					@ApiResponse(responseCode = "409", description = "Found multiple issues for the provided id."),
			}
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public TgaSummary getTgaSummary(
			@BeanParam CoverageSourceQueryParameters coverageSourceParameters,
			@BeanParam IssueTgaParameters issueTgaParameters,
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalBasedParameters,
			@BeanParam TgaRequestQueryOptions tgaRequestParameters,
			@BeanParam TgaRequestAssessmentQueryOptions assessmentQueryOptions,
			@Parameter(description = "Parameter determining if only changed methods should be returned")
			@QueryParam("exclude-unchanged-methods")
			boolean excludeUnchangedMethods
	)
			throws StorageException, RepositoryException {
		// Called before the request is built, so no data is fetched until the coverage-source
		// permission check has run.
		checkCrossAnnotationPermissions(coverageSourceParameters);
		ITgaRequest request = createTgaRequest(
				coverageSourceParameters,
				timeIntervalBasedParameters,
				tgaRequestParameters,
				issueTgaParameters,
				assessmentQueryOptions
		);

		// The assessment type is read from the same request after fetching, so the summary reports
		// the type that the counts were assessed with.
		AssessedTgaData assessedData = request.fetchAndAssessData();
		ETgaAssessmentType assessmentType = request.getTgaAssessmentType();

		// When the query parameter is absent, the primitive boolean binds to false.
		List<AssessedTgaData.AssessedMethodData> methods = assessedData.filterByGrayState(excludeUnchangedMethods);
		// Only these per-state counts reach the response; a method in one of two states out of
		// three methods yields counts of 2 and 1.
		CounterSet<ETestGapState> stateCounter = TgaAggregationUtils.countStates(methods);

		return new TgaSummary(assessmentType, stateCounter);
	}
}
