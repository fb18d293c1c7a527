package com.melnevo.service.testimpact.legacy;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.testimpact.TestLinks;
import com.melnevo.index.testimpact.TestLinksIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.framework.logging.UncriticalStatusCode;
import com.melnevo.service.framework.versioning.PublicApi;
import com.melnevo.service.testimpact.ImpactedTestsService;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;
import com.melnevo.service.testimpact.prioritization.PrioritizableTestCluster;
import com.melnevo.service.testimpact.prioritization.legacy.PrioritizableTestPre80;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.sourcecode.coverage.TestWithClusterId;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Legacy impacted tests endpoints that convert the requests and results of {@link ImpactedTestsService} to the old
 * formats.
 */
@Path("api/projects/{project}/impacted-tests")
public class LegacyImpactedTestsService extends ApiBase {

	@Context
	private ResourceContext resourceContext;

	/**
	 * For convenience this endpoint will use all partitions when none are specified.
	 */
	@PublicApi(since = EMelnevoVersion.VERSION_5_7_0, deprecatedSince = EMelnevoVersion.VERSION_8_0_0)
	@UncriticalStatusCode(Response.Status.PRECONDITION_FAILED)
	@Operation(summary = "Get impacted tests", description = "Returns an ordered list of test clusters that are " +
			"impacted by the given changes. The returned flat list of tests is a subset of all tests known to " +
			"Melnevo. When the tests themselves have changed, new tests were added or tests have been deleted, " +
			"this service cannot take that into account. Please use the PUT endpoint instead to provide a " +
			"list of available tests. In particular, this endpoint may return tests that no longer exist. Callers " +
			"must handle this case.", tags = {
			"Test Intelligence"}, responses = {
			@ApiResponse(responseCode = "412", description = "The given commit has not been processed yet."),
			@ApiResponse(responseCode = "400", description = "One of the given options is invalid.")
	})
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@GET
	public List<PrioritizableTestPre80> getImpactedTests(
			@BeanParam LegacyTiaRequestOptionsPre80 tiaRequestOptions
	) throws StorageException, InterruptedException {
		// Request options are translated to the current format and the flat result is mapped back
		// to the older test shape.
		List<PrioritizableTest> impactedTests =
				resourceContext.getResource(ImpactedTestsService.class).getImpactedTests(
						tiaRequestOptions.toTiaRequestOptions());
		return PrioritizableTestPre80.from(impactedTests);
	}

	/**
	 * For tests that are already existing at the given end-commit, Melnevo will re-use the existing partition
	 * information.
	 */
	@PublicApi(since = EMelnevoVersion.VERSION_5_7_0, deprecatedSince = EMelnevoVersion.VERSION_8_0_0)
	@UncriticalStatusCode(Response.Status.PRECONDITION_FAILED)
	@Operation(summary = "Get impacted tests", description = "Returns an ordered list of test clusters that are " +
			"impacted by the given changes. The returned list of test clusters is a subset of the tests given in the " +
			"request body. Clusters of selected and prioritized tests are formed based on the clustering information " +
			"given in the request body. The tests from the request body are furthermore used to determine if any tests " +
			"have changed or new tests were added. These are always included in the returned list of impacted tests.", tags = {
			"Test Intelligence"}, responses = {
			@ApiResponse(responseCode = "412", description = "The given commit has not been processed yet."),
			@ApiResponse(responseCode = "400", description = "One of the given options is invalid.")
	})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PUT
	public List<PrioritizableTestClusterPre80> getImpactedTests(
			@BeanParam LegacyTiaRequestOptionsPre80 tiaRequestOptions,
			@RequestBody List<ClusteredTestDetailsPre80> availableTests
	) throws StorageException, InterruptedException {
		// The history option is derived from the end commit, so partitions are looked up as of
		// that commit and not as of the latest state.
		HistoryAccessOption historyAccessOption = determineHistoryOption(tiaRequestOptions.getEndCommit());
		TestLinksIndex testLinksIndex = openProjectIndex(TestLinksIndex.class, historyAccessOption);
		// Every available test needs a partition before delegation, because the newer service
		// expects TestWithClusterId with a partition.
		List<TestWithClusterId> testWithPartition =
				ensurePartitionIsSet(testLinksIndex, availableTests, tiaRequestOptions.getPartitions());
		List<PrioritizableTestCluster> impactedTests =
				resourceContext.getResource(ImpactedTestsService.class).getImpactedTestsFromAvailableTests(
						tiaRequestOptions.toTiaRequestOptions(),
						testWithPartition);
		// Converts the newer cluster result back into the format older clients expect.
		return PrioritizableTestClusterPre80.from(impactedTests);
	}

	/**
	 * Converts each test to a {@link TestWithClusterId} with a partition. Melnevo attempts to find the test details
	 * of each test in the test link index and use the existing partition. In case that does not work, either because
	 * the test does not exist or having a partition in the given list of requested partitions, we use a default
	 * partition name (new/unknown)
	 *
	 * @param testLinksIndex        The index of test links to the current commit.
	 * @param testsAvailableForSortingOrSelection All tests that should be sorted or selected. This may be a single
	 *                              test or the parsed testwise coverage.
	 * @param requestedPartitions   The partitions that should be considered.
	 */
	private static List<TestWithClusterId> ensurePartitionIsSet(TestLinksIndex testLinksIndex,
																Collection<ClusteredTestDetailsPre80> testsAvailableForSortingOrSelection,
																Set<String> requestedPartitions)
			throws StorageException {
		List<TestWithClusterId> result = new ArrayList<>();
		// The lookup uses the escaped uniform paths, and the returned list is expected to match
		// the input order one to one, with null for unknown tests.
		List<TestLinks> testLinks =
				testLinksIndex
						.getTestLinks(CollectionUtils.map(testsAvailableForSortingOrSelection,
								ClusteredTestDetailsPre80::getUniformPath));
		// Pairs each test with the link at the same position; the output keeps the input order and
		// size.
		CollectionUtils.forEach(testsAvailableForSortingOrSelection, testLinks,
				(clusteredTestDetails, testLink) -> result.add(convertToTestWithPartition(requestedPartitions,
						clusteredTestDetails, testLink)));
		return result;
	}

	private static TestWithClusterId convertToTestWithPartition(Set<String> requestedPartitions,
																ClusteredTestDetailsPre80 clusteredTestDetails,
																TestLinks testLink) {
		// A test with no link at the end commit is treated as newly added and put into the
		// partition "new".
		if (testLink == null) {
			return clusteredTestDetails.withPartition("new");
		}

		// retainAll changes this set in place, so the set held by the link is narrowed too if the
		// getter hands out its own instance.
		Set<String> partitions = testLink.getPartitions();
		// An empty request means no partition filter, so any partition the test already has may be
		// kept.
		if (!requestedPartitions.isEmpty()) {
			partitions.retainAll(requestedPartitions);
		}
		// The test is known but none of its partitions were requested, so it goes to "unknown".
		if (partitions.isEmpty()) {
			return clusteredTestDetails.withPartition("unknown");
		}
		// If several partitions remain, any one is picked; which one is not defined, so repeated
		// calls may differ.
		return clusteredTestDetails.withPartition(CollectionUtils.getAny(partitions));
	}

}
