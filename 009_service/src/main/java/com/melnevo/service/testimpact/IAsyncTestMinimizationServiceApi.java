/*
 * Declares the JAX-RS contract for test minimization jobs. A client creates a job with POST on
 * jobs, fills its test list through the jobs/{jobId}/tests endpoints, may adjust its options,
 * starts it, reads its status, and fetches results as JSON, CSV or additional coverage. JAX-RS
 * maps each method to an HTTP verb and a path relative to the resource. Every endpoint carries
 * RequiresProjectPermission, and the Operation annotations document the OpenAPI responses.
 * EDeleteMode selects how deleteJobTests treats the given rankings.
 */
package com.melnevo.service.testimpact;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testimpact.SelectedTest;
import com.melnevo.index.testimpact.TestMinimizationJobRun;
import com.melnevo.index.testimpact.TestMinimizationRequestOptions;
import com.melnevo.index.testimpact.TiaRequestOptions;
import com.melnevo.service.PaginationOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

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
 * Describes all public API endpoints available for the
 * {@link AsyncTestMinimizationService}.
 */
public interface IAsyncTestMinimizationServiceApi {
	/**
	 * Shares the path jobs with setupJob: JAX-RS routes GET here and POST to setupJob. The method
	 * takes no job ID or filter parameters.
	 */
	@GET
	@Path("jobs")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(
			summary = "Returns the list of test minimization jobs of the current user for the project.",
			tags = "Test Intelligence",
			responses = {
					@ApiResponse(
							responseCode = "400",
							description = "One of the given options is invalid.")
			}
	)
	List<TestMinimizationJobRun> getJobs() throws StorageException;

	/**
	 * GET on jobs/{jobId}. The same path also takes PUT for updateJobOptions and DELETE for
	 * stopAndDeleteMinimizationJob.
	 */
	@GET
	@Path("jobs/{jobId}")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(
			summary = "Returns the current computation status of a test minimization job.",
			tags = "Test Intelligence",
			responses = {
					@ApiResponse(
							responseCode = "404",
							description = "The requested job has not been found."),
					@ApiResponse(
							responseCode = "400",
							description = "One of the given options is invalid.")
			}
	)
	TestMinimizationJobRun getTestMinimizationJobStatus(@PathParam("jobId") String jobId) throws StorageException;

	/**
	 * Returns TestMinimizationRequestOptions, the same type that setupJob and updateJobOptions
	 * take as bean parameters, so a client can read options, change them and send them back.
	 */
	@GET
	@Path("jobs/{jobId}/options")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(
			summary = "Returns the arguments of the test minimization job.",
			tags = "Test Intelligence",
			responses = {
					@ApiResponse(
							responseCode = "404",
							description = "The requested job has not been found.")
			}
	)
	TestMinimizationRequestOptions getJobOptions(@PathParam("jobId") String jobId) throws StorageException;

	/**
	 * The request body is a JSON list of test names. The path jobs/{jobId}/tests also serves GET,
	 * DELETE and PUT, each mapped to a different way of reading or changing the job's test list. A
	 * 405 is declared for when the job cannot be changed.
	 */
	@POST
	@Path("jobs/{jobId}/tests")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(
			summary = "Sets the list of tests to minimize in the job.",
			tags = "Test Intelligence",
			responses = {
					@ApiResponse(
							responseCode = "404",
							description = "The requested job has not been found."),
					@ApiResponse(
							responseCode = "405",
							description = "The job can currently not be modified.")
			}
	)
	int postJobTests(@PathParam("jobId") String jobId, List<String> testNames) throws StorageException;

	/**
	 * The request body is a set of rankings, so tests are addressed by their current position
	 * rather than by name. deleteMode comes from the query string; when it is absent, JAX-RS
	 * passes null.
	 */
	@DELETE
	@Path("jobs/{jobId}/tests")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(
			summary = "Remove the given list of tests (identified by their current ranking) from the list of tests to minimize in the job.",
			tags = "Test Intelligence",
			responses = {
					@ApiResponse(
							responseCode = "404",
							description = "The requested job has not been found."),
					@ApiResponse(
							responseCode = "405",
							description = "The job can currently not be modified.")
			}
	)
	int deleteJobTests(
			@PathParam("jobId") String jobId,
			Set<Integer> rankings,
			@QueryParam("deleteMode") EDeleteMode deleteMode
	) throws StorageException;

