package com.melnevo.service.testimpact;

import com.google.common.collect.ImmutableSet;
import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.runtime.api.progress.AnalysisState;
import com.melnevo.core.runtime.impl.progress.BranchAnalysisStateIndex;
import com.melnevo.core.user.User;
import com.melnevo.index.query.QueryableEntityUtils;
import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.index.resource.ContainerIndex;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.ExecutionUnitIndex;
import com.melnevo.index.testimpact.ImpactReason;
import com.melnevo.index.testimpact.ImpactedTestsIndex;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.TestImplementation;
import com.melnevo.index.testimpact.TestImplementationIndex;
import com.melnevo.index.testimpact.TestLinks;
import com.melnevo.index.testimpact.TestLinksIndex;
import com.melnevo.index.testimpact.TiaTestFilterQueryParams;
import com.melnevo.index.tests.TestExecutionIndex;
import com.melnevo.index.tests.TestExecutionWithPartition;
import com.melnevo.index.tests.TestHistoryIndex;
import com.melnevo.index.tests.TestImplementationPathToExecutionPathIndex;
import com.melnevo.service.testimpact.prioritization.ETestSelectionReason;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.keyed.query.QueryEngine;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.sourcecode.coverage.ExecutionUnit;
import org.solmerio.engine.sourcecode.coverage.TestWithClusterId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Retrieves all the data required for test impact analysis and test prioritization.
 */
public class TiaDataRetriever implements ITestDataRetriever {

	/**
	 * Partition assigned to tests taken from the request's list of available tests, since those
	 * tests carry no indexed partition of their own.
	 */
	private static final String NEW_TESTS_PARTITION = "new_tests_partition";

	private final TiaDataRetrieverOptions requestOptions;

	private final TestImplementationIndex testImplementationIndex;

	private final ExecutionUnitIndex executionUnitIndex;

	private final TestExecutionIndex testExecutionIndex;

	private final TestLinksIndex testLinksIndex;

	private final StoredQueryIndex testQueryIndex;

	private final TestImplementationPathToExecutionPathIndex testImplementationPathToExecutionPathIndex;

	private final CoverageUnitToMethodsMapIndex testsToMethodsMapIndex;

	private final ImpactedTestsIndex impactedTestsIndex;

	private final BranchAnalysisStateIndex branchAnalysisStateIndex;

	/**
	 * Keyed by uniform path. It is null when no list of available tests was given, and every
	 * lookup checks for null first, so null means "no restriction".
	 */
	private final Map<String, TestWithClusterId> testsAvailableForExecution;

	private final TestHistoryIndex testHistoryIndex;

	private final MetricsToArchitectureMetricsMappingIndex mappingIndex;

	private final ContainerIndex containerIndex;
	private final CommitResolvingStorageSystem projectStorageSystem;
	private final GlobalStorageSystem globalStorageSystem;
	private final User user;

	public TiaDataRetriever(TiaDataRetrieverOptions requestOptions, GlobalStorageSystem globalStorageSystem,
							CommitResolvingStorageSystem projectStorageSystem, User user) throws StorageException {
		// Passing null makes the retriever determine added and modified tests from the indices
		// instead of from a request list.
		this(requestOptions, null, globalStorageSystem, projectStorageSystem, user);
	}

