/*
 * Answers a GET carrying an issue query with one test gap summary that adds up every issue the
 * query matches. Read rights on the coverage source projects are checked first. The query then
 * runs against the project's issue history index. Each matching issue gets its own issue TGA
 * request, built from the same coverage, issue and assessment parameters and sharing one preloaded
 * mapping cache. The per-issue state counts are then summed into a single CounterSet, and a query
 * that fails to parse or compile turns into a 400 response.
 */
package com.melnevo.service.testgap;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.issues.IssueHistoryIndex;
import com.melnevo.index.query.QueryableEntityUtils;
import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.index.repository.RepositoryCommitIssueMappingIndexCache;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;
import com.melnevo.index.testgap.query.CoverageSourceParameterBase;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaIssueRequest;
import com.melnevo.index.testgap.query.TgaRequestAssessmentQueryOptions;
import com.melnevo.index.testgap.query.TgaRequestUtils;
import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.issues.IssueContributor;
import com.melnevo.wia.MelnevoIssueId;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;

/** Service to create a TGA summary for issue queries */
@Path("api/projects/{project}/issue-query/tga-summary")
public class IssueQueryTgaSummaryService extends CrossAnnotationServiceBase {

	/**
	 * Retrieves the TGA summary for a set of issues matched by the given query.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get Issue Query TGA Summary", description = "Retrieves the TGA summary for a set of " +
			"issues matched by the given query.", responses = {
			@ApiResponse(responseCode = "400", description = "Could not process provided query") }, tags = {
			"Test Gap Analysis", "Issues" }
	)
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class,
			IssueContributor.IssuesLastUpdatedContributor.class })
	public TgaSummary getIssueQueryTgaSummary(
			@Parameter(
					description = "The issue query",
					required = true,
					allowEmptyValue = true
			) @QueryParam("query") String query,
			@BeanParam IssueTgaParameters issueTgaParameters,
			@BeanParam CoverageSourceQueryParameters coverageSourceParameters,
			@BeanParam TgaRequestAssessmentQueryOptions assessmentOptions
	) throws StorageException {
		// The cross-annotation permission check runs before the query and before any data is
		// fetched.
		checkCrossAnnotationPermissions(coverageSourceParameters);

		// One assessment type is used to assess every issue's data, and the same type is carried
		// in the result, so the summary states which assessment its counts belong to.
		ETgaAssessmentType assessmentType = assessmentOptions.getAssessmentType();
		Collection<AssessedTgaData> dataPerIssue =
				processIssueQuery(serviceInfo, query, coverageSourceParameters, issueTgaParameters, assessmentType);

		// Counts are added up across issues. If one issue counts 3 in some state and another
		// counts 1 in that same state, the total holds 4. When no issue matches, the set stays
		// empty.
		CounterSet<ETestGapState> totalStateCount = new CounterSet<>();
		dataPerIssue.forEach(assessedData -> totalStateCount.add(TgaAggregationUtils.countStates(assessedData)));

		return new TgaSummary(assessmentType, totalStateCount);
	}

	private static Collection<AssessedTgaData> processIssueQuery(
			IMelnevoServiceInfo serviceInfo,
			String issueQuery,
			CoverageSourceParameterBase coverageSourceParameters,
			IssueTgaParameters issueTgaParameters,
			ETgaAssessmentType assessmentType
	) throws StorageException {
		// The issue history index of the request's project is the data source the query is
		// evaluated against.
		IssueHistoryIndex issueHistoryIndex =
				(IssueHistoryIndex) serviceInfo.getProjectStorageSystem().openProjectIndex(
						IssueHistoryIndex.class, null);
		ProjectStorageSystem projectStorageSystem = serviceInfo.getProjectStorageSystem();
		// The context is fixed to the current time, so the query sees the issue state as of this
		// request. The user and the ISSUE stored-query type are passed along with it.
		QueryableEntityUtils.QueryContext queryContext = QueryableEntityUtils.QueryContext
				.ofTimestamp(projectStorageSystem, serviceInfo.getGlobalStorageSystem(), serviceInfo.getUser(),
						StoredQueryIndex.EStoredQueryType.ISSUE, System.currentTimeMillis());

		List<MelnevoIssueId> issueIds;
		try {
			// The query text may be empty, as the endpoint allows, and it is handed on unchanged.
			// The internal IDs in the result are mapped to issue IDs, keeping their order.
			issueIds = QueryableEntityUtils.performQueryWithEmptyHandling(issueQuery, issueHistoryIndex, queryContext)
					.stream().map(MelnevoIssueId::fromInternalId).toList();
		} catch (QueryParsingException | QueryCompilationException e) {
			// Parse and compile failures in the user's query become a 400 that carries the
			// parser's message. Storage errors are not caught here and propagate.
			throw new BadRequestException("Could not process query: " + e.getMessage(), e);
		}

		return getAssessedTgaData(issueIds, serviceInfo, coverageSourceParameters, issueTgaParameters, assessmentType);
	}

	/**
	 * Builds one assessed data set per issue ID in list order. An ID that appears twice in the
	 * list is assessed twice.
	 */
	private static Collection<AssessedTgaData> getAssessedTgaData(
			List<MelnevoIssueId> issueIds,
			IMelnevoServiceInfo serviceInfo,
			CoverageSourceParameterBase coverageSourceParameters,
			IssueTgaParameters issueTgaParameters,
			ETgaAssessmentType assessmentType
	) throws StorageException {
		// Passing the mappingIndexCache to avoid loading [repositoryID,mappingIndex] from DB for every commit.
		RepositoryCommitIssueMappingIndexCache mappingIndexCache =
				TgaRequestUtils.createAndPreloadIssueMappingCache(issueIds, serviceInfo.getProjectStorageSystem());

		// All requests share the cache built above from the full ID list, so the mapping for every
		// issue is preloaded once before the loop.
		Collection<AssessedTgaData> data = new ArrayList<>();
		for (MelnevoIssueId issueId : issueIds) {
			TgaIssueRequest request = TgaIssueRequest.createRequest(
					issueId,
					coverageSourceParameters,
					issueTgaParameters,
					assessmentType,
					mappingIndexCache,
					serviceInfo.getIndexLayer(),
					serviceInfo.getPrimaryPublicId()
			);

			// Fetching and assessment run one issue after another inside the loop, and all of it
			// finishes before the caller starts counting.
			AssessedTgaData assessedData = request.fetchAndAssessData();
			data.add(assessedData);
		}
		return data;
	}
}
