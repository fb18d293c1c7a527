/*
 * Declares two read-only REST endpoints over the ranked result of one embedding-clustering test
 * suggestion job. One returns the selected tests as a JSON list and the other as a CSV download.
 * Both take the job id from the path, share the same count, duration-budget and partition filters,
 * and require the RETRIEVE_TEST_SUGGESTIONS project permission. The OpenAPI annotations document a
 * 404 for an unknown job and a 400 when a duration budget cannot be checked because execution
 * times are missing.
 */
package com.melnevo.service.testimpact.test_suggestion;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.testimpact.SelectedTest;
import com.melnevo.service.PaginationOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * API of the embedding-clustering-based test suggestion service.
 */
public interface IEmbeddingClusteringBasedTestSuggestionServiceApi {

	/**
	 * The budget parameters are primitives, so JAX-RS binds an absent query parameter to 0, which
	 * is why unset and 0 behave alike; a repeated partition parameter collects into the list.
	 */
	@GET
	@Path("jobs/{jobId}/tests")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(operationId = "getEmbeddingClusteringTestSuggestionSelectedTests", summary = "Returns the ranked test suggestions of the embedding-clustering job, truncated by the supplied budget.", tags = "Test Intelligence", responses = {
			@ApiResponse(responseCode = "404", description = "The requested job has not been found."),
			@ApiResponse(responseCode = "400", description = "Duration budget is set but at least one selected test lacks execution-time data in the requested partitions."), })
	List<SelectedTest> getSelectedTests(@PathParam("jobId") String jobId,
			@BeanParam PaginationOptions paginationHeader,
			@QueryParam("max-num-tests") @Parameter(description = "Maximum number of tests to return. 0 or unset = no limit.") int maxNumTests,
			@QueryParam("max-suite-duration-millis") @Parameter(description = "Maximum total suite duration in ms. 0 or unset = no limit.") long maxSuiteDurationMillis,
			@QueryParam("partition") @Parameter(description = "Partitions whose execution times count for the duration budget. Empty = all partitions.") List<String> partitions)
			throws StorageException;

	/**
	 * Takes the same filters as getSelectedTests but no pagination options, and returns a raw
	 * Response so the implementation controls the CSV body and headers.
	 */
	@GET
	@Path("jobs/{jobId}/tests/csv")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Produces("text/csv")
	@Operation(operationId = "downloadEmbeddingClusteringTestSuggestionSelectionCsv", summary = "CSV download of the ranked test suggestions with fields: Test Implementation Path, Partitions, Max. Duration.", tags = "Test Intelligence", responses = {
			@ApiResponse(responseCode = "404", description = "The requested job has not been found."),
			@ApiResponse(responseCode = "400", description = "Duration budget is set but at least one selected test lacks execution-time data in the requested partitions.") })
	Response downloadTestSelectionCsv(@PathParam("jobId") String jobId,
			@QueryParam("max-num-tests") int maxNumTests,
			@QueryParam("max-suite-duration-millis") long maxSuiteDurationMillis,
			@QueryParam("partition") List<String> partitions) throws StorageException;

}