	/**
	 * Creates a new instance with request-specific state, opening all necessary indices.
	 *
	 * @param availableTests the list of tests available for execution.
	 *                       Pass {@code null} to determine the tests from the indices instead
	 */
	public TiaDataRetriever(TiaDataRetrieverOptions requestOptions, List<TestWithClusterId> availableTests,
							GlobalStorageSystem globalStorageSystem, CommitResolvingStorageSystem projectStorageSystem,
							User user) throws StorageException {
		// All history-aware indices are read as of the end commit, so the data reflects the
		// requested revision and not the latest state.
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(requestOptions.getEndCommit());
		this.requestOptions = requestOptions;
		this.projectStorageSystem = projectStorageSystem;
		this.globalStorageSystem = globalStorageSystem;
		this.user = user;

		this.testImplementationIndex =
				projectStorageSystem.openProjectIndex(TestImplementationIndex.class, historyAccessOption);
		this.executionUnitIndex =
				projectStorageSystem.openProjectIndex(ExecutionUnitIndex.class, historyAccessOption);
		this.testExecutionIndex =
				projectStorageSystem.openProjectIndex(TestExecutionIndex.class, historyAccessOption);
		this.testLinksIndex = projectStorageSystem.openProjectIndex(TestLinksIndex.class, historyAccessOption);
		this.testImplementationPathToExecutionPathIndex =
				projectStorageSystem.openProjectIndex(TestImplementationPathToExecutionPathIndex.class,
						historyAccessOption);
		this.testsToMethodsMapIndex =
				projectStorageSystem.openProjectIndex(CoverageUnitToMethodsMapIndex.class, historyAccessOption);
		this.impactedTestsIndex = projectStorageSystem.openProjectIndex(ImpactedTestsIndex.class, historyAccessOption);
		// The branch analysis state is read in its latest version, not at the requested commit
		this.branchAnalysisStateIndex = projectStorageSystem.openProjectIndex(BranchAnalysisStateIndex.class, null);
		// Runs before the query index is opened, but it only depends on the argument.
		// Collectors.toMap throws IllegalStateException if two available tests share a uniform
		// path.
		this.testsAvailableForExecution = getTestsAvailableForExecution(availableTests);
		this.testHistoryIndex = projectStorageSystem.openProjectIndex(TestHistoryIndex.class, historyAccessOption);
		this.testQueryIndex = StoredQueryIndex.openIndex(projectStorageSystem,
				StoredQueryIndex.EStoredQueryType.TEST);
		this.mappingIndex = projectStorageSystem.openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class,
				historyAccessOption);
		// The container index is opened under the "dir" name and is used only to build the
		// covering-path containment checker.
		this.containerIndex = projectStorageSystem.openProjectIndex(ContainerIndex.class, "dir", historyAccessOption);
	}

	private static Map<String, TestWithClusterId> getTestsAvailableForExecution(
			List<TestWithClusterId> testWithClusterIds) {
		// Null is kept as null rather than becoming an empty map, because an empty map would make
		// every test count as no longer existing.
		if (testWithClusterIds == null) {
			return null;
		}
		return testWithClusterIds.stream().collect(Collectors.toMap(TestWithClusterId::getUniformPath, test -> test));
	}

	/**
	 * Gets all tests that are either newly added or have changed.
	 */
	private Collection<PrioritizableTest> getAddedOrModifiedTests() throws StorageException {
		// A request-supplied test list takes precedence, and tests are then compared by hash
		// instead of by implementation timestamps.
		if (testsAvailableForExecution != null) {
			return getAddedAndModifiedTestsFromList(testsAvailableForExecution);
		}
		return getAddedOrModifiedTestsFromTestImplementationIndex();
	}

	private Set<PrioritizableTest> getAddedOrModifiedTestsFromTestImplementationIndex() throws StorageException {
		Map<UniformPath, TestImplementation> allTestImplementations = testImplementationIndex.getAllTestImplementations();
		List<String> changedTestImplementations = getChangedTestImplementationsSinceBaseline(allTestImplementations);
		PairList<PartitionAndPath, Long> testExecutionAndLastChangeTimestamp =
				getTestPartitionAndPathsForImplementations(allTestImplementations, changedTestImplementations);
		return determineTestsWithoutExecutionSinceLastChange(testExecutionAndLastChangeTimestamp);
	}

	/**
	 * Determines the {@link PrioritizableTest tests} where the implementation has changed since the last execution.
	 *
	 * @param testExecutionAndLastChangeTimestamp list of pairs of test partitions and paths together with the
	 *                                            timestamp when the implementation of the test changed the last time.
	 */
	private Set<PrioritizableTest> determineTestsWithoutExecutionSinceLastChange(
			PairList<PartitionAndPath, Long> testExecutionAndLastChangeTimestamp) throws StorageException {
		Set<PrioritizableTest> result = new HashSet<>();
		List<TestExecutionWithPartition> relevantTestExecutions =
				testExecutionIndex.getTestExecutionsForPartitionAndPaths(
						testExecutionAndLastChangeTimestamp.getFirstList());
		// Relies on the execution index returning one entry per requested key in the same order,
		// with null for unknown ones. The pairing by position depends on that order.
		CollectionUtils.forEach(relevantTestExecutions, testExecutionAndLastChangeTimestamp.getSecondList(),
				(testExecution, lastChanged) ->
						getPrioritizableTest(testExecution, lastChanged)
								.ifPresent(result::add));
		return result;
	}

	/**
	 * Creates a {@link PrioritizableTest} from a test execution and the matching timestamp, if the test
	 * implementation changed after the test was executed. Otherwise, returns {@link Optional#empty()}.
	 */
	private static Optional<PrioritizableTest> getPrioritizableTest(TestExecutionWithPartition testExecution,
																	Long testImplementationLastChanged) {
		// The test counts only if its implementation changed strictly after the commit of its last
		// execution. For example, a change at 2000 after an execution at 1500 selects it; a change
		// at 1500 does not. A null execution, meaning the test was never run, is skipped here.
		if (testExecution != null && testImplementationLastChanged > testExecution.getCommit().getTimestamp()) {
			// Convert old test to uniform path.
			if (testExecution.getTestExecution().getExecutionUnit() != null) {
				return Optional.of(PrioritizableTest.createForAddedOrModifiedTest(testExecution.getPartition(),
						UniformPathCompatibilityUtil.convert(testExecution.getTestExecution().getExecutionUnit())));
			} else {
				return Optional.of(PrioritizableTest.createForAddedOrModifiedTest(testExecution.getPartition(),
						testExecution.getTestExecution().toUniformPath()));
			}
		}
		return Optional.empty();
	}

	/**
	 * Takes a list of test implementation path and uses the {@link TestImplementationPathToExecutionPathIndex} to
	 * extract the for example JUnit path. This path is required for querying {@link TestExecutionIndex} to get the
	 * timestamp when the test was executed the last time.
	 * <p>
	 * The timestamps of the test implementation are extracted from {@link TestImplementationIndex} for each implemented
	 * test.
	 */
	private @NonNull PairList<PartitionAndPath, Long> getTestPartitionAndPathsForImplementations(
			Map<UniformPath, TestImplementation> allTestImplementations, List<String> allChangedTests)
			throws StorageException {
		// Copied into an ArrayList so it can be zipped by position with the test links that are
		// looked up for exactly these paths.
		List<String> executionPathsForImplementationPaths =
				new ArrayList<>(
						testImplementationPathToExecutionPathIndex.getExecutionPathsForImplementationPathsFlat(
								allChangedTests));
		List<TestLinks> testLinks = testLinksIndex.getTestLinks(executionPathsForImplementationPaths);
		PairList<PartitionAndPath, Long> testExecutionAndLastChangeTimestamp = new PairList<>();
		// Pairs each execution path with its test link by index, which assumes the links come back
		// in request order.
		CollectionUtils.forEach(executionPathsForImplementationPaths, testLinks, (executionPath, testLink) -> {
			UniformPath implementationPath = UniformPathCompatibilityUtil.convert(testLink.getTestImplementation());
			TestImplementation testImplementation = allTestImplementations.get(implementationPath);
			// A test linked to several partitions gives one entry per requested partition.
			// Partitions outside the request are dropped.
			for (String partition : testLink.getPartitions()) {
				if (requestOptions.getPartitions().contains(partition)) {
					// Assumes every linked implementation is present in the map. A link whose
					// implementation path is missing would cause a NullPointerException here.
					testExecutionAndLastChangeTimestamp.add(new PartitionAndPath(partition, executionPath),
							testImplementation.getLastImplementationHashChangedTimestamp());
				}
			}
		});
		return testExecutionAndLastChangeTimestamp;
	}

	/**
	 * Gets the paths of all tests from the {@link TestImplementationIndex} whose implementation changed after the
	 * baseline.
	 */
	private @NonNull List<String> getChangedTestImplementationsSinceBaseline(
			Map<UniformPath, TestImplementation> allTestImplementations) {
		List<String> allChangedTests = new ArrayList<>();
		allTestImplementations.forEach((test, details) -> {
			// Strictly after the baseline, so an implementation changed exactly at the baseline
			// timestamp is treated as unchanged.
			if (details.getLastImplementationHashChangedTimestamp() > requestOptions.getResolvedBaselineTimestamp()) {
				allChangedTests.add(test.toString());
			}
		});
		return allChangedTests;
	}

	private Set<PrioritizableTest> getAddedAndModifiedTestsFromList(
			Map<String, TestWithClusterId> testPathsAvailableForExecution) throws StorageException {
		List<PartitionAndPath> testsAvailableForExecution =
				CollectionUtils.map(testPathsAvailableForExecution.values(),
						c -> new PartitionAndPath(c.getPartition(), c.getUniformPath()));
		List<TestExecutionWithPartition> alreadyKnownTestExecutions =
				testExecutionIndex.getTestExecutionsForPartitionAndPaths(
						testsAvailableForExecution);
		Set<PrioritizableTest> result = new HashSet<>();
		// Zips the request tests with the execution lookup by position. A null execution means the
		// test is not known yet.
		CollectionUtils.forEach(testsAvailableForExecution, alreadyKnownTestExecutions,
				(testUniformPathForExecution, existingTestExecution) -> {

					TestWithClusterId testFromRequest =
							testPathsAvailableForExecution.get(testUniformPathForExecution.getUniformPath());
					if (isAddedOrChanged(existingTestExecution, testFromRequest)) {
						// Added or changed request tests are reported under the synthetic
						// new-tests partition, not under the partition given in the request.
						result.add(PrioritizableTest.createForAddedOrModifiedTest(NEW_TESTS_PARTITION,
								testFromRequest.toUniformPath()));
					}
				});
		return result;
	}

	private boolean isAddedOrChanged(TestExecutionWithPartition existingTestExecution,
									 TestWithClusterId testWithClusterId) {
		boolean isAdded = existingTestExecution == null;
		// Added tests are included only when the filter allows it. Known tests are included only
		// when their hash differs.
		return (isAdded && requestOptions.tiaRequestOptions().getTestFilterOptions().isIncludeAddedTests()) ||
				(!isAdded && isChangedTest(existingTestExecution, testWithClusterId));
	}

	/**
	 * Determines whether a test execution changed in the request compared to what we have indexed by comparing hash
	 * values.
	 *
	 * @param existingTest      Representation of the existing test with implementation to compare against.
	 * @param testFromRequest   The representation of the test provided by the request.
	 * @return Whether the test from the request is different from the existing test.
	 */
	private static boolean isChangedTest(TestExecutionWithPartition existingTest,
										 TestWithClusterId testFromRequest) {
		// Objects.equals treats two null hashes as equal, so a test with no hash on either side
		// counts as unchanged.
		return !Objects.equals(testFromRequest.getHash(), existingTest.getTestExecution().getHash());
	}

	private Collection<PrioritizableTest> getNonImpactedTests(Set<PrioritizableTest> impactedTests)
			throws StorageException {
		Set<PrioritizableTest> nonImpactedTests =
				retrieveTestForPrioritization(getAllCoveringTests(), ETestSelectionReason.COVERS_OTHER);
		// Removing only works if PrioritizableTest equality ignores the selection reason.
		// Otherwise, tests already impacted would come back tagged COVERS_OTHER.
		nonImpactedTests.removeAll(impactedTests);
		return nonImpactedTests;
	}

	private List<PartitionAndPath> getAllCoveringTests() throws StorageException {
		List<PartitionAndPath> allTests = testsToMethodsMapIndex.getAllTests(requestOptions.getPartitions());
		if (testsAvailableForExecution != null) {
			// When a list of available tests is given, covering tests that are not in it are
			// dropped.
			allTests.removeIf(test -> !testsAvailableForExecution.containsKey(test.getUniformPath()));
		}
		return allTests;
	}

	private List<PartitionAndPath> getCoveringTestsByQuery(String query, Set<String> partitions)
			throws StorageException, QueryParsingException, QueryCompilationException {
		// An empty or null query falls back to all covering tests, and in that case the partitions
		// argument is ignored.
		if (StringUtils.isEmpty(query)) {
			return getAllCoveringTests();
		}
		// Clamped to now, so an end commit with a future timestamp does not query history beyond
		// the present.
		long timestamp = Math.min(System.currentTimeMillis(),
				requestOptions.getEndCommit().getTimestamp());
		QueryableEntityUtils.QueryContext queryContext =
				new QueryableEntityUtils.QueryContext(projectStorageSystem, globalStorageSystem, user,
						testQueryIndex,
						timestamp,
						timestamp, false);
		@NonNull Set<String> matchingTestPaths = ImmutableSet
				.copyOf(QueryEngine.selectIds(testHistoryIndex, query, queryContext));
		return testsToMethodsMapIndex.resolveTestsWithCoverage(matchingTestPaths, partitions);
	}

	private static Set<PrioritizableTest> retrieveTestForPrioritization(
			List<PartitionAndPath> testUniformPaths, ETestSelectionReason testSelectionReason) {
		return CollectionUtils.mapToSet(
				testUniformPaths,
				test -> retrieveTestForPrioritization(test, testSelectionReason)
		);
	}

	private static PrioritizableTest retrieveTestForPrioritization(PartitionAndPath test,
																   ETestSelectionReason testSelectionReason) {
		return new PrioritizableTest(test.toUniformPath(), testSelectionReason, test.getPartition());
	}

	private static PrioritizableTest retrieveTestForPrioritization(PartitionAndPath test,
																   Set<MethodId> changedMethodLocations) {
		ETestSelectionReason selectionReason;
		// No remaining changed methods after the baseline is taken to mean the covered code was
		// deleted.
		if (changedMethodLocations.isEmpty()) {
			selectionReason = ETestSelectionReason.COVERS_DELETED;
		} else {
			selectionReason = ETestSelectionReason.COVERS_CHANGES;
		}
		return new PrioritizableTest(test.toUniformPath(), selectionReason, test.getPartition(),
				changedMethodLocations);
	}

	/**
	 * Retrieves the methods covered by each test from {@code testSet}, restricted to the methods within the
	 * requested covering path.
	 */
	public Collection<Set<MethodId>> getCoveredMethodsPerTest(List<PrioritizableTest> testSet)
			throws StorageException {
		List<PartitionAndPath> relevantPartitionAndTests = CollectionUtils.map(testSet,
				TiaDataRetriever::createPartitionAndTest);
		Predicate<String> pathContainmentChecker =
				ArchitectureMetricsUtils.createContainmentChecker(requestOptions.tiaRequestOptions().getCoveringPath(),
						containerIndex,
						mappingIndex);
		// Keeps one set per test in input order, so callers can match each result to its test by
		// position. A test whose methods all lie outside the path yields an empty set.
		return testsToMethodsMapIndex.getMethodsCoveredBy(relevantPartitionAndTests).stream()
				.map(set -> set.stream()
						.filter(method -> pathContainmentChecker.test(method.getUniformPath()))
						.collect(Collectors.toSet()))
				.toList();
	}

	private static PartitionAndPath createPartitionAndTest(PrioritizableTest test) {
		return PartitionAndPath.forCoverageUnit(test.getPartition(), test.getUniformPathString());
	}

	public List<TestExecutionWithPartition> getTestExecutions(List<PartitionAndPath> executableUnitsOrTests)
			throws StorageException {
		return testExecutionIndex.getTestExecutionsForPartitionAndPaths(executableUnitsOrTests);
	}

	/**
	 * Returns true if the requested commit has been processed, i.e. the main analysis has completed for it.
	 */
	boolean isRequestedCommitProcessed() throws StorageException {
		AnalysisState analysisState =
				branchAnalysisStateIndex.getAnalysisState(requestOptions.getEndCommit().getBranchName());
		// Processed means the branch state has reached at least the end commit's timestamp. A
		// branch with no state counts as not processed.
		return analysisState != null && analysisState.getTimestamp() >= requestOptions.getEndCommit().getTimestamp();
	}

	/**
	 * Determine all tests impacted by changes between the request's {@code baseline} version and its end commit and
	 * collect all methods they need to test.
	 *
	 * @param methodsToTest Methods that need to be test are added to this {@link Set}.
	 */
	private Set<PrioritizableTest> getImpactedTestsAndCollectMethodsToTest(Set<MethodId> methodsToTest)
			throws StorageException {
		Set<PrioritizableTest> impactedTests = new HashSet<>();
		Map<PartitionAndPath, ImpactReason> allImpactedTests =
				impactedTestsIndex.getAllImpactedTestsOnPartitions(
						new ArrayList<>(requestOptions.getPartitions()));
		allImpactedTests.forEach((test, impactReason) -> {
			// Fail and skip reasons are checked before code changes. A failed test is reported
			// only as PREVIOUSLY_FAILED, and no changed methods are collected for it.
			if (impactReason.isFailReason() && requestOptions.tiaRequestOptions().getTestFilterOptions().isIncludeFailedAndSkippedTests()) {
				impactedTests.add(retrieveTestForPrioritization(test, ETestSelectionReason.PREVIOUSLY_FAILED));
			} else if (impactReason.isSkipReason() &&
					requestOptions.tiaRequestOptions().getTestFilterOptions().isIncludeFailedAndSkippedTests()) {
				impactedTests.add(retrieveTestForPrioritization(test, ETestSelectionReason.PREVIOUSLY_SKIPPED));
			} else if (impactReason.isCodeChangeReasonAfter(requestOptions.getResolvedBaselineTimestamp())) {
				Set<MethodId> changedMethodLocations =
						impactReason.getChangedMethodLocations(requestOptions.getResolvedBaselineTimestamp());
				impactedTests.add(retrieveTestForPrioritization(test, changedMethodLocations));
				methodsToTest.addAll(changedMethodLocations);
			}
		});
		// Runs after the impacted tests from the index are collected, so a test found both ways
		// keeps the entry that was added first.
		impactedTests.addAll(getAddedOrModifiedTests());
		// Filters removed tests last, so it applies to tests from every source above.
		impactedTests.removeIf(this::testNoLongerExists);
		return impactedTests;
	}

	/**
	 * Returns true if the test passed in {@code detailsForPrioritization} is not part of the list of
	 * tests available for execution (i.e. the test was removed) and the list is present. If there is no list of tests
	 * available for execution, the method always returns {@code false}.
	 */
	private boolean testNoLongerExists(PrioritizableTest detailsForPrioritization) {
		return testsAvailableForExecution != null &&
				!testsAvailableForExecution.containsKey(detailsForPrioritization.getUniformPathString());
	}

	/**
	 * Converts the data into a format needed by a Test Prioritization optimizer.
	 */
	TestPrioritizationData getTestPrioritizationData() throws StorageException {
		TiaTestFilterQueryParams testFilterOptions =
				requestOptions.tiaRequestOptions().getTestFilterOptions();
		Set<MethodId> methodsToTest = new HashSet<>();
		Set<PrioritizableTest> impactedTests = getImpactedTestsAndCollectMethodsToTest(methodsToTest);
		if (testFilterOptions.isIncludeNonImpactedTests()) {
			// getNonImpactedTests already subtracts the impacted tests, so this only adds tests
			// that cover other code.
			impactedTests.addAll(getNonImpactedTests(impactedTests));
		}
		// Restricts the methods to the covering path only after all tests are gathered, which
		// leaves the test set itself unfiltered.
		methodsToTest = ImpactedTestUtils.filterMethodsContainedInPath(requestOptions, projectStorageSystem,
				methodsToTest);
		return new TestPrioritizationData(impactedTests,
				methodsToTest,
				testsAvailableForExecution);
	}

	/**
	 * Retrieves test data for a Test Minimization optimizer based on the given query.
	 */
	TestPrioritizationData getTestPrioritizationDataForMinimization(String query, Set<String> partitions) throws StorageException, QueryCompilationException, QueryParsingException {
		Set<PrioritizableTest> queriedTests =
				retrieveTestForPrioritization(getCoveringTestsByQuery(query, partitions),
						ETestSelectionReason.COVERS_CHANGES);
		// Minimization targets every known method, not only the changed ones, and every test is
		// tagged COVERS_CHANGES.
		Set<MethodId> methodIds = testsToMethodsMapIndex.getAllMethodIds();
		return new TestPrioritizationData(queriedTests, methodIds, testsAvailableForExecution);
	}

	/**
	 * Retrieves test data for a Test Minimization optimizer based on the given set of tests.
	 */
	TestPrioritizationData getTestPrioritizationDataForMinimization(Set<PartitionAndPath> tests) throws StorageException {
		Set<PrioritizableTest> queriedTests =
				retrieveTestForPrioritization(tests.stream().toList(), ETestSelectionReason.COVERS_CHANGES);
		Set<MethodId> methodIds = testsToMethodsMapIndex.getAllMethodIds();
		return new TestPrioritizationData(queriedTests, methodIds, testsAvailableForExecution);
	}

	public List<ExecutionUnit> getExecutionUnits(List<PartitionAndPath> executableUnitsOrTests) throws StorageException {
		return executionUnitIndex.getExecutionUnits(executableUnitsOrTests);
	}
}
