/*
 * Returns the tests expected to execute the methods changed for an issue, and optionally for its
 * child issues, ordered by a prioritization strategy. The issue's first and last commit set the
 * commit range and the default branch. Method locations linked to the issues are read from the
 * issue index at the branch head and turned into method ids. The coverage index then gives the
 * tests covering those ids, and each test is wrapped with the changed methods it covers. The
 * prioritization strategy ranks these tests over the issue's commit range. An empty list comes
 * back early when no commit range or no changed method is found.
 */
package com.melnevo.service.issues;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.repository.FirstLastCommit;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.ETestPrioritizationStrategy;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.MethodIdIndex;
import com.melnevo.index.testimpact.PartitionedTestSet;
import com.melnevo.index.testimpact.TiaPartitionsQueryParams;
import com.melnevo.index.testimpact.TiaRequestOptions;
import com.melnevo.index.testimpact.TiaTestFilterQueryParams;
import com.melnevo.index.utils.IssueUtils;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.testimpact.ImpactedTestUtils;
import com.melnevo.service.testimpact.MinimizationProgressCallback;
import com.melnevo.service.testimpact.TestPrioritizationData;
import com.melnevo.service.testimpact.TestReductionApiBase;
import com.melnevo.service.testimpact.TiaDataRetriever;
import com.melnevo.service.testimpact.TiaDataRetrieverOptions;
import com.melnevo.service.testimpact.prioritization.ETestSelectionReason;
import com.melnevo.service.testimpact.prioritization.ITestPrioritizationStrategy;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;
import com.melnevo.wia.MelnevoIssueId;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

@Path("api/projects/{project}/issues/{issueId}/impacted-tests")
public class IssueImpactedTestsService extends TestReductionApiBase {

	/** Returns all impacted tests for an issue identified by its ID. */
	@GET
	@Operation(summary = "Get impacted tests by issue", description = "Retrieves the impacted tests for a given issue. " +
			"This are all tests that are expected to execute the methods that have been changed in the context of the given ticket.", responses = {
			@ApiResponse(responseCode = "404", description = "The issue identified by given ID could not be found.")
	}, tags = {"Issues", "Test Intelligence"})
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	public List<PrioritizableTest> getIssueImpactedTests(
			@Parameter(description = "ID of the issue to retrieve impacted tests for. The format is the connector ID of the originating " +
					"issue tracker/requirements management tool (as specified in the connector settings in the project configuration), followed" +
					" by the separator '|', followed by the ID of the issue, as it is provided by the external issue tracker/requirements " +
					"management tool. For example, an issue with the ID \"TS-123\" is imported using an issue tracker connector with the " +
					"connector ID \"issues1\". The expected ID is then \"issues1|TS-123\".", schema = @Schema(type = "string"))
			@PathParam("issueId") MelnevoIssueId issueId,
			@Parameter(description = "Whether the impacted tests of the child issues should be included") @QueryParam("include-child-issues") boolean includeChildIssues,
			@Parameter(description = "The branch from which the coverage is retrieved") @QueryParam("branch") String branch,
			@BeanParam TiaPartitionsQueryParams partitionsQueryParams) throws StorageException, InterruptedException {
		// The commit range is looked up for the requested issue only; if none can be determined,
		// nothing could have changed, so the empty list is returned before any index is opened.
		Optional<FirstLastCommit> firstAndLastCommit = IssueUtils.determineFirstAndLastCommitForIssue(issueId,
				serviceInfo.getProjectStorageSystem());
		if (firstAndLastCommit.isEmpty()) {
			return Collections.emptyList();
		}

		// When no branch is passed, the branch of the issue's last commit is used, so the coverage
		// lookup follows the branch where the issue's work ended.
		if (StringUtils.isEmpty(branch)) {
			branch = firstAndLastCommit.get().lastCommit.getBranchName();
		}
		// The requested issue always comes first; child issues are only appended when the flag is
		// set, and nothing here removes duplicates.
		List<MelnevoIssueId> issueIds = new ArrayList<>();
		issueIds.add(issueId);
		if (includeChildIssues) {
			issueIds.addAll(IssueUtils.determineChildIssues(issueId, getProjectStorageSystem(), getGlobalStorageSystem()));
		}
		// Even with child issues included, the commit range passed on is still the requested
		// issue's own, and the dummy callback means no progress is reported to the caller.
		return computePrioritizableTests(partitionsQueryParams, branch, issueIds, firstAndLastCommit.get(), MinimizationProgressCallback.dummy());
	}

	private List<PrioritizableTest> computePrioritizableTests(TiaPartitionsQueryParams partitionInfo, String branch,
			List<MelnevoIssueId> issueIds, FirstLastCommit firstAndLastCommit, MinimizationProgressCallback progressCallback) throws StorageException, InterruptedException {
		// Every index below is read at the head of the branch, not at the issue's last commit, so
		// later changes on the branch affect which methods and tests are found.
		HistoryAccessOption historyAccessOptionOfLastCommit = HistoryAccessOption.readHead(branch);
		Set<MethodLocation> methodLocations = this.computeMethodLocations(issueIds, historyAccessOptionOfLastCommit);
		// With no changed methods there is nothing to cover, so the coverage index and the
		// prioritization are skipped.
		if (methodLocations.isEmpty()) {
			return Collections.emptyList();
		}

		MethodIdIndex methodIdIndex = openProjectIndex(MethodIdIndex.class, historyAccessOptionOfLastCommit);
		// Null results from the id lookup are dropped, so a location without a method id adds
		// nothing to the result.
		Set<MethodId> methodIds = ImpactedTestUtils.computeMethodIds(methodIdIndex, methodLocations).stream()
				.filter(Objects::nonNull).collect(Collectors.toSet());

		// The coverage lookup gives tests per method; this turns it around into changed methods
		// per test.
		SetMap<PartitionAndPath, MethodId> testsToMethodsMapping = this.computeTestToMethodsMapping(partitionInfo,
				methodIds, historyAccessOptionOfLastCommit);
		Set<PrioritizableTest> prioritizableTests = IssueImpactedTestsService.buildPrioritizableTests(testsToMethodsMapping);

		return orderTests(methodIds, prioritizableTests, firstAndLastCommit, partitionInfo, progressCallback);
	}

