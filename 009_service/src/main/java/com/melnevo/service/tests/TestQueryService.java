/*
 * Exposes three VIEW-guarded GET endpoints for a project's tests: running a test query, suggesting
 * completions for query tokens, and checking whether a query is valid. performTestQuery hands
 * selection to TestQueryUtils, records the full match count, sorts and pages the matches, then
 * wraps the page, the count and the next start index in a JSON result. The autocompletion endpoint
 * reads the test history index at the requested commit and draws on two sources: readable
 * execution result names for the "result" field, and stored test query names fetched lazily.
 * Validation goes to the shared base class with the TEST stored query type.
 */
package com.melnevo.service.tests;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.index.tests.TestHistoryEntry;
import com.melnevo.index.tests.TestHistoryIndex;
import com.melnevo.service.base.SortAndPaginationOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.issues.QueryServiceBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.persistence.index.keyed.query.autocomplete.AutocompletionResult;
import org.solmerio.engine.persistence.index.keyed.query.autocomplete.IndexAutocompleter;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * REST endpoint to perform query against {@link TestHistoryIndex}
 */
@Path("api/projects/{project}/test-query")
public class TestQueryService extends QueryServiceBase {

	@GET
	@Operation(summary = "Perform test query", description = "Retrieves the size and list of tests for the query.", responses = {
			@ApiResponse(responseCode = "400", description = "Could not process query.", content = {
					@Content(mediaType = "application/json", schema = @Schema(implementation = QueryParserFailure.class))})}, tags = {
			"Tests"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public TestQueryResult performTestQuery(
			@Parameter(description = "Test query", required = true, allowEmptyValue = true) @QueryParam("query") String query,
			@BeanParam SortAndPaginationOptions sortAndPaginationOptions,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor unresolvedCommit,
			@QueryParam("on-partition-level") @Parameter(description = "If true, one result entry is returned per uniform path and partition") boolean onPartitionLevel,
			@QueryParam("only-with-coverage") @Parameter(description = "If true only tests with testwise coverage will be returned") boolean onlyWithCoverage)
			throws StorageException {
		// An empty query string selects every entry of the index instead of running a query;
		// resolve turns the optional "t" parameter into a concrete commit first.
		List<TestHistoryEntry> testHistoryEntries = TestQueryUtils.getTestHistoryEntries(query, onlyWithCoverage,
				onPartitionLevel, resolve(unresolvedCommit), serviceInfo);
		// The count is taken before paging so the client sees the total number of matches, e.g.
		// 250 matches served in pages of 50 still report resultSize 250.
		int resultSize = testHistoryEntries.size();
		// Ordering uses the test history describer's per-field comparator, and the returned list
		// holds only the requested page.
		testHistoryEntries = sortAndPaginationOptions.sortAndPaginate(testHistoryEntries,
				TestHistoryIndex.DESCRIBER::getValueComparator);
		// The next start index comes from the same options object that did the paging, so a client
		// can ask for the following page with it.
		return new TestQueryResult(resultSize, testHistoryEntries, sortAndPaginationOptions.getNextStartIndex());
	}

	@SuppressWarnings("unused")
	private static class TestQueryResult {
		@JsonProperty("resultSize")
		private final int resultSize;
		@JsonProperty("tests")
		private final List<TestHistoryEntry> tests = new ArrayList<>();
		@JsonProperty("nextStartIndex")
		private final int nextStartIndex;

		/**
		 * The page is copied into the result's own list instead of keeping the caller's list.
		 */
		private TestQueryResult(int resultSize, List<TestHistoryEntry> tests, int nextStartIndex) {
			this.resultSize = resultSize;
			this.nextStartIndex = nextStartIndex;
			this.tests.addAll(tests);
		}
	}

	/**
	 * Returns a list of available autocompletion suggestions for the given query term.
	 */
	@GET
	@Path("autocomplete")
	@Operation(summary = "Get autocompletion suggestions", description = "Retrieves a list of autocompletion suggestions for the given query.", tags = {
			"Tests"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public AutocompletionResult getAutocompletionSuggestions(
			@Parameter(description = "Token to generate autocompletion suggestions for", required = true, allowEmptyValue = true) @QueryParam("token") String queryTerm,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit)
			throws StorageException {

		// determineHistoryOption maps the optional commit parameter to a history access option, so
		// suggestions reflect the index as of that commit.
		TestHistoryIndex testHistoryIndex = openProjectIndex(TestHistoryIndex.class, determineHistoryOption(commit));

		// These readable names are the values offered when completing the "result" field.
		List<String> testExecutionResults = ETestExecutionResult.getReadableNames();

		// The supplier opens the stored query index only when it is called and returns all TEST
		// query names, registered under the pair of QUERY token type and 0; the query term is then
		// completed against all sources.
		return new IndexAutocompleter(
				testHistoryIndex,
				Map.of("result", testExecutionResults),
				Map.of(new Pair<>(EQueryTokenType.QUERY, 0),
						(SupplierWithException<List<String>, StorageException>) () -> StoredQueryIndex
								.openIndex(getProjectStorageSystem(),
										StoredQueryIndex.EStoredQueryType.TEST).getAllQueryNames()),
				10).getSuggestions(queryTerm);

	}

	/**
	 * Determines whether a test query is valid.
	 *
	 * @param queryTerm a term which consists of several expressions which should all be matched by found test metrics
	 */
	@GET
	@Path("validation")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Validate test query", description = "Decides whether an test query is valid.", tags = {
			"Tests"})
	public boolean isTestQueryValid(@Parameter(description = "Test query to validate", required = true, allowEmptyValue = true) @QueryParam("query") String queryTerm)
			throws StorageException {
		// Validation runs in the base class using the TEST stored query type.
		return validateQuery(queryTerm, StoredQueryIndex.EStoredQueryType.TEST);
	}
}
