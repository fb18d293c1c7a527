/*
 * Serves the test gap summary of a single issue, either by GET with query parameters or by a
 * form-encoded POST for parameter sets too long for a URL. Both entry points pass their parameter
 * beans to one shared routine through the common coverage and assessment base types. The two
 * therefore differ only in where the values are read from and in caching, which only the GET
 * declares. The routine checks read rights on the coverage source projects and resolves the given
 * ID to one issue. It then preloads the commit mapping for that issue, and fetches, assesses and
 * counts its test gap states.
 */
package com.melnevo.service.testgap;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.repository.RepositoryCommitIssueMappingIndexCache;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;
import com.melnevo.index.testgap.query.CoverageSourceFormParameters;
import com.melnevo.index.testgap.query.CoverageSourceParameterBase;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaIssueRequest;
import com.melnevo.index.testgap.query.TgaRequestAssessmentFormOptions;
import com.melnevo.index.testgap.query.TgaRequestAssessmentOptionsBase;
import com.melnevo.index.testgap.query.TgaRequestAssessmentQueryOptions;
import com.melnevo.index.testgap.query.TgaRequestUtils;
import com.melnevo.index.utils.IssueUtils;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.framework.versioning.PublicApi;
import com.melnevo.wia.MelnevoIssueId;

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
import jakarta.ws.rs.core.MediaType;

import java.util.Collections;

import org.solmerio.engine.persistence.store.StorageException;

/** Service to create a TGA summary of an issue */
@Path("api/projects/{project}/issues/{issueId}/tga-summary")
public class IssueTgaSummaryService extends CrossAnnotationServiceBase {

	/**
	 * Both endpoints share this text, so their documented ID format stays identical. The format is
	 * a connector ID, a '|', then the tracker's own issue ID; a bare tracker ID is still accepted.
	 */
	private static final String ISSUE_ID_PARAMETER_DESCRIPTION =
			"ID of the issue to retrieve the TGA summary for. The format is the connector ID of the originating " +
					"issue tracker/requirements management tool (as specified in the connector settings in the project" +
					" configuration), followed by the separator '|', followed by the ID of the issue, as it is " +
					"provided by the external issue tracker/requirements management tool. For example, an issue with " +
					"the ID \"TS-123\" is imported using an issue tracker connector with the connector ID \"issues1\"." +
					" The expected ID is then \"issues1|TS-123\"." +
					" For compatibility reasons, using only the issue ID (e.g. \"TS-123\") is also supported but" +
					" discouraged.";

	/**
	 * Retrieves the TGA summary for a single issue.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get TGA summary", description = "Retrieves the TGA summary for a single issue.", tags = {
			"Test Gap Analysis", "Issues" }, responses = {
			@ApiResponse(responseCode = "404", description = "The given issue ID could not be found."),
			@ApiResponse(responseCode = "409", description = "Multiple issues for the provided ID found") })
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	@PublicApi(since = EMelnevoVersion.VERSION_7_6_0)
	public TgaSummary getIssueTgaSummary(
			@Parameter(
					description = ISSUE_ID_PARAMETER_DESCRIPTION
			)
			@PathParam("issueId") String issueId,
			@BeanParam IssueTgaParameters issueTgaParameters,
			@BeanParam CoverageSourceQueryParameters coverageSourceParameters,
			@BeanParam TgaRequestAssessmentQueryOptions assessmentOptions
	) throws StorageException, NotFoundException {
		// The query-parameter beans are passed on as their base types, so the same processing
		// serves both endpoints.
		return processRequest(issueId, issueTgaParameters, coverageSourceParameters, assessmentOptions);
	}

	/**
	 * Retrieves the TGA summary for a single issue. Is equivalent to the GET endpoint, but allows to work around too
	 * long URLs. However GET should be preferred as the GET request is cachable.
	 */
	@POST
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get TGA Summary", description = "Retrieves the TGA summary for a single issue. Is " +
			"equivalent to the GET endpoint, but allows to work around too long URLs. However GET should be preferred" +
			" as the GET request is cachable.", tags = { "Test Gap Analysis", "Issues" }, responses = {
			@ApiResponse(responseCode = "404", description = "The given issue ID could not be found."),
			@ApiResponse(responseCode = "409", description = "Multiple issues for the provided ID found") })
	@PublicApi(since = EMelnevoVersion.VERSION_7_6_0, deprecatedSince = EMelnevoVersion.VERSION_2024_7_0)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public TgaSummary postIssueTgaSummary(
			@Parameter(description = ISSUE_ID_PARAMETER_DESCRIPTION)
			@PathParam("issueId") String issueId,
			@BeanParam IssueTgaParameters issueTgaParameters,
			@BeanParam CoverageSourceFormParameters coverageSourceParameters,
			@BeanParam TgaRequestAssessmentFormOptions filterOptions
	) throws StorageException, NotFoundException {
		// Form beans take the place of the query beans, but the summary is computed the same way.
		// Unlike the GET, this method declares no cache annotation.
		return processRequest(issueId, issueTgaParameters, coverageSourceParameters, filterOptions);
	}

	/**
	 * Shared by both endpoints. It works only through the base parameter types, so it cannot tell
	 * whether the values came from a query string or a form.
	 */
	private TgaSummary processRequest(
			String issueId,
			IssueTgaParameters issueTgaParameters,
			CoverageSourceParameterBase coverageSourceParameters,
			TgaRequestAssessmentOptionsBase assessmentOptions
	) throws StorageException, NotFoundException {
		// The permission check happens before the issue index is opened.
		checkCrossAnnotationPermissions(coverageSourceParameters);

		// The text may be a connector-qualified ID or a bare issue ID. If the lookup finds
		// nothing, the result is a 404 that quotes the ID exactly as given.
		MelnevoIssueId actualIssueId = IssueUtils.getSingleIssueForId(
				openProjectIndex(IssueIndex.class, null),
				issueId,
				true
		)
				.orElseThrow(() -> new NotFoundException("Unknown issue with ID '" + issueId + "'."))
				.getId();
		// Passing the mappingIndexCache to avoid loading [repositoryID,mappingIndex] from DB for every commit.
		RepositoryCommitIssueMappingIndexCache mappingIndexCache = TgaRequestUtils.createAndPreloadIssueMappingCache(
				Collections.singletonList(actualIssueId),
				serviceInfo.getProjectStorageSystem()
		);
		// The assessment type is read once and used both to assess the issue's data and to label
		// the returned summary.
		ETgaAssessmentType assessmentType = assessmentOptions.getAssessmentType();
		// The request gets the resolved issue ID rather than the raw path text. It also gets the
		// cache preloaded above for that one issue.
		TgaIssueRequest request = TgaIssueRequest.createRequest(
				actualIssueId,
				coverageSourceParameters,
				issueTgaParameters,
				assessmentType,
				mappingIndexCache,
				serviceInfo.getIndexLayer(),
				serviceInfo.getPrimaryPublicId()
		);

		AssessedTgaData assessedData = request.fetchAndAssessData();
		// This one issue's state counts make up the whole summary. The issue query service builds
		// the same type by adding such counts over many issues.
		return new TgaSummary(assessmentType, TgaAggregationUtils.countStates(assessedData));
	}

}