	/**
	 * Builds one entry per test carrying the selection reason COVERS_CHANGES, its partition and
	 * the set of changed methods it covers; for example, a test covering m1 and m2 gives a single
	 * entry holding both.
	 */
	private static Set<PrioritizableTest> buildPrioritizableTests(SetMap<PartitionAndPath, MethodId> testsToMethodsMapping) {
		Set<PrioritizableTest> prioritizableTests = new HashSet<>();
		for (Map.Entry<PartitionAndPath, Set<MethodId>> test : testsToMethodsMapping.entrySet()) {
			PrioritizableTest prioritizableTest = new PrioritizableTest(test.getKey().toUniformPath(),
					ETestSelectionReason.COVERS_CHANGES, test.getKey().getPartition(), test.getValue());
			prioritizableTests.add(prioritizableTest);
		}
		return prioritizableTests;
	}

	private Set<MethodLocation> computeMethodLocations(List<MelnevoIssueId> issueIds, HistoryAccessOption historyAccessOption) throws StorageException {
		MethodIssueIndex methodIndex = openProjectIndex(MethodIssueIndex.class, historyAccessOption);
		// Only the map keys are used and their Long values are ignored; a location listed for
		// several issues appears once because it is collected in a set.
		List<Map<MethodLocation, Long>> mappings = methodIndex.getMappingsForIssueIds(issueIds);
		Set<MethodLocation> methodLocations = new HashSet<>();
		for (Map<MethodLocation, Long> mapping : mappings) {
			methodLocations.addAll(mapping.keySet());
		}
		return methodLocations;
	}

	private SetMap<PartitionAndPath, MethodId> computeTestToMethodsMapping(TiaPartitionsQueryParams partitionInfo,
			Set<MethodId> methodIds, HistoryAccessOption historyAccessOptionOfLastCommit) throws StorageException {
		CoverageUnitToMethodsMapIndex testsToMethodsMapIndex = openProjectIndex(CoverageUnitToMethodsMapIndex.class,
				historyAccessOptionOfLastCommit);
		Map<MethodId, PartitionedTestSet> testsList = ImpactedTestUtils.computeMethodToTestsMapping(
				testsToMethodsMapIndex, partitionInfo, methodIds);

		// Inverts method to tests into test to methods: m1 to {A, B} and m2 to {B} gives A to {m1}
		// and B to {m1, m2}.
		SetMap<PartitionAndPath, MethodId> testsToMethodsMapping = new SetMap<>();
		testsList.forEach((methodId, tests) -> {
			for (PartitionAndPath test : tests) {
				testsToMethodsMapping.add(test, methodId);
			}
		});
		return testsToMethodsMapping;
	}

	private List<PrioritizableTest> orderTests(Set<MethodId> methodIds, Set<PrioritizableTest> prioritizableTests, FirstLastCommit firstAndLastCommit,
			TiaPartitionsQueryParams partitionInfo, MinimizationProgressCallback progressCallback) throws StorageException, InterruptedException {
		// The request spans the issue's first to last commit, uses the
		// CHEAP_ADDITIONAL_COVERAGE_PER_TIME strategy with all three filter flags false, and is
		// rooted at the code root.
		TiaRequestOptions tiaRequestOptions = new TiaRequestOptions(firstAndLastCommit.firstCommit.toUnresolvedCommitDescriptor(),
				firstAndLastCommit.lastCommit.toUnresolvedCommitDescriptor(), partitionInfo,
				ETestPrioritizationStrategy.CHEAP_ADDITIONAL_COVERAGE_PER_TIME, false,
				new TiaTestFilterQueryParams(false, false, false),
				null, UniformPath.codeRoot());
		TiaDataRetrieverOptions dataRetrieverOptions = TiaDataRetrieverOptions.create(tiaRequestOptions, serviceInfo.getInternalId(), getUser(), serviceInfo.getIndexLayer());
		TiaDataRetriever dataRetriever = new TiaDataRetriever(dataRetrieverOptions,
				serviceInfo.getGlobalStorageSystem(), getProjectStorageSystem(), getUser());

		// The strategy is initialised with the same tests and method ids that are passed again to
		// orderTests below.
		TestPrioritizationData testPrioritizationData = new TestPrioritizationData(prioritizableTests, methodIds, null);
		ITestPrioritizationStrategy prioritizationStrategy = initTestPrioritizationStrategy(dataRetriever, tiaRequestOptions, testPrioritizationData,
				progressCallback);
		return prioritizationStrategy.orderTests(prioritizableTests, methodIds, null);
	}

}
