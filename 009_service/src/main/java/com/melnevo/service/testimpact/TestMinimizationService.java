/*
 * Computes a reduced test suite and the share of the relevant methods it still covers. The REST
 * method runs synchronously with a dummy progress callback. TestMinimizationTrigger calls the
 * static minimizeTestSuite with a callback that records progress. The pipeline builds the
 * retriever options and makes sure the commit is processed. It then loads the methods to test and
 * the candidate tests, either from explicit tests or from a query. Next it prepares a
 * prioritization strategy and groups the candidate tests into clusters by the first capture group
 * of a regex. The strategy's per-cluster selection is then measured against the methods to test.
 */
package com.melnevo.service.testimpact;

import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.user.User;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.TestMinimizationRequestOptions;
import com.melnevo.index.testimpact.TiaRequestOptions;
import com.melnevo.service.testimpact.prioritization.ITestPrioritizationStrategy;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;
import com.melnevo.service.testimpact.prioritization.PrioritizableTestCluster;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Path;

import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;

/** A service capable of computing reduced test suites for a given repository. */
@Path("api/projects/{project}/minimized-tests")
public class TestMinimizationService extends TestReductionApiBase implements ITestMinimizationServiceApi {

	@Override
	public TestMinimizationResult getMinimizedTests(
			TestMinimizationRequestOptions testMinimizationRequestOptions)
			throws StorageException, InterruptedException {
		// A synchronous request has nowhere to report progress, so a dummy callback is passed. The
		// project, user and storage come from the request's serviceInfo.
		return minimizeTestSuite(testMinimizationRequestOptions, MinimizationProgressCallback.dummy(),
				serviceInfo.getInternalId(), serviceInfo.getUser(), serviceInfo.getGlobalStorageSystem(),
				serviceInfo.getProjectStorageSystem(), serviceInfo.getIndexLayer());
	}

	/** Minimizes a test suite and returns the resulting tests along with a calculation of the retained test coverage. */
	public static TestMinimizationResult minimizeTestSuite(
			TestMinimizationRequestOptions testMinimizationRequestOptions, MinimizationProgressCallback callback,
			InternalProjectId projectId, User user, GlobalStorageSystem globalStorageSystem,
			CommitResolvingStorageSystem projectStorageSystem, IndexLayer indexLayer)
			throws StorageException, InterruptedException {

		TiaRequestOptions tiaRequestOptions = testMinimizationRequestOptions.toTiaRequestOptions();
		TiaDataRetrieverOptions tiaDataRetrieverOptions;
		TiaDataRetriever dataRetriever;
		// Each phase runs inside a try-with-resources on the value that processStarts returns, so
		// the phase is closed even when its body throws. A reportProgress call follows each phase
		// to advance the enclosing step count.
		try (MinimizationProgressCallback ignored = callback.processStarts("Initializing")) {
			tiaDataRetrieverOptions = TiaDataRetrieverOptions.create(tiaRequestOptions, projectId, user, indexLayer);
			dataRetriever = new TiaDataRetriever(tiaDataRetrieverOptions, globalStorageSystem, projectStorageSystem,
					user);
		}
		callback.reportProgress();

		TestPrioritizationData queriedTestsToMinimize;
		try (MinimizationProgressCallback ignored = callback.processStarts("Loading Coverage Data")) {
			// The commit must be processed before coverage data is read for it.
			ImpactedTestUtils.ensureCommitIsProcessed(tiaDataRetrieverOptions, dataRetriever);
			queriedTestsToMinimize = getTestPrioritizationData(
					testMinimizationRequestOptions, tiaDataRetrieverOptions, dataRetriever);
		}
		callback.reportProgress();

		ITestPrioritizationStrategy prioritizationStrategy;
		try (MinimizationProgressCallback ignored = callback.processStarts("Initializing Test Minimization Strategy")) {
			// The strategy is given the loaded data and the callback, so it can report progress of
			// its own.
			prioritizationStrategy = initTestPrioritizationStrategy(dataRetriever, tiaRequestOptions,
					queriedTestsToMinimize, callback);
		}
		callback.reportProgress();

		// This step opens no phase here; it reports progress twice internally, once after
		// clustering and once after selection.
		List<PrioritizableTestCluster> prioritizationTestClusters = getTestClustersMatchingPattern(
				testMinimizationRequestOptions,
				queriedTestsToMinimize, prioritizationStrategy, callback);

		// Coverage is measured only against methodsToTest, never against all the methods the tests
		// touch.
		double testCoveragePercentage = getTestCoveragePercentage(queriedTestsToMinimize, prioritizationTestClusters);

		callback.reportProgress();

		return new TestMinimizationResult(prioritizationTestClusters, testCoveragePercentage);
	}

