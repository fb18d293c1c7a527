/*
 * Declares REST endpoints for editing and reading a job's list of tests to minimize. Tests can be
 * set from a list, appended from a query, removed by rank, and saved to or loaded from a named
 * test list. They are read back as a paginated ranking, as executions per rank, as CSV, or as the
 * additional coverage at each position. Four operations share the bare jobs/{jobId}/tests path and
 * are told apart only by HTTP method. The interface does not extend the shared job lifecycle
 * interface.
 */
package com.melnevo.service.testimpact.test_suggestion;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.testimpact.SelectedTest;
import com.melnevo.service.PaginationOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.testimpact.information_retrieval.RelatedTestsResult;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * REST API for managing the ranked test lists of the test-suggestion services whose rankings are
 * independent of code changes.
 */
public interface IChangeIndependentTestSuggestionServiceApi {

	/**
	 * Exported to TypeScript so clients use the same constant names; deleteJobTests reads it from
	 * the deleteMode query parameter.
	 */
	@ExportToTypeScript
	enum EDeleteMode {
		/**
		 * The value arrives by constant name in the query string, so renaming a constant breaks
		 * clients that send the old name.
		 */
		ONLY_GIVEN, ALL
	}

	/**
	 * The test list is the unannotated parameter, so JAX-RS binds it from the request body; 404
	 * and 405 are the documented failures.
	 */
	@POST
	@Path("jobs/{jobId}/tests")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(summary = "Sets the list of tests to minimize in the job.", tags = "Test Intelligence", responses = {
			@ApiResponse(responseCode = "404", description = "The requested job has not been found."),
			@ApiResponse(responseCode = "405", description = "The job can currently not be modified."),
	})
	int postJobTests(@PathParam("jobId") String jobId, List<String> tests)
			throws StorageException;

	/**
	 * The ranks come in the body of a DELETE request while deleteMode comes from the query string,
	 * and a request without deleteMode binds null.
	 */
	@DELETE
	@Path("jobs/{jobId}/tests")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(summary = "Remove the given list of tests (identified by their current ranking) from the list of tests to minimize in the job.", tags = "Test Intelligence", responses = {
			@ApiResponse(responseCode = "404", description = "The requested job has not been found."),
			@ApiResponse(responseCode = "405", description = "The job can currently not be modified."),
	})
	int deleteJobTests(@PathParam("jobId") String jobId, Set<Integer> ranks, @QueryParam("deleteMode") EDeleteMode deleteMode)
			throws StorageException;

	/**
	 * PUT on the same path appends instead of setting. The query text can fail at parsing or at
	 * compilation, surfacing as QueryParsingException or QueryCompilationException. A missing
	 * only-with-coverage binds false, so coverage does not limit which tests are taken.
	 */
	@PUT
	@Path("jobs/{jobId}/tests")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(summary = "Append the list of tests to minimize to the job based on a query.", tags = "Test Intelligence", responses = {
			@ApiResponse(responseCode = "404", description = "The requested job has not been found."),
			@ApiResponse(responseCode = "405", description = "The job can currently not be modified."),
	})
	int putJobTestsFromQuery(@PathParam("jobId") String jobId, @QueryParam("query") String query,
							 @QueryParam("only-with-coverage") @Parameter(description = "If true only tests " +
									 "with testwise coverage will be considered") boolean onlyWithCoverage)
			throws StorageException, QueryCompilationException, QueryParsingException;

	/**
	 * Needs TEST_SELECTION_RANKING instead of RETRIEVE_TEST_SUGGESTIONS, as does loading; the list
	 * name is the request body.
	 */
	@POST
	@Path("jobs/{jobId}/tests/save-as-named-list")
	@RequiresProjectPermission(EProjectPermission.TEST_SELECTION_RANKING)
	@Operation(summary = "Saves the list of tests created along this job as a named test list.", tags = "Test Intelligence", responses = {
			@ApiResponse(responseCode = "404", description = "The requested job has not been found."),
	})
	int saveAsNamedTestList(@PathParam("jobId") String jobId, String testListName) throws StorageException;

