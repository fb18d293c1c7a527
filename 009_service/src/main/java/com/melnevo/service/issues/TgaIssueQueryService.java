/*
 * Serves issue queries whose results carry a test-gap summary per issue, either as a paged JSON
 * result or as a downloadable export. Both endpoints run the query against the project's issue
 * history index and then attach TGA state counts to each issue. The counts are computed in
 * parallel against one commit-to-issue mapping cache that is built up front. The JSON endpoint
 * decides whether every matched issue needs TGA data (a TGA sort key or TGA filter) or only the
 * returned page, which sets whether augmentation comes before or after filtering and paginating.
 * The export path always augments every matched issue first.
 */
package com.melnevo.service.issues;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.issues.IssueHistoryIndex;
import com.melnevo.index.issues.model.UserResolvedMelnevoIssue;
import com.melnevo.index.repository.RepositoryCommitIssueMappingIndexCache;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaIssueRequest;
import com.melnevo.index.testgap.query.TgaRequestAssessmentQueryOptions;
import com.melnevo.index.testgap.query.TgaRequestUtils;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.base.SortAndPaginationOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.testgap.MelnevoIssueWithTgaInfo;
import com.melnevo.service.testgap.TgaSummary;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;

/** Service to query issues and perform TGA analysis on them. */
@Path("api/projects/{project}/issue-query/with-tga")
public class TgaIssueQueryService extends QueryServiceBase {

	/**
	 * Sort keys whose values come only from the TGA summary, so sorting by any of them needs TGA
	 * data for every issue before the list can be ordered.
	 */
	private static final Set<String> TGA_SORT_FIELDS = Set.of("changed-methods-count", "test-gap-ratio",
			"number-of-test-gaps");

	@GET
	@Operation(summary = "Perform issue query with TGA-related data", description = "Retrieves the size and list of issues for the query.", tags = {
			"Issues", "Test Gap Analysis" }, responses = {
					@ApiResponse(responseCode = "400", content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = QueryParserFailure.class)), description = "Could not process query.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public IssueQueryResult<UserResolvedMelnevoIssue> performIssueTgaQuery(
			@Parameter(description = "Issue query", required = true, allowEmptyValue = true) @QueryParam("query") String query,
			@Parameter(description = "TGA filter") @QueryParam("tga-filter") EIssueTgaFilterOption tgaFilter,
			@BeanParam SortAndPaginationOptions parameters,
			@BeanParam IssueTgaParameters issueTgaParameters,
			@BeanParam CoverageSourceQueryParameters coverageSourceParameters,
			@BeanParam TgaRequestAssessmentQueryOptions assessmentOptions) throws StorageException {

		// The index supplies both the query results and the describer used later by the filter,
		// sort and pagination step.
		IssueHistoryIndex issueHistoryIndex = openProjectIndex(IssueHistoryIndex.class, null);
		List<MelnevoIssue> issues = performIssueQuery(query, issueHistoryIndex);

		int actualResultSize;
		List<MelnevoIssueWithTgaInfo> issuesWithTga;
		// Example: sort-by "test-gap-ratio" or filter ONLY_WITH_TEST_GAPS takes this branch;
		// sort-by any other key with no TGA filter takes the cheaper branch, which augments only
		// the returned page.
		if (needsTgaSummaryForAllIssues(tgaFilter, parameters)) {
			// If we need to determine the TGA summary for all issues, we have to augment them with the TGA summary for
			// all the issues first and then filter, sort and paginate afterwards, operating on the full result set
			// consisting of MelnevoIssueWithTgaInfo objects.
			issuesWithTga = augmentWithTgaData(issues, issueTgaParameters, coverageSourceParameters, assessmentOptions);
			List<MelnevoIssueWithTgaInfo> issuesAfterTgaFilter = applyTgaFilter(issuesWithTga, tgaFilter);
			// Counted after the TGA filter but before pagination, so the total reports all issues
			// that survive the filter rather than the page length.
			actualResultSize = issuesAfterTgaFilter.size();

			// filter, sort and paginate
			issuesWithTga = IssueFilterUtils.applyFiltersAndPagination(issuesAfterTgaFilter, parameters,
					issueHistoryIndex.getDescriber());
		} else {
			// When we do not need to augment all issues with TGA data, we can first filter, sort and paginate the
			// result set based on the tga-agnostic data of MelnevoIssue objects. We get the corresponding TGA data
			// for each of the issues only in the last step and preserve the order of the filtered/sorted/paginated
			// list.
			List<MelnevoIssue> issuesAfterFilterAndPagination = IssueFilterUtils.applyFiltersAndPagination(issues,
					parameters,
					issueHistoryIndex.getDescriber());
			// The ordered parallel stream in the augmenting method collects results in input
			// order, so the filtered and sorted page order is kept.
			issuesWithTga = augmentWithTgaData(issuesAfterFilterAndPagination, issueTgaParameters,
					coverageSourceParameters, assessmentOptions);
			// Total is the raw query count before pagination, since no TGA filter can apply on
			// this branch.
			actualResultSize = issues.size();
		}

		// User aliases are resolved only for issues on the returned page, not for the full result
		// set.
		MelnevoUserAliasResolver resolver = new MelnevoUserAliasResolver(
				UserAliasLookup.createInstance(getGlobalStorageSystem()));
		List<UserResolvedMelnevoIssue> userResolvedIssues = UserResolvedMelnevoIssue.of(issuesWithTga,
				resolver.resolveIssues(issuesWithTga));

		return IssueQueryResult.of(actualResultSize, userResolvedIssues, parameters.getNextStartIndex());
	}

