/*
 * Declares a REST GET endpoint that returns a minimized test selection, with all request options
 * bound from query and path parameters into one TestMinimizationRequestOptions through @BeanParam.
 * Callers need the RETRIEVE_TEST_SUGGESTIONS project permission. Responses are cacheable with a
 * max age of 1, and their ETag is built from both the analysis-state and the request contributors,
 * so a change in either yields a new tag. Status 412, for a commit that has not been processed
 * yet, is marked as an uncritical status code.
 */
package com.melnevo.service.testimpact;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.testimpact.TestMinimizationRequestOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.framework.logging.UncriticalStatusCode;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;

public interface ITestMinimizationServiceApi {

	/** Description of the GET endpoint. */
	String GET_ENDPOINT_DESCRIPTION = "Returns a list of test clusters that have been determined to be the best tests to run in the amount of time that was specified in the request. The clusters are formed according tothe clustering-regex that can be specified in the request options.";

	/**
	 * Control the returned test selection for a test suite
	 *
	 * @param requestOptions the options
	 * @return A {@link TestMinimizationResult}
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Cache(
			maxAge = 1,
			eTagContributors = { AnalysisStateContributor.class, RequestContributor.class }
	)
	@Operation(
			summary = "Get minimized Test Set",
			description = GET_ENDPOINT_DESCRIPTION,
			tags = { "Test Intelligence" },
			responses = {
					@ApiResponse(responseCode = "412", description = "The given commit has not been processed yet."),
					@ApiResponse(responseCode = "400", description = "One of the given options is invalid.")
			})
	@UncriticalStatusCode(Response.Status.PRECONDITION_FAILED)
	@PublicApi(since = EMelnevoVersion.VERSION_7_8_0)
	TestMinimizationResult getMinimizedTests(@BeanParam TestMinimizationRequestOptions requestOptions)
			throws StorageException, InterruptedException;
}
