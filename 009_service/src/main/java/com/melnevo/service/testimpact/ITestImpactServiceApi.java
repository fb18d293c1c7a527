/*
 * Declares the public impacted-tests API as GET and PUT on the same resource path, with the
 * options bound from a TiaRequestOptions bean. GET works only from tests already known to the
 * server and returns a flat list. PUT takes the caller's available tests with cluster IDs in the
 * body and returns clusters. Both methods mark 412 with UncriticalStatusCode and carry PublicApi.
 */
package com.melnevo.service.testimpact;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.testimpact.TiaRequestOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.framework.logging.UncriticalStatusCode;
import com.melnevo.service.framework.versioning.PublicApi;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;
import com.melnevo.service.testimpact.prioritization.PrioritizableTestCluster;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.TestWithClusterId;

public interface ITestImpactServiceApi {

	/**
	 * Shared opening of both descriptions, so editing it changes the OpenAPI text of both
	 * endpoints.
	 */
	String GENERIC_DESCRIPTION = "Returns an ordered list of test clusters that are impacted by the given changes.";
	/**
	 * Built only from string literals and constants, so it stays a compile-time constant, which
	 * Java requires for an annotation value such as description.
	 */
	String GET_DESCRIPTION = GENERIC_DESCRIPTION +
			" The returned flat list of tests is a subset of all tests known to Melnevo." +
			" When the tests themselves have changed, new tests were added or tests have been deleted," +
			" this service cannot take that into account." +
			" Please use the PUT endpoint instead to provide a list of available tests." +
			" In particular, this endpoint may return tests that no longer exist. Callers must handle this case.";
	String PUT_DESCRIPTION = GENERIC_DESCRIPTION +
			" The returned list of test clusters is a subset of the tests given in the request body." +
			" Clusters of selected and prioritized tests are formed based on the clustering information given in the" +
			" request body." +
			" The tests from the request body are furthermore used to determine if any tests have changed or new tests" +
			" were added. These are always included in the returned list of impacted tests.";

	/**
	 * Only this GET carries Cache, with maxAge 1 and an ETag from AnalysisStateContributor and
	 * RequestContributor; the PUT variant has no Cache annotation.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Cache(maxAge = 1, eTagContributors = {AnalysisStateContributor.class, RequestContributor.class})
	@Operation(
			summary = "Get impacted tests",
			description = GET_DESCRIPTION,
			tags = {"Test Intelligence"},
			responses = {
					@ApiResponse(
							responseCode = "412",
							description = "The given commit has not been processed yet."),
					@ApiResponse(
							responseCode = "400",
							description = "One of the given options is invalid.")
			}
	)
	@UncriticalStatusCode(Response.Status.PRECONDITION_FAILED)
	@PublicApi(since = EMelnevoVersion.VERSION_9_4_0)
	List<PrioritizableTest> getImpactedTests(
			@BeanParam TiaRequestOptions options
	) throws StorageException, InterruptedException;

	/**
	 * PUT is used here to send a body with a read. As PUT_DESCRIPTION states, the result is drawn
	 * from the given TestWithClusterId entries and grouped by their cluster IDs, so an empty body
	 * leaves no tests to select from.
	 */
	@PUT
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(
			summary = "Get impacted tests",
			description = PUT_DESCRIPTION,
			tags = {"Test Intelligence"},
			responses = {
					@ApiResponse(
							responseCode = "412",
							description = "The given commit has not been processed yet."),
					@ApiResponse(
							responseCode = "400",
							description = "One of the given options is invalid.")
			}
	)
	@UncriticalStatusCode(Response.Status.PRECONDITION_FAILED)
	@PublicApi(since = EMelnevoVersion.VERSION_9_4_0)
	List<PrioritizableTestCluster> getImpactedTestsFromAvailableTests(
			@BeanParam TiaRequestOptions options,
			@RequestBody List<TestWithClusterId> availableTests
	) throws StorageException, InterruptedException;

}