	private static TestPrioritizationData getTestPrioritizationData(
			TestMinimizationRequestOptions testMinimizationRequestOptions,
			TiaDataRetrieverOptions tiaDataRetrieverOptions, TiaDataRetriever dataRetriever) throws StorageException {
		try {
			// A null or empty test collection selects the query path, which also uses the
			// configured partitions; otherwise the explicit tests are used and the query is
			// ignored.
			if (CollectionUtils.isNullOrEmpty(testMinimizationRequestOptions.getTests())) {
				// Get testPrioritizationData for all tests provided by the defined query.
				return dataRetriever.getTestPrioritizationDataForMinimization(
						testMinimizationRequestOptions.getQuery(), tiaDataRetrieverOptions.getPartitions());
			}
			// Get testPrioritizationData for given tests.
			return dataRetriever.getTestPrioritizationDataForMinimization(testMinimizationRequestOptions.getTests());

		} catch (QueryCompilationException | QueryParsingException e) {
			// Query compile and parse errors become HTTP 400 responses, while StorageException is
			// passed on to the caller unchanged.
			throw new BadRequestException(e);
		}
	}

	private static double getTestCoveragePercentage(TestPrioritizationData testPrioritizationData,
			List<PrioritizableTestCluster> selectedClusters) {
		// The lambda parameter is a cluster. This set is the union of methods covered by any
		// selected cluster.
		Set<MethodId> coveredMethods = selectedClusters.stream()
				.flatMap(test -> test.getCoveredMethods().stream()).collect(Collectors.toSet());
		// Only methods to test that no selected cluster covers are counted. Covered methods
		// outside methodsToTest do not raise the percentage.
		int numberOfUncoveredMethods = (int) testPrioritizationData.getMethodsToTest().stream()
				.filter(method -> !coveredMethods.contains(method)).count();
		return getCoveragePercentage(testPrioritizationData.getMethodsToTest().size(), numberOfUncoveredMethods);
	}


	/**
	 * Uses the clusteringRegex as provided in the given testMinimizationRequestOptions to cluster tests matching the regex. For each cluster a test minimization result is requested from the given prioritization strategy.
	 */
	private static List<PrioritizableTestCluster> getTestClustersMatchingPattern(
			TestMinimizationRequestOptions testMinimizationRequestOptions,
			TestPrioritizationData allTests, ITestPrioritizationStrategy prioritizationStrategy,
			MinimizationProgressCallback callback)
			throws InterruptedException, StorageException {

		// Only the selected tests are clustered; a regex problem with any one of them fails the
		// whole request with 400.
		var testByClusterId = clusterTests(allTests.getSelectedTests(),
				testMinimizationRequestOptions.getClusteringRegex());
		callback.reportProgress();
		// The maximum suite runtime from the request is passed on together with the clusters and
		// the strategy.
		List<PrioritizableTestCluster> testClusters = getTestClusters(testByClusterId, allTests,
					prioritizationStrategy, callback,
					testMinimizationRequestOptions.getMaxTestSuiteRuntime());
		callback.reportProgress();
		return testClusters;
	}

	/**
	 * Clusters the given set of tests by using the first capture group of the clustering regex on the uniform path of
	 * each selected test as cluster ID.
	 */
	private static SetMap<String, PrioritizableTest> clusterTests(Set<PrioritizableTest> tests,
			Pattern clusteringRegex) {
		SetMap<String, PrioritizableTest> testByClusterId = new SetMap<>();
		// Every test has to match. The first mismatch throws, and no partial clustering is
		// returned.
		tests.forEach(selectedTest -> {
			Matcher matcher = clusteringRegex.matcher(selectedTest.getUniformPathString());
			// find() accepts a match anywhere in the path. For example, "^(\w+)/" on
			// "moduleA/FooTest" matches, and its group 1 is "moduleA".
			if (!matcher.find()) {
				throw new BadRequestException(
						"The given clustering-regex did not match the test " + selectedTest.getUniformPathString() + "!");
			}
			// groupCount is a property of the pattern itself, so a regex with no group fails on
			// the first test that matches. With no tests, this check never runs.
			if (matcher.groupCount() < 1) {
				throw new BadRequestException("The given clustering-regex does not contain a valid capture group!");
			}

			// Tests that share the same captured text land in the same cluster. If group 1 does
			// not take part in the match, for example because it is optional, group returns null
			// and null is used as the cluster ID.
			String clusterId = matcher.group(1);
			testByClusterId.add(clusterId, selectedTest);
		});

		return testByClusterId;
	}

	/** Returns the percentage of covered methods given the number of all and of uncovered methods. */
	private static double getCoveragePercentage(int allMethods, int uncoveredMethods) {
		// For example, 200 methods with 30 uncovered gives 100 - 3000/200 = 85.0. With no methods
		// to test the expression is 0.0/0, so the result is NaN.
		return 100.0 - 100.0 * uncoveredMethods / allMethods;
	}
}
