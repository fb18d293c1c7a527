/*
 * Serves the impacted-tests endpoints in two forms. One orders impacted tests taken from stored
 * data; the other starts from a caller-supplied list of available tests and returns prioritized
 * clusters. Both build TiaDataRetrieverOptions from the request and the service info, create a
 * TiaDataRetriever, and may reject an unprocessed commit with 412. They then load
 * TestPrioritizationData and set up a prioritization strategy before ordering under the request's
 * maximum suite runtime. No progress is reported in either path, so each passes a dummy progress
 * callback.
 */
package com.melnevo.service.testimpact;

import com.melnevo.index.testimpact.TiaRequestOptions;
import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.service.testimpact.prioritization.ITestPrioritizationStrategy;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;
import com.melnevo.service.testimpact.prioritization.PrioritizableTestCluster;

import jakarta.ws.rs.Path;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.TestWithClusterId;

@Path("api/projects/{project}/impacted-tests")
public class ImpactedTestsService extends TestReductionApiBase implements ITestImpactServiceApi {

	@Override
	public List<PrioritizableTest> getImpactedTests(TiaRequestOptions tiaRequestOptions)
			throws StorageException, InterruptedException {
		// The static form takes any IMelnevoServiceInfo; here the resource's own serviceInfo is
		// passed.
		return ImpactedTestsService.getImpactedTestsFor(tiaRequestOptions, this.serviceInfo);
	}

	/**
	 * Retrieves the impacted tests for the given instance.
	 */
	public static List<PrioritizableTest> getImpactedTestsFor(TiaRequestOptions tiaRequestOptions,
			IMelnevoServiceInfo serviceInfo) throws StorageException, InterruptedException {
		TiaDataRetrieverOptions tiaDataRetrieverOptions = TiaDataRetrieverOptions.create(
				tiaRequestOptions, serviceInfo.getInternalId(), serviceInfo.getUser(),
				serviceInfo.getIndexLayer());

		TiaDataRetriever dataRetriever = new TiaDataRetriever(tiaDataRetrieverOptions,
				serviceInfo.getGlobalStorageSystem(), serviceInfo.getProjectStorageSystem(),
				serviceInfo.getUser());
		// This throws a 412 WebApplicationException only when the request sets the
		// ensure-processed flag and the commit is not processed yet. Without the flag, an
		// unprocessed commit is served from whatever data exists.
		ImpactedTestUtils.ensureCommitIsProcessed(tiaDataRetrieverOptions, dataRetriever);

		TestPrioritizationData testPrioritizationData = dataRetriever.getTestPrioritizationData();

		// The strategy is built from the same retriever and prioritization data that the ordering
		// below uses.
		ITestPrioritizationStrategy prioritizationStrategy = initTestPrioritizationStrategy(dataRetriever,
				tiaRequestOptions, testPrioritizationData, MinimizationProgressCallback.dummy());

		// The ordering receives the selected tests, the methods they should cover, and the maximum
		// suite runtime from the request.
		return prioritizationStrategy.orderTests(testPrioritizationData.getSelectedTests(),
				testPrioritizationData.getMethodsToTest(), tiaRequestOptions.getMaxTestSuiteRuntime());
	}

	@Override
	public List<PrioritizableTestCluster> getImpactedTestsFromAvailableTests(TiaRequestOptions tiaRequestOptions,
			List<TestWithClusterId> availableTests) throws StorageException, InterruptedException {
		// An empty list returns at once, before any retriever is built. In that case no 412 is
		// raised, even for an unprocessed commit with ensure-processed set.
		if (availableTests.isEmpty()) {
			return Collections.emptyList();
		}

		TiaDataRetrieverOptions tiaDataRetrieverOptions = TiaDataRetrieverOptions.create(
				tiaRequestOptions, this.serviceInfo.getInternalId(), this.serviceInfo.getUser(),
				this.serviceInfo.getIndexLayer());
		// Unlike the stored-data path, this retriever is also given the caller's available tests.
		TiaDataRetriever dataRetriever = new TiaDataRetriever(tiaDataRetrieverOptions,
				availableTests, this.serviceInfo.getGlobalStorageSystem(),
				this.serviceInfo.getProjectStorageSystem(), getUser());

		ImpactedTestUtils.ensureCommitIsProcessed(tiaDataRetrieverOptions, dataRetriever);

		return getPrioritizedTestResult(dataRetriever, tiaRequestOptions);
	}

	/**
	 * The prioritization data is loaded once here and shared by the strategy setup and the
	 * clustering step.
	 */
	private static List<PrioritizableTestCluster> getPrioritizedTestResult(TiaDataRetriever dataRetriever,
			TiaRequestOptions tiaRequestOptions) throws StorageException, InterruptedException {
		TestPrioritizationData testPrioritizationData = dataRetriever.getTestPrioritizationData();

		ITestPrioritizationStrategy prioritizationStrategy = initTestPrioritizationStrategy(dataRetriever,
				tiaRequestOptions, testPrioritizationData, MinimizationProgressCallback.dummy());

		// The clusters come from the prioritization data's cluster-by-id map. They are ordered
		// with the strategy and the request's maximum suite runtime.
		return getTestClusters(testPrioritizationData.getTestClustersById(), testPrioritizationData,
				prioritizationStrategy, MinimizationProgressCallback.dummy(),
				tiaRequestOptions.getMaxTestSuiteRuntime());
	}

}
