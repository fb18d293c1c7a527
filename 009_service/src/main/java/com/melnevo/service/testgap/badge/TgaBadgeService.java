/*
 * A REST endpoint that returns a project's test gap badge as SVG bytes. It first checks
 * cross-annotation permissions on the coverage source, then answers 404 when an issue ID is given
 * that matches no issue history. Otherwise it builds a TGA request from the parameter beans,
 * fetches and assesses the data once, and derives both the ratio and the per-state counts from
 * that same result. TgaBadgeCreator then turns these into the badge. Responses are cached, with an
 * ETag built from the analysis state and the request.
 */
package com.melnevo.service.testgap.badge;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.issues.IssueHistoryIndex;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;
import com.melnevo.index.testgap.query.CoverageSourceParameterBase;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.ITgaRequest;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaRequestAssessmentOptionsBase;
import com.melnevo.index.testgap.query.TgaRequestAssessmentQueryOptions;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.index.utils.IssueUtils;
import com.melnevo.service.framework.authentication.Badge;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.testgap.CrossAnnotationServiceBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Creates a test gap badge for the given timestamp. The project id for which this operation is to be performed is part
 * of the path.
 */
@Path("api/projects/{project}/test-gaps/badge")
public class TgaBadgeService extends CrossAnnotationServiceBase {

	@GET
	@Badge
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	@Operation(
			summary = "Get test gap badge",
			description = "Calculates the test gap badge for the given path or the given issue ID and returns the value as an SVG badge.",
			tags = { "Test Gap Analysis", "Badge" },
			responses = {
					@ApiResponse(responseCode = "400", description = "Could not find actual commit for given branch at given timestamp."),
					@ApiResponse(responseCode = "400", description = "Attempt to use timespan to retrieve execution treemap of a single test run. Baseline timestamp and end timestamp have to be equal."),
					@ApiResponse(responseCode = "404", description = "Found no commits to be merged."),
					@ApiResponse(responseCode = "404", description = "The given issue ID could not be found."),
					@ApiResponse(responseCode = "400", description = "Could not determine common merge base."),
					@ApiResponse(responseCode = "409", description = "Found multiple issues for the provided id.")
			}
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces("image/svg+xml")
	public byte[] getTestGapBadge(
			@Parameter(description = "Allows to specify badge format")
			@QueryParam("format")
			String format,
			@BeanParam
			CoverageSourceQueryParameters coverageParameters,
			@BeanParam
			IssueTgaParameters issueTgaParameters,
			@BeanParam
			TimeIntervalBasedServiceQueryOptions timeIntervalBasedParameters,
			@BeanParam
			TgaRequestQueryOptions tgaRequestParameters,
			@BeanParam
			TgaRequestAssessmentQueryOptions assessmentOptions
	) throws StorageException, RepositoryException {
		// Runs before any project index is opened, so the issue lookup and the TGA computation
		// happen only after this check has passed.
		checkCrossAnnotationPermissions(coverageParameters);

		// The rejected issue ID is echoed in the 404 message.
		if (isUnknownIssue(tgaRequestParameters)) {
			throw new NotFoundException("Unknown issue with ID '" + tgaRequestParameters.getIssueId() + "'.");
		}

		return createTgaBadge(format, coverageParameters, issueTgaParameters, timeIntervalBasedParameters,
				tgaRequestParameters, assessmentOptions);
	}

	/**
	 * Returns true only for a single-issue request whose lookup finds no history. A null issue ID,
	 * or either form of the NO_ISSUE marker, counts as not a single-issue request and yields
	 * false.
	 */
	private boolean isUnknownIssue(TgaRequestQueryOptions tgaRequestParameters) throws StorageException {
		String issueId = tgaRequestParameters.getIssueId();
		// The NO_ISSUE marker is compared in both its external and its internal ID form, so either
		// spelling skips the lookup.
		boolean isSingleIssueRequest =
				issueId != null && !issueId.equals(MethodIssueIndex.NO_ISSUE.getExternalId()) && !issueId.equals(MethodIssueIndex.NO_ISSUE.getInternalId());

		if (isSingleIssueRequest) {
			IssueHistoryIndex issueHistoryIndex = openProjectIndex(IssueHistoryIndex.class, null);
			IssueIndex issueIndex = openProjectIndex(IssueIndex.class, null);
			// An empty history result is taken to mean that no issue matches the given ID.
			return IssueUtils.getSingleIssueHistoryForId(issueHistoryIndex, (IssueIndexBase) issueIndex, issueId, true).isEmpty();
		}
		return false;
	}


	/**
	 * Takes the base types of the coverage and assessment parameters, so it relies only on what
	 * those bases expose when building the request.
	 */
	private byte[] createTgaBadge(String format, CoverageSourceParameterBase coverageSourceParameters,
			IssueTgaParameters issueTgaParameters, TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			TgaRequestQueryOptions tgaRequestParameters,
			TgaRequestAssessmentOptionsBase assessmentOptions) throws StorageException, RepositoryException {
		ITgaRequest request = createTgaRequest(coverageSourceParameters, timeIntervalParameters, tgaRequestParameters,
				issueTgaParameters, assessmentOptions);
		// The data is fetched and assessed once. The ratio and the state counts below are both
		// computed from this single result, so they describe the same data.
		AssessedTgaData assessedData = request.fetchAndAssessData();
		// How the ratio is calculated depends on the request's own assessment type, not only on
		// the assessed data.
		double tgaRatio =
				TgaAggregationUtils.calculateRatio(request.getTgaAssessmentType(), assessedData);
		CounterSet<ETestGapState> tgaStates = TgaAggregationUtils.countStates(assessedData);

		// Tested churn, untested changes and untested additions map to the creator's green, yellow
		// and red counts. The request's toString is passed as the title's second argument, and the
		// format is passed on unchanged.
		return new TgaBadgeCreator(tgaRatio, tgaStates.getValue(ETestGapState.TESTED_CHURN),
				tgaStates.getValue(ETestGapState.UNTESTED_CHANGE),
				tgaStates.getValue(ETestGapState.UNTESTED_ADDITION), format, request.toString()).createBadge();
	}
}