	/**
	 * The query parameter is parsed and compiled as a query, which is why QueryParsingException
	 * and QueryCompilationException can propagate. only-with-coverage is a primitive boolean, so
	 * it is false when absent.
	 */
	@PUT
	@Path("jobs/{jobId}/tests")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(
			summary = "Append the list of tests to minimize to the job based on a query.",
			tags = "Test Intelligence",
			responses = {
					@ApiResponse(
							responseCode = "404",
							description = "The requested job has not been found."),
					@ApiResponse(
							responseCode = "405",
							description = "The job can currently not be modified.")
			}
	)
	int putJobTestsFromQuery(
			@PathParam("jobId") String jobId,
			@QueryParam("query") String query,
			@QueryParam("only-with-coverage") @Parameter(description = "If true only tests with testwise coverage will be considered")
			boolean onlyWithCoverage
	) throws StorageException, QueryCompilationException, QueryParsingException;

	/**
	 * Takes the same TiaRequestOptions bean as the impacted-tests endpoints of
	 * ITestImpactServiceApi. A repeated cross-annotation-project-patterns parameter binds to the
	 * list. Unlike the other test-list setters, this method can throw InterruptedException.
	 */
	@PUT
	@Path("jobs/{jobId}/tests-from-impacted")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(
			summary = "Append the list of impacted tests as tests to minimize to the job.",
			tags = "Test Intelligence",
			responses = {
					@ApiResponse(
							responseCode = "404",
							description = "The requested job has not been found."),
					@ApiResponse(
							responseCode = "405",
							description = "The job can currently not be modified.")
			}
	)
	int putJobTestsFromImpacted(
			@PathParam("jobId") String jobId,
			@BeanParam TiaRequestOptions tiaRequestOptions,
			@QueryParam("cross-annotation-project-patterns") List<String> crossAnnotationProjectPatterns,
			@QueryParam("test-gaps-only") boolean testGapsOnly
	) throws StorageException, InterruptedException;

	/**
	 * Returns the new job's ID as a string, which every jobs/{jobId} endpoint expects. A 412 is
	 * declared for a commit in the options that has not been processed yet.
	 */
	@POST
	@Path("jobs")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(
			summary = "Request the computation of a minimized test set.",
			tags = "Test Intelligence",
			responses = {
					@ApiResponse(
							responseCode = "412",
							description = "The given commit has not been processed yet."),
					@ApiResponse(
							responseCode = "400",
							description = "One of the given options is invalid.")
			}
	)
	String setupJob(@BeanParam TestMinimizationRequestOptions options) throws StorageException;

	/**
	 * Replaces the options of an existing job with a full TestMinimizationRequestOptions bean and
	 * returns nothing. It declares the same 412 and 400 cases as setupJob.
	 */
	@PUT
	@Path("jobs/{jobId}")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(
			summary = "Updates the minimization options for the given job.",
			tags = "Test Intelligence",
			responses = {
					@ApiResponse(
							responseCode = "412",
							description = "The given commit has not been processed yet."),
					@ApiResponse(
							responseCode = "400",
							description = "One of the given options is invalid.")
			}
	)
	void updateJobOptions(@PathParam("jobId") String jobId, @BeanParam TestMinimizationRequestOptions options) throws StorageException;

	/**
	 * Requires TEST_SELECTION_RANKING instead of RETRIEVE_TEST_SUGGESTIONS, like both named-list
	 * endpoints, so a user can prepare a job without being allowed to start it.
	 */
	@POST
	@Path("jobs/{jobId}/start")
	@RequiresProjectPermission(EProjectPermission.TEST_SELECTION_RANKING)
	@Operation(
			summary = "Starts the given test minimization job.",
			tags = "Test Intelligence",
			responses = {
					@ApiResponse(
							responseCode = "404",
							description = "The requested job has not been found.")
			}
	)
	void startJob(@PathParam("jobId") String jobId) throws StorageException;

	/**
	 * Stopping and deleting happen in one call; this interface has no separate stop endpoint.
	 */
	@DELETE
	@Path("jobs/{jobId}")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(
			summary = "Stops and deletes the given test minimization job and its results.",
			tags = "Test Intelligence",
			responses = {
					@ApiResponse(
							responseCode = "404",
							description = "The requested job has not been found."),
					@ApiResponse(
							responseCode = "400",
							description = "One of the given options is invalid.")
			}
	)
	void stopAndDeleteMinimizationJob(@PathParam("jobId") String jobId) throws StorageException;

	/**
	 * Unlike the jobs endpoints, this takes no jobId. The time range comes from
	 * TimeIntervalBasedServiceQueryOptions, the coverage sources from
	 * CoverageSourceQueryParameters, and the result type is
	 * AsyncTestMinimizationService.RiskMethods.
	 */
	@GET
	@Path("risks")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(
			summary = "Get risk methods",
			description = "Returns all methods that are considered a risk and should therefore be covered with tests." +
					" For now this is all methods that have been added or changed in the given time range.",
			tags = "Test Intelligence",
			responses = {
					@ApiResponse(
							responseCode = "404",
							description = "The requested job has not been found.")
			}
	)
	AsyncTestMinimizationService.RiskMethods getRisks(
			@BeanParam TimeIntervalBasedServiceQueryOptions queryOptions,
			@BeanParam CoverageSourceQueryParameters coverageSourceQueryParameters,
			@QueryParam("test-gaps-only") boolean testGapsOnly
	) throws StorageException;

