/*
 * Serves the minimized-tests path for a deprecated API range and forwards each GET to
 * TestMinimizationService. The legacy query parameters are bound into the options bean, converted
 * to the current minimization options, and the service's result is returned as is, with no
 * conversion to an older format. Access needs view permission on the project.
 */
package com.melnevo.service.testimpact.legacy;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.framework.logging.UncriticalStatusCode;
import com.melnevo.service.framework.versioning.PublicApi;
import com.melnevo.service.testimpact.TestMinimizationResult;
import com.melnevo.service.testimpact.TestMinimizationService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Legacy test minimization endpoint that delegates to {@link TestMinimizationService}.
 */
@Path("api/projects/{project}/minimized-tests")
public class LegacyTestMinimizationService extends ApiBase {

	/**
	 * Injected by JAX-RS; getResource lets the container create and inject TestMinimizationService
	 * for each call.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * The cache ETag takes contributions from the analysis state and from the request, so the same
	 * query against changed analysis data, or a different query, should not reuse a cached answer;
	 * a 412 from the delegate is marked as an uncritical status.
	 */
	@PublicApi(since = EMelnevoVersion.VERSION_6_3_0, deprecatedSince = EMelnevoVersion.VERSION_7_8_0)
	@UncriticalStatusCode(Response.Status.PRECONDITION_FAILED)
	@Operation(summary = "Get minimized Test Set", description = "Returns a list of test clusters that have been determined to be"
			+ " the best tests to run in the amount of time that was specified in the request. The clusters are formed according to"
			+ "the clustering-regex that can be specified in the request options.", tags = {
			"Test Intelligence" }, responses = { @ApiResponse(responseCode = "412", description = "The given commit has not been processed yet."),
			@ApiResponse(responseCode = "400", description = "One of the given options is invalid.") })
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@GET
	public TestMinimizationResult getMinimizedTests(@BeanParam LegacyTestMinimizationRequestOptionsPre80 testMinimizationRequestOptions)
			throws StorageException, InterruptedException {
		// Only end commit, partitions, ensure-processed and the three minimization parameters
		// reach the service; StorageException and InterruptedException pass through unchanged.
		return resourceContext.getResource(TestMinimizationService.class)
				.getMinimizedTests(testMinimizationRequestOptions.toTestMinimizationRequestOptions());
	}

}
