/*
 * Suggests which tests to run for the methods changed in a churn-based test gap request. The
 * request's index-access commit fixes the point in history, and every index opened afterwards is
 * read at that same commit. The flow maps changed method locations to method ids, then collects
 * the tests whose coverage touches those ids. It can drop tests that already passed after all
 * their covered methods last changed, and it ranks the rest by additional coverage per time.
 * Savings compare the ranked tests with the count and duration of all tests in the selected
 * partitions.
 */
package com.melnevo.service.testimpact;

import com.google.common.collect.Iterables;
import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.index.merge_request.BranchPointNotFoundException;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.assessment.AssessedTgaData.AssessedMethodData;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.ITgaRequest;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.ETestPrioritizationStrategy;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.MethodIdIndex;
import com.melnevo.index.testimpact.MethodIdMap;
import com.melnevo.index.testimpact.PartitionedTestSet;
import com.melnevo.index.testimpact.TiaPartitionsQueryParams;
import com.melnevo.index.tests.TestExecutionIndex;
import com.melnevo.index.tests.TestExecutionWithPartition;
import com.melnevo.service.testimpact.TestSuggestions.ImpactedTest;
import com.melnevo.service.testimpact.TestSuggestions.TestSuggestionSavings;
import com.melnevo.service.testimpact.prioritization.ETestSelectionReason;
import com.melnevo.service.testimpact.prioritization.ITestPrioritizationStrategy;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public abstract class TgaBasedTestSuggestionsServiceBase extends TestReductionApiBase {

	/**
	 * The request uses no coverage partitions and churn assessment. When the commit has no
	 * testwise coverage, the result is marked unavailable, with an empty test list and null
	 * savings, and no change data is fetched.
	 */
	protected TestSuggestions getTestSuggestions(TiaPartitionsQueryParams partitionsQueryParams,
			IssueTgaParameters issueTgaParameters, TimeIntervalBasedServiceQueryOptions timeIntervalBasedParameters,
			TgaRequestQueryOptions tgaRequestParameters, boolean includeExecuted)
			throws RepositoryException, StorageException, BranchPointNotFoundException, InterruptedException {

		ITgaRequest request = ITgaRequest.createRequest(CoverageSourceQueryParameters.NO_PARTITIONS,
				timeIntervalBasedParameters,
				tgaRequestParameters, issueTgaParameters, ETgaAssessmentType.CHURN,
				serviceInfo.getIndexLayer(), serviceInfo.getPrimaryPublicId(), serviceInfo.getUser());

		CommitDescriptor commit = request.getIndexAccessCommit();

		if (!hasAnyTestwiseCoverage(commit)) {
			return new TestSuggestions(false, commit, List.of(), null);
		}

		List<AssessedMethodData> changedMethods = request.fetchAndAssessData().getChangedMethods(false);
		return getTestSuggestionsForChanges(changedMethods, partitionsQueryParams, commit, includeExecuted);
	}

	/**
	 * Iterables.getOnlyElement throws unless a ranked test carries exactly one selection reason. A
	 * missing duration becomes null in the result, and savings may be null when no test metrics
	 * exist.
	 */
	private @NonNull TestSuggestions getTestSuggestionsForChanges(List<AssessedMethodData> changedMethods,
			TiaPartitionsQueryParams partitionsQueryParams, CommitDescriptor commit, boolean includeExecuted)
			throws StorageException, InterruptedException {

		List<MethodLocation> methodLocations = CollectionUtils.map(changedMethods, AssessedMethodData::getLocation);
		List<PrioritizableTest> orderedTests = getOrderedTests(changedMethods, partitionsQueryParams, commit,
				includeExecuted,
				methodLocations);
		TestSuggestionSavings savings = computeTestStats(orderedTests, partitionsQueryParams, commit);

		return new TestSuggestions(true, commit, CollectionUtils.map(orderedTests,
				test ->
						new ImpactedTest(test.getRank(),
								test.getPartition(),
								test.getUniformPath(),
								test.getDurationInMs().orElse(null),
								Iterables.getOnlyElement(test.getSelectionReasons()),
								test.getNumberOfAdditionallyCoveredMethods()
						)
		), savings);
	}

	/**
	 * Method locations with no known method id are left out of the id set. Those changes can
	 * neither select tests nor appear in the ordering.
	 */
	private List<PrioritizableTest> getOrderedTests(List<AssessedMethodData> changedMethods,
			TiaPartitionsQueryParams partitionsQueryParams, CommitDescriptor commit, boolean includeExecuted,
			List<MethodLocation> methodLocations) throws StorageException, InterruptedException {

		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(commit);
		MethodIdIndex methodIdIndex = openProjectIndex(MethodIdIndex.class, historyAccessOption);

		MethodIdMap allMappings = methodIdIndex
				.getAllMappingsFor(CollectionUtils.map(methodLocations, MethodLocation::getUniformPath));

		Set<MethodId> methodIds = CollectionUtils.map(methodLocations, allMappings::getMethodId).stream()
				.filter(Objects::nonNull).collect(Collectors.toSet());

		SetMap<PartitionAndPath, MethodId> testsToMethodsMapping = computeTestToMethodsMapping(partitionsQueryParams,
				methodIds,
				historyAccessOption);
		Set<PrioritizableTest> prioritizableTests = buildPrioritizableTests(testsToMethodsMapping);
		Map<MethodId, Long> methodIdToLastChanged = buildMethodLastChangedLookup(changedMethods, allMappings);
		// Executed tests are looked up whether or not includeExecuted is set, and they are only
		// applied when it is false.
		Set<PartitionAndPath> executedTests = getExecutedTests(historyAccessOption, testsToMethodsMapping,
				methodIdToLastChanged);

		if (!includeExecuted) {
			// Matching uses partition plus path string, the same key produced by
			// getPartitionAndPath and returned by getExecutedTests.
			prioritizableTests.removeIf(test -> executedTests.contains(getPartitionAndPath(test)));
		}

		return orderTests(methodIds, prioritizableTests, commit);
	}

	private static PartitionAndPath getPartitionAndPath(PrioritizableTest test) {
		return new PartitionAndPath(test.getPartition(), test.getUniformPathString());
	}

	/**
	 * The ordering strategy is fixed to cheap additional coverage per time, and no progress is
	 * reported. The data retriever reads test data at the same commit as the other indexes.
	 */
	private List<PrioritizableTest> orderTests(Set<MethodId> methodIds,
			Set<PrioritizableTest> prioritizableTests, CommitDescriptor commit)
			throws StorageException, InterruptedException {

		TestDataRetriever dataRetriever = new TestDataRetriever(getProjectStorageSystem(),
				commit);

		TestPrioritizationData testPrioritizationData = new TestPrioritizationData(prioritizableTests, methodIds, null);
		ITestPrioritizationStrategy prioritizationStrategy = initTestPrioritizationStrategy(dataRetriever,
				testPrioritizationData, JobProgressCallback.dummy(),
				ETestPrioritizationStrategy.CHEAP_ADDITIONAL_COVERAGE_PER_TIME);
		return prioritizationStrategy.orderTests(prioritizableTests, methodIds, null);
	}

	/**
	 * Locations without a mapping are stored under whatever getMethodId returns for them, which
	 * may be a null key in this HashMap. If two changed methods map to one id, the later one in
	 * the list overwrites the earlier timestamp.
	 */
	private static Map<MethodId, Long> buildMethodLastChangedLookup(List<AssessedMethodData> changedMethods,
			MethodIdMap allMappings) {
		HashMap<MethodId, Long> methodIdToLastChanged = new HashMap<>();
		for (AssessedMethodData method : changedMethods) {
			MethodLocation methodLocation = method.getLocation();
			methodIdToLastChanged.put(allMappings.getMethodId(methodLocation),
					method.getLastChangeTimestamp());
		}
		return methodIdToLastChanged;
	}

	/**
	 * A test counts as executed only if its latest execution passed and none of its covered
	 * changed methods changed after that execution's commit timestamp.
	 */
	private Set<PartitionAndPath> getExecutedTests(HistoryAccessOption historyAccessOption,
			SetMap<PartitionAndPath, MethodId> testsToMethodsMapping,
			Map<MethodId, Long> methodIdToLastChanged) throws StorageException {
		TestExecutionIndex testExecutionIndex = openProjectIndex(TestExecutionIndex.class, historyAccessOption);
		List<@Nullable TestExecutionWithPartition> testExecutions = testExecutionIndex
				.getTestExecutionsForPartitionAndPaths(new ArrayList<>(testsToMethodsMapping.getKeys()));

		Set<PartitionAndPath> executedTests = new HashSet<>();
		for (TestExecutionWithPartition execution : testExecutions) {
			// Null entries in the result list and any execution that did not pass are skipped, so
			// those tests are never treated as executed.
			if (execution == null || execution.getTestExecution().getResult() != ETestExecutionResult.PASSED) {
				continue;
			}
			long executionTimestamp = execution.getCommit().getTimestamp();
			PartitionAndPath testPartitionAndPath = execution.getPartitionAndPath();
			// Each execution was looked up by a key of this mapping, so the covered-method set is
			// expected to exist, and the assertion reports it when it does not.
			Set<MethodId> methodsCoveredByTest = testsToMethodsMapping.getCollection(testPartitionAndPath);

			CCSMAssert.isNotNull(methodsCoveredByTest,
					"Test " + testPartitionAndPath + " has no methods covered by " + execution.getCommit() + "!");

			boolean hasChangedAfterExecution = false;
			for (MethodId methodId : methodsCoveredByTest) {
				// A method missing from the lookup defaults to timestamp 0 and never counts as
				// changed later. For example, a test that passed at timestamp 1000 and covers
				// methods changed at 900 and 1100 is kept, because 1100 > 1000. If both changes
				// were at or before 1000, the test would be counted as executed.
				if (methodIdToLastChanged.getOrDefault(methodId, 0L) > executionTimestamp) {
					hasChangedAfterExecution = true;
					break;
				}
			}
			if (!hasChangedAfterExecution) {
				executedTests.add(testPartitionAndPath);
			}
		}
		return executedTests;
	}

	/**
	 * This check is true exactly when the coverage-unit-to-methods index lists at least one
	 * partition at the commit.
	 */
	private boolean hasAnyTestwiseCoverage(CommitDescriptor commit) throws StorageException {
		CoverageUnitToMethodsMapIndex methodsMapIndex = openProjectIndex(CoverageUnitToMethodsMapIndex.class,
				HistoryAccessOption.readCommit(commit));

		return !methodsMapIndex.getPartitions().isEmpty();
	}

	/**
	 * Each test key becomes one prioritizable test with reason COVERS_CHANGES. It carries only the
	 * subset of changed method ids it covers, not its full coverage.
	 */
	private static Set<PrioritizableTest> buildPrioritizableTests(
			SetMap<PartitionAndPath, MethodId> testsToMethodsMapping) {
		Set<PrioritizableTest> prioritizableTests = new HashSet<>();
		for (Map.Entry<PartitionAndPath, Set<MethodId>> test : testsToMethodsMapping.entrySet()) {
			PrioritizableTest prioritizableTest = new PrioritizableTest(test.getKey().toUniformPath(),
					ETestSelectionReason.COVERS_CHANGES, test.getKey().getPartition(),
					test.getValue());
			prioritizableTests.add(prioritizableTest);
		}
		return prioritizableTests;
	}

	/**
	 * This inverts the method-to-tests result into a test-to-methods map. For example, a test
	 * found under two changed methods ends up with both ids in its set.
	 */
	private SetMap<PartitionAndPath, MethodId> computeTestToMethodsMapping(
			TiaPartitionsQueryParams partitionInfo, Set<MethodId> methodIds,
			HistoryAccessOption historyAccessOptionOfLastCommit) throws StorageException {

		CoverageUnitToMethodsMapIndex testsToMethodsMapIndex = openProjectIndex(CoverageUnitToMethodsMapIndex.class,
				historyAccessOptionOfLastCommit);
		// Partition filtering happens inside ImpactedTestUtils, based on the given partition
		// parameters.
		Map<MethodId, PartitionedTestSet> testsList = ImpactedTestUtils.computeMethodToTestsMapping(
				testsToMethodsMapIndex, partitionInfo, methodIds);

		SetMap<PartitionAndPath, MethodId> testsToMethodsMapping = new SetMap<>();
		testsList.forEach((methodId, tests) -> {
			for (PartitionAndPath test : tests) {
				testsToMethodsMapping.add(test, methodId);
			}
		});
		return testsToMethodsMapping;
	}

	private TestSuggestionSavings computeTestStats(List<PrioritizableTest> impactedTests,
			TiaPartitionsQueryParams partitionsQueryParams, CommitDescriptor commit) throws StorageException {

		// Count and duration of impacted tests
		long impactedTestsTotalRuntimeInMs = 0;
		// Tests without a known duration add 0 ms, so this total can understate the real runtime.
		for (PrioritizableTest test : impactedTests) {
			impactedTestsTotalRuntimeInMs += test.getDurationInMs().orElse(0L);
		}

		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(commit);

		CoverageUnitToMethodsMapIndex methodsMapIndex = openProjectIndex(CoverageUnitToMethodsMapIndex.class,
				historyAccessOption);
		// The set of all partitions comes from coverage data and is narrowed to the requested ones
		// unless all partitions are requested.
		Set<String> partitions = new HashSet<>(methodsMapIndex.getPartitions());
		if (!partitionsQueryParams.isAllPartitions()) {
			partitions = CollectionUtils.intersectionSet(partitions, partitionsQueryParams.getPartitions());
		}

		UniformPath uniformPath = UniformPath.testExecutionRoot();
		// Test execution metrics are aggregated from the root of the test execution tree over the
		// chosen partitions.
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory
				.getStrategy(uniformPath.getType(), partitions, getProjectStorageSystem(),
						getGlobalStorageSystem(), getUser(), false);

		// Count and duration of all existing tests
		MetricDirectoryEntry metricDirectoryEntry = metricRetrievalStrategy.getMetricDirectoryEntry(uniformPath,
				historyAccessOption);

		// With no metric entry at the commit, savings cannot be computed and the caller receives
		// null.
		if (metricDirectoryEntry == null) {
			return null;
		}

		MetricDirectorySchema schema = metricRetrievalStrategy.getMetricDirectorySchema();

		// The Count metric is read as a double and truncated to int. For example, 42.0 becomes 42.
		int allTestsCount = (int) ((double) metricDirectoryEntry.getValue(schema,
				"Count", Double.class));
		// Duration is multiplied by 1000 and rounded to get milliseconds, so it is treated as
		// seconds. For example, 12.3456 becomes 12345.6, which rounds to 12346 ms.
		long allTestsTotalRuntimeInMs = Math
				.round(1000.0 * metricDirectoryEntry.getValue(schema,
						"Duration", Double.class));

		return new TestSuggestionSavings(impactedTests.size(), allTestsCount, impactedTestsTotalRuntimeInMs,
				allTestsTotalRuntimeInMs);
	}

}