	/**
	 * Returns true when a TGA sort key is requested or the filter is ONLY_WITH_CHANGES or
	 * ONLY_WITH_TEST_GAPS; any other filter value, including null, counts as inactive. The &&
	 * binds tighter than ||, so the filter alone is enough.
	 */
	private static boolean needsTgaSummaryForAllIssues(EIssueTgaFilterOption tgaFilter,
			SortAndPaginationOptions parameters) {
		// The null checks must come first because Set.of collections throw on contains(null), so a
		// missing sort key would otherwise fail the request.
		boolean sortAndPaginateOptionsAvailable = parameters != null && parameters.getSortOptions() != null
				&& parameters.getSortOptions().getSortBy() != null;
		boolean tgaFilterActive = EIssueTgaFilterOption.ONLY_WITH_CHANGES == tgaFilter
				|| EIssueTgaFilterOption.ONLY_WITH_TEST_GAPS == tgaFilter;
		return sortAndPaginateOptionsAvailable && TGA_SORT_FIELDS.contains(parameters.getSortOptions().getSortBy())
				|| tgaFilterActive;
	}

	private List<MelnevoIssueWithTgaInfo> augmentWithTgaData(List<MelnevoIssue> issues,
			IssueTgaParameters issueTgaParameters, CoverageSourceQueryParameters coverageSourceQueryParameters,
			TgaRequestAssessmentQueryOptions assessmentOptions) throws StorageException {

		// IDs of all issues are collected so the mapping cache is created once, before the
		// parallel work, and shared by every worker thread.
		List<MelnevoIssueId> issueIds = issues.stream().map(MelnevoIssue::getId).collect(Collectors.toList());
		RepositoryCommitIssueMappingIndexCache mappingIndexCache = TgaRequestUtils.createAndPreloadIssueMappingCache(
				issueIds, serviceInfo.getProjectStorageSystem());
		// Read once here because the per-issue method is static and gets these as arguments
		// instead of touching serviceInfo.
		IndexLayer indexLayer = serviceInfo.getIndexLayer();
		PublicProjectId projectId = serviceInfo.getPrimaryPublicId();

		// The issues are augmented in parallel.
		return issues.parallelStream().map(issue -> augmentWithTgaData(issueTgaParameters, coverageSourceQueryParameters,
				assessmentOptions.getAssessmentType(), mappingIndexCache, issue, indexLayer, projectId)).collect(
				Collectors.toList());
	}

