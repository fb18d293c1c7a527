/*
 * Serves the impacted-tests path for a deprecated API range and hands each request to
 * ImpactedTestsService, obtained per call from the JAX-RS resource context. Both endpoints first
 * adjust the partition info of the bound options and then pass the same options object on, so that
 * adjustment is all they add. GET returns single prioritizable tests; PUT takes the caller's
 * available tests and returns clusters.
 */
package com.melnevo.service.testimpact.legacy;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.testimpact.TiaRequestOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.framework.logging.UncriticalStatusCode;
import com.melnevo.service.framework.versioning.PublicApi;
import com.melnevo.service.testimpact.ImpactedTestsService;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;
import com.melnevo.service.testimpact.prioritization.PrioritizableTestCluster;

import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.TestWithClusterId;

/**
 * Legacy impacted tests endpoints that delegate to {@link ImpactedTestsService}.
 */
@Path("api/projects/{project}/impacted-tests")
public class ImpactedTestsServicePre94 {

	/**
	 * Injected by JAX-RS; getResource has the container create and inject ImpactedTestsService
	 * rather than this class constructing it directly.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * For convenience this endpoint will use all partitions when none are specified.
	 */
	@PublicApi(since = EMelnevoVersion.VERSION_8_0_0, deprecatedSince = EMelnevoVersion.VERSION_9_4_0)
	@UncriticalStatusCode(Response.Status.PRECONDITION_FAILED)
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@GET
	public List<PrioritizableTest> getImpactedTests(
			@BeanParam TiaRequestOptions tiaRequestOptions
	) throws StorageException, InterruptedException {
		// Must run before delegation, because it changes the partition info held by the same
		// options object that is passed on.
		tiaRequestOptions.getPartitionInfo().setAllPartitionsWhenPartitionsEmpty();

		// A fresh service resource is looked up per request; its StorageException and
		// InterruptedException propagate unchanged.
		return resourceContext.getResource(ImpactedTestsService.class).getImpactedTests(tiaRequestOptions);
	}

	/**
	 * For convenience this endpoint will use all partitions when none are specified.
	 */
	@PublicApi(since = EMelnevoVersion.VERSION_8_0_0, deprecatedSince = EMelnevoVersion.VERSION_9_4_0)
	@UncriticalStatusCode(Response.Status.PRECONDITION_FAILED)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PUT
	public List<PrioritizableTestCluster> getImpactedTestsFromAvailableTests(
			@BeanParam TiaRequestOptions tiaRequestOptions,
			@RequestBody List<TestWithClusterId> availableTests
	) throws StorageException, InterruptedException {
		// Same partition adjustment as the GET endpoint, applied before the available tests are
		// handed over.
		tiaRequestOptions.getPartitionInfo().setAllPartitionsWhenPartitionsEmpty();

		// The request body goes through without any partition lookup, unlike
		// LegacyImpactedTestsService, which fills partitions from the test link index first.
		return resourceContext.getResource(ImpactedTestsService.class)
				.getImpactedTestsFromAvailableTests(tiaRequestOptions, availableTests);
	}
}