	/**
	 * The list name is the raw request body, not a query parameter as in loadFromNamedTestList.
	 */
	@POST
	@Path("jobs/{jobId}/tests/save-as-named-list")
	@RequiresProjectPermission(EProjectPermission.TEST_SELECTION_RANKING)
	@Operation(
			summary = "Saves the list of tests created along this job as a named test list.",
			tags = "Test Intelligence",
			responses = {
					@ApiResponse(
							responseCode = "404",
							description = "The requested job has not been found.")
			}
	)
	int saveAsNamedTestList(@PathParam("jobId") String jobId, String testListName) throws StorageException;

	/**
	 * Here the list name comes from the query string. replaceTests is a primitive boolean, so it
	 * is false when the parameter is absent.
	 */
	@POST
	@Path("jobs/{jobId}/tests/load-from-named-list")
	@RequiresProjectPermission(EProjectPermission.TEST_SELECTION_RANKING)
	@Operation(
			summary = "Load the list of tests of this job from a named test list.",
			tags = "Test Intelligence",
			responses = {
					@ApiResponse(
							responseCode = "404",
							description = "The requested job has not been found.")
			}
	)
	int loadFromNamedTestList(
			@PathParam("jobId") String jobId,
			@QueryParam("testListName") String testListName,
			@QueryParam("replaceTests") boolean replaceTests
	) throws StorageException;

	/**
	 * Paging comes from the PaginationOptions bean, so reading a long list can take several calls.
	 * Entries are SelectedTest objects rather than the plain names given to postJobTests.
	 */
	@GET
	@Path("jobs/{jobId}/tests")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(
			summary = "Returns the currently selected list of test (possibly Pareto ranked).",
			tags = "Test Intelligence",
			responses = {
					@ApiResponse(
							responseCode = "404",
							description = "The requested job has not been found."),
					@ApiResponse(
							responseCode = "400",
							description = "One of the given options is invalid.")
			}
	)
	List<SelectedTest> getSelectedTests(@PathParam("jobId") String jobId, @BeanParam PaginationOptions paginationOptions)
			throws StorageException;

	/**
	 * Returns a raw Response with text/csv content instead of an entity. timeBudgetMillis is a
	 * primitive long, so a missing parameter arrives as 0.
	 */
	@GET
	@Path("jobs/{jobId}/tests/csv")
	@Operation(
			summary = "Returns the (possibly ranked) list of tests that have been selected for this job as CSV.",
			tags = "Test Intelligence",
			responses = {
					@ApiResponse(
							responseCode = "404",
							description = "The requested job has not been found."),
					@ApiResponse(
							responseCode = "400",
							description = "One of the given options is invalid.")
			}
	)
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Produces("text/csv")
	Response downloadTestSelectionCsv(
			@PathParam("jobId") String jobId,
			@QueryParam("timeBudgetMillis") long timeBudgetMillis
	) throws StorageException;

	/**
	 * Returns a raw Response whose JSON body is documented as MethodLocation[][]. For ranked tests
	 * A, B and C, entry 1 holds the methods B covers beyond A, and entry 2 the methods C covers
	 * beyond A and B.
	 */
	@GET
	@Path("jobs/{jobId}/tests/additional-coverage")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(
			summary = "Returns a list of sets of additionally covered methods. ",
			description = "The set on position i denotes that executing the test corresponding " +
					"to position i covers additionally (relative to the methods covered by tests 0 to i-1) " +
					"the methods described in the set.",
			tags = "Test Intelligence",
			responses = {
					@ApiResponse(
							responseCode = "200",
							description = "A list of lists of additionally covered method IDs " +
									"(element on position i: additional coverage after executing tests 0 to i-1)",
							content = @Content(
									mediaType = "application/json",
									schema = @Schema(implementation = MethodLocation[][].class)
							)
					),
					@ApiResponse(
							responseCode = "404",
							description = "The requested job has not been found."),
					@ApiResponse(
							responseCode = "400",
							description = "One of the given options is invalid.")
			}
	)
	Response getAdditionallyCoveredMethods(@PathParam("jobId") String jobId) throws StorageException;

	/**
	 * Bound from the deleteMode query parameter by constant name through valueOf, so renaming a
	 * constant breaks requests that use the old name.
	 */
	@ExportToTypeScript
	enum EDeleteMode {
		/**
		 * Only these two strings convert; JAX-RS rejects any other value for deleteMode.
		 */
		ONLY_GIVEN, ALL
	}
}
