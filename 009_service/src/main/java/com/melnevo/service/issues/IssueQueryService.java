/*
 * Exposes REST endpoints that run issue queries against the project's issue history index, plus a
 * trend (as JSON or CSV), query validation, the list of known columns and autocompletion. Most
 * endpoints open the index per request and hand query evaluation to inherited or utility methods.
 * The main query endpoint counts every match before filtering and paginating, then resolves user
 * aliases only for the returned page. Both trend endpoints share getTrend: the JSON form splits
 * its pairs into parallel lists in QueryTrendResult, while the CSV form writes them row by row
 * through sendIssueTrendDataToCsvWriter.
 */
package com.melnevo.service.issues;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.index.issues.IssueHistoryIndex;
import com.melnevo.index.issues.model.UserResolvedMelnevoIssue;
import com.melnevo.index.query.QueryableEntityUtils;
import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.base.SortAndPaginationOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.CsvServiceUtils;
import com.melnevo.service.framework.util.ResponseUtils;
import com.melnevo.wia.MelnevoIssue;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.query.autocomplete.AutocompletionResult;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.supercsv.io.CsvListWriter;

/**
 * API to query issues.
 */
@Path("api/projects/{project}/issue-query")
public class IssueQueryService extends QueryServiceBase {

	/** Query the issues. */
	@GET
	@Operation(summary = "Perform issue query", description = "Retrieves the size and list of issues for the query.", tags = {
			"Issues", "Test Gap Analysis" }, responses = {
					@ApiResponse(responseCode = "400", content = @Content(mediaType = "application/json", schema = @Schema(implementation = QueryParserFailure.class)), description = "Could not process query.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public IssueQueryResult<UserResolvedMelnevoIssue> performIssueQuery(
			@Parameter(description = "Issue query", required = true, allowEmptyValue = true) @QueryParam("query") String query,
			@BeanParam SortAndPaginationOptions parameters) throws StorageException {
		IssueHistoryIndex index = openProjectIndex(IssueHistoryIndex.class, null);

		List<MelnevoIssue> queryResult = performIssueQuery(query, index);
		// The size is taken before filtering and pagination, so the result reports the total
		// number of matches rather than the page length; 250 matches shown 50 at a time still
		// report 250.
		int actualResultSize = queryResult.size();
		queryResult = IssueFilterUtils.applyFiltersAndPagination(queryResult, parameters, index.getDescriber());

		// Alias resolution runs only on the paginated subset, so its cost grows with the page
		// size, not with the full match count.
		List<UserResolvedMelnevoIssue> resolvedIssues = getUserResolvedIssues(queryResult);

		// The next start index comes from the pagination options, so the client can request the
		// following page.
		return IssueQueryResult.of(actualResultSize, resolvedIssues, parameters.getNextStartIndex());
	}

	/**
	 * Gets the issue trend for a query.
	 */
	@GET
	@Path("trend")
	@Operation(summary = "Perform issue trend query", description = "Retrieves the issue trend for the query.", tags = {
			"Issues" }, responses = {
					@ApiResponse(responseCode = "400", description = "Could not process query.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public QueryTrendResult getIssueQueryTrend(@Parameter(description = "Issue query") @QueryParam("query") @DefaultValue("") String query)
			throws StorageException {
		IssueHistoryIndex index = openProjectIndex(IssueHistoryIndex.class, null);
		// The trend pairs are split into two parallel lists for the JSON response.
		return new QueryTrendResult(getTrend(index, query));
	}

	/**
	 * Get the issue trend for the query as CSV file.
	 *
	 * @return CSV file. Format: The header line indicates that the file consists of
	 *         two columns, the date and the issue count.
	 */
	@GET
	@Path("trend/download")
	@Operation(summary = "Get issue trend", description = "Downloads issue trend data.", tags = { "Issues" }, responses = {
			@ApiResponse(responseCode = "400", description = "Could not process query.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces("text/csv")
	public Response getIssueTrendAsCsv(
			@Parameter(description = "Issue query", required = true, allowEmptyValue = true) @QueryParam("query") String query)
			throws StorageException {
		IssueHistoryIndex index = openProjectIndex(IssueHistoryIndex.class, null);
		PairList<Long, Double> trend = getTrend(index, query);

		// The callback writes into a writer supplied by CsvServiceUtils, which collects the output
		// into the response body.
		Object result = CsvServiceUtils.createCsvString((csvListWriter) -> sendIssueTrendDataToCsvWriter(trend,
				csvListWriter));

		// The download name is prefixed with the primary public ID from serviceInfo, giving a name
		// like "<id>-issue-query-result.csv".
		String fileName = serviceInfo.getPrimaryPublicId() + "-issue-query-result.csv";
		return ResponseUtils.getFileDownloadResponse(result, MoreMediaTypes.TEXT_CSV_TYPE, fileName);
	}

	/**
	 * Decides, whether an issue query is valid.
	 */
	@GET
	@Path("validation")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Validate issue query", description = "Decided whether an issue query is valid", tags = "Issues")
	public boolean isIssueQueryValid(
			@Parameter(description = "Issue query to validate", required = true, allowEmptyValue = true) @QueryParam("query") String queryTerm)
			throws StorageException {
		// Validation needs no index here; the query text and the ISSUE query type are passed to
		// the inherited validator.
		return validateQuery(queryTerm, StoredQueryIndex.EStoredQueryType.ISSUE);
	}

	/**
	 * Returns the column names to be sent to the UI, for auto completion
	 */
	@GET
	@Path("columns")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get available column names", description = "Returns the names of all columns that are available for issue entities", tags = "Issues")
	public Map<String, EKeyedObjectType> getKnownIssueQueryColumns() throws StorageException {
		IssueHistoryIndex index = openProjectIndex(IssueHistoryIndex.class, null);
		// The known columns are converted to a map from column name to its keyed object type, for
		// use in UI autocompletion.
		return index.getKnownColumns().toMap();
	}

	/** Returns a list of single column/token replacements */
	@GET
	@Path("autocomplete")
	@Operation(summary = "Get autocompletion suggestions", description = "Retrieves a list of autocompletion suggestions for the given query", tags = "Issues")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public AutocompletionResult getIssueQueryAutocompletionSuggestions(
			@Parameter(description = "Token to generate autocompletion< suggestions for", required = true, allowEmptyValue = true) @QueryParam("token") String queryTerm)
			throws StorageException {
		IssueHistoryIndex index = openProjectIndex(IssueHistoryIndex.class, null);
		// Suggestions are computed against the history index using the ISSUE query type, the same
		// type the validation endpoint uses.
		return getAutocompletionSuggestions(index, queryTerm, StoredQueryIndex.EStoredQueryType.ISSUE);
	}

	/**
	 * Gets the issue trend for a query.
	 */
	private PairList<Long, Double> getTrend(IssueHistoryIndex index, String queryString) throws StorageException {
		ProjectStorageSystem storageSystem = serviceInfo.getProjectStorageSystem();
		// The trend window runs from timestamp 0 to the current time in milliseconds, covering all
		// stored history up to the request; each pair is a timestamp and an issue count.
		return QueryableEntityUtils.getIssueTrend(index, queryString,
				QueryableEntityUtils.QueryContext.ofTrend(storageSystem, serviceInfo.getGlobalStorageSystem(),
						serviceInfo.getUser(), StoredQueryIndex.EStoredQueryType.ISSUE, 0L,
						System.currentTimeMillis()));
	}

	private List<UserResolvedMelnevoIssue> getUserResolvedIssues(List<MelnevoIssue> issues)
			throws StorageException {
		// A new resolver is built for each call from the alias lookup of the global storage
		// system, and its resolutions are combined with the issues they were computed for.
		MelnevoUserAliasResolver aliasResolver = new MelnevoUserAliasResolver(
				UserAliasLookup.createInstance(getGlobalStorageSystem()));

		return UserResolvedMelnevoIssue.of(issues, aliasResolver.resolveIssues(issues));
	}

	private static void sendIssueTrendDataToCsvWriter(PairList<Long, Double> trendList, CsvListWriter csvListWriter)
			throws IOException {
		String[] header = { "date", "issue-count" };
		// The header names the two columns that every following row fills: a formatted timestamp
		// and an integer count.
		csvListWriter.writeHeader(header);

		// SimpleDateFormat uses the JVM's default time zone, and Locale.ROOT keeps the output
		// independent of the server locale; in a UTC zone, timestamp 0 formats as 1970-01-01
		// 00:00:00.
		SimpleDateFormat dateOnlyFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
		for (Pair<Long, Double> measurementEntry : trendList) {
			// intValue truncates toward zero, so a trend value of 4.9 is written as 4.
			csvListWriter.write(dateOnlyFormat.format(measurementEntry.getFirst()),
					measurementEntry.getSecond().intValue());
		}
	}

	/**
	 * Jackson serializes the private fields through their JsonProperty names; entry i of
	 * trendTimestamps belongs with entry i of trendValues.
	 */
	private static class QueryTrendResult {

		/** The timestamps. */
		@JsonProperty("trendTimestamps")
		private final List<Long> trendTimestamps = new ArrayList<>();

		/** The issue counts. */
		@JsonProperty("trendValues")
		private final List<Double> trendValues = new ArrayList<>();

		private QueryTrendResult(PairList<Long, Double> trend) {
			// Copying by index keeps both lists the same length and in the trend's order; an empty
			// trend gives two empty lists.
			for (int i = 0; i < trend.size(); i++) {
				trendTimestamps.add(trend.getFirst(i));
				trendValues.add(trend.getSecond(i));
			}
		}
	}

}