	/** Augments a single issue with TGA data. */
	private static @NonNull MelnevoIssueWithTgaInfo augmentWithTgaData(IssueTgaParameters issueTgaParameters,
			CoverageSourceQueryParameters coverageSourceQueryParameters,
			ETgaAssessmentType assessmentType, RepositoryCommitIssueMappingIndexCache mappingIndexCache,
			MelnevoIssue issue, IndexLayer indexLayer, IProjectId projectId) {
		try {
			// An issue with no mapping entry gets an empty state count, so its total states is 0
			// and ONLY_WITH_CHANGES drops it.
			if (mappingIndexCache.getValue(issue.getId()) == null) {
				TgaSummary tgaSummary = new TgaSummary(assessmentType, new CounterSet<>());
				return new MelnevoIssueWithTgaInfo(issue, tgaSummary);
			}

			TgaIssueRequest request = TgaIssueRequest.createRequest(issue.getId(), coverageSourceQueryParameters,
					issueTgaParameters, assessmentType, mappingIndexCache, indexLayer, projectId);

			// The request fetches and assesses the issue's data, and the assessed data is reduced
			// to a count per test-gap state for the summary.
			AssessedTgaData assessedData = request.fetchAndAssessData();
			CounterSet<ETestGapState> states = TgaAggregationUtils.countStates(assessedData);
			TgaSummary tgaSummary = new TgaSummary(assessmentType, states);
			return new MelnevoIssueWithTgaInfo(issue, tgaSummary);
		} catch (StorageException e) {
			// StorageException is checked and cannot escape the stream lambda, so it is rethrown
			// as an unchecked JAX-RS exception that yields HTTP 500.
			throw new InternalServerErrorException(e);
		}
	}

	private static List<MelnevoIssueWithTgaInfo> applyTgaFilter(List<MelnevoIssueWithTgaInfo> issuesWithTga,
			EIssueTgaFilterOption tgaFilter) {
		// Keeps issues whose summary passes; any filter value other than the two TGA options keeps
		// every issue.
		return CollectionUtils.filter(issuesWithTga, issue -> !isFilteredOut(tgaFilter, issue.getTgaSummary()));
	}

	private static boolean isFilteredOut(EIssueTgaFilterOption tgaFilter, TgaSummary tgaSummary) {
		// Example: a summary with no states has total 0, so it is removed under ONLY_WITH_CHANGES;
		// under ONLY_WITH_TEST_GAPS removal depends only on the ratio being exactly 0.0.
		boolean isIssueWithoutChanges = tgaSummary.getTotalStates() == 0;
		boolean isIssueWithoutTestGaps = tgaSummary.getTestGapRatio() == 0.0;
		return (EIssueTgaFilterOption.ONLY_WITH_CHANGES == tgaFilter && isIssueWithoutChanges) || (
				EIssueTgaFilterOption.ONLY_WITH_TEST_GAPS == tgaFilter && isIssueWithoutTestGaps);
	}

	@GET
	@Path("export/{format}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Export issues", description = "Export issues for the element with the provided uniform path in the given format.", tags = {
			"Issues", "Test Gap Analysis" }, responses = {
					@ApiResponse(responseCode = "400", description = "The query is invalid.") })
	public Response getIssuesExport(@BeanParam IssuesExportRequestOption requestOption) throws StorageException {

		// The export always uses the full path that augments every issue, whatever the sort key or
		// filter.
		List<MelnevoIssueWithTgaInfo> issues = performIssueQueryWithTga(requestOption.getIssueQuery(),
				requestOption.getTgaFilter(),
				requestOption.getParameters(), requestOption.getTgaParameters(),
				requestOption.getCoverageSourceQueryParameters(), requestOption.getAssessmentOptions());

		// The chosen export format builds the download response from the filtered and paginated
		// list.
		return requestOption.getExportFormat().createIssuesExportDownload(issues, serviceInfo.getPrimaryPublicId());
	}

	private List<MelnevoIssueWithTgaInfo> performIssueQueryWithTga(String query, EIssueTgaFilterOption tgaFilter,
			SortAndPaginationOptions parameters,
			IssueTgaParameters issueTgaParameters, CoverageSourceQueryParameters coverageSourceQueryParameters,
			TgaRequestAssessmentQueryOptions assessmentOptions) throws StorageException {
		// Unlike the JSON endpoint, this path augments all matched issues before any TGA or
		// regular filtering.
		IssueHistoryIndex issueHistoryIndex = openProjectIndex(IssueHistoryIndex.class, null);
		List<MelnevoIssue> issues = performIssueQuery(query, issueHistoryIndex);
		List<MelnevoIssueWithTgaInfo> issuesWithTga = augmentWithTgaData(issues, issueTgaParameters,
				coverageSourceQueryParameters, assessmentOptions);
		List<MelnevoIssueWithTgaInfo> issueWithTgaInfos = applyTgaFilter(issuesWithTga, tgaFilter);
		return IssueFilterUtils.applyFiltersAndPagination(issueWithTgaInfos, parameters,
				issueHistoryIndex.getDescriber());
	}

}