	/**
	 * Here the list name is a query parameter, unlike saving where it is the body, and a missing
	 * replaceTests binds false.
	 */
	@POST
	@Path("jobs/{jobId}/tests/load-from-named-list")
	@RequiresProjectPermission(EProjectPermission.TEST_SELECTION_RANKING)
	@Operation(summary = "Load the list of tests of this job from a named test list.", tags = "Test Intelligence", responses = {
			@ApiResponse(responseCode = "404", description = "The requested job has not been found."),
	})
	int loadFromNamedTestList(@PathParam("jobId") String jobId,
							  @QueryParam("testListName") String testListName,
							  @QueryParam("replaceTests") boolean replaceTests) throws StorageException;

	/**
	 * Paging comes from the PaginationOptions bean parameters, and 400 is documented for invalid
	 * options.
	 */
	@GET
	@Path("jobs/{jobId}/tests")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(summary = "Returns the currently selected list of test (possibly Pareto ranked).", tags = "Test Intelligence", responses = {
			@ApiResponse(responseCode = "404", description = "The requested job has not been found."),
			@ApiResponse(responseCode = "400", description = "One of the given options is invalid."),
	})
	List<SelectedTest> getSelectedTests(@PathParam("jobId") String jobId,
										@BeanParam PaginationOptions paginationOptions)
			throws StorageException;

	/**
	 * Returns the test executions at the ranks of the selected tests, restricted by the given
	 * pagination options.
	 */
	@GET
	@Path("jobs/{jobId}/tests/executions-at-rank")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(summary = "Returns the currently selected list of test (possibly Pareto ranked).", tags = "Test Intelligence", responses = {
			@ApiResponse(responseCode = "404", description = "The requested job has not been found."),
			@ApiResponse(responseCode = "400", description = "One of the given options is invalid."),
	})
	List<AdditionallyCoveredUtils.TestExecutionAtRank> getExecutionsAtRank(@PathParam("jobId") String jobId,
												  @BeanParam PaginationOptions paginationOptions)
			throws StorageException;

	/**
	 * time-budget-millis is a primitive long, so a request without it binds 0; the response is
	 * produced as text/csv.
	 */
	@GET
	@Path("jobs/{jobId}/tests/csv")
	@Operation(summary = "Returns the (possibly ranked) list of tests that have been selected for this job as CSV.", tags = "Test Intelligence", responses = {
			@ApiResponse(responseCode = "404", description = "The requested job has not been found."),
			@ApiResponse(responseCode = "400", description = "One of the given options is invalid."),
	})
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Produces("text/csv")
	Response downloadTestSelectionCsv(@PathParam("jobId") String jobId,
									  @QueryParam("time-budget-millis") long timeBudgetMillis)
			throws StorageException;

	/**
	 * Returns a raw Response, so the JSON shape is given only by the documented schema: an array
	 * of CoverageAfterTestExecutionInfo in which entry i holds what test i covers beyond tests 0
	 * to i-1.
	 */
	@Path("jobs/{jobId}/tests/additional-coverage")
	@GET
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(summary = "Returns a list of sets of additionally covered methods. ", description = "The set on position i denotes that executing the test corresponding to position i covers additionally (relative to the methods covered by tests 0 to i-1) the methods described in the set.", tags = "Test Intelligence", responses = {
			@ApiResponse(responseCode = "200", description = "A list of lists of additionally covered method IDs (element on position i: additional coverage after executing tests 0 to i-1)", content = @Content(mediaType = "application/json", schema = @Schema(implementation = IAsyncTestSuggestionServiceApi.CoverageAfterTestExecutionInfo[].class))),
			@ApiResponse(responseCode = "404", description = "The requested job has not been found."),
			@ApiResponse(responseCode = "400", description = "One of the given options is invalid."),
	})
	Response getAdditionallyCoveredMethods(@PathParam("jobId") String jobId)
			throws StorageException;

	/**
	 * Test selected by a change-based service, containing both the test that covers the risk areas as
	 * well as the test that is similar to the risk area.
	 */
	record ChangeBasedTestSuggestions(List<SelectedTest> testsCoveringRisks,
									  RelatedTestsResult testsWithSimilarityToRisks) {
	}
}
