package com.melnevo.service.testimpact;

import com.melnevo.index.testimpact.ETestPrioritizationStrategy;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.TiaRequestOptions;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.testimpact.prioritization.ITestPrioritizationStrategy;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;
import com.melnevo.service.testimpact.prioritization.PrioritizableTestBase;
import com.melnevo.service.testimpact.prioritization.PrioritizableTestCluster;
import com.melnevo.service.testimpact.prioritization.preprocessing.LoadAllCoveredMethodsStep;
import com.melnevo.service.testimpact.prioritization.preprocessing.LoadChangedAsCoveredMethodsStep;
import com.melnevo.service.testimpact.prioritization.preprocessing.LoadTestDurationStep;
import com.melnevo.service.testimpact.prioritization.preprocessing.PreprocessingStepManager;
import com.melnevo.service.testimpact.prioritization.strategies.AdditionalCoveragePerTimePrioritizationStrategy;
import com.melnevo.service.testimpact.prioritization.strategies.CheapAdditionalCoveragePerTimePrioritizationStrategy;
import com.melnevo.service.testimpact.prioritization.strategies.FullyRandomPrioritizationStrategy;
import com.melnevo.service.testimpact.prioritization.strategies.NoPrioritizationStrategy;
import com.melnevo.service.testimpact.prioritization.strategies.RandomButImpactedFirstPrioritizationStrategy;

import jakarta.ws.rs.InternalServerErrorException;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.SetMap;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Base for test-selection services that builds a prioritization strategy, feeds it preprocessed
 * data and orders test clusters with it.
 */
public abstract class TestReductionApiBase extends ApiBase {

	/**
	 * Creates the {@link ITestPrioritizationStrategy} from the given {@link TiaRequestOptions prioritization options},
	 * executes the loading of further data as requested by the selected strategy, and returns the initialized
	 * prioritization strategy.
	 *
	 * @param dataRetriever                   The {@link TiaDataRetriever} which provides loading functions to load all
	 *                                        necessary data for the prioritization strategies to do their logic.
	 * @param prioritizeRequestOptions        The {@link TiaRequestOptions} containing the options for test
	 *                                        prioritization.
	 * @param testPrioritizationData          Data collected previously like tests and changed files.
	 * @param progressCallback				  The callback to report the progress of loading further data to.
	 * @return The initialized {@link ITestPrioritizationStrategy} to perform prioritization.
	 */
	protected static ITestPrioritizationStrategy initTestPrioritizationStrategy(TiaDataRetriever dataRetriever,
			TiaRequestOptions prioritizeRequestOptions,
			TestPrioritizationData testPrioritizationData,
			MinimizationProgressCallback progressCallback) throws StorageException {
		return initTestPrioritizationStrategy(dataRetriever, testPrioritizationData, progressCallback,
				prioritizeRequestOptions.getPrioritizationStrategy());
	}

	/**
	 * Creates the {@link ITestPrioritizationStrategy} of the given kind, executes the loading of further data as
	 * requested by it from the given retriever, and returns the initialized prioritization strategy.
	 */
	protected static ITestPrioritizationStrategy initTestPrioritizationStrategy(ITestDataRetriever dataRetriever,
			TestPrioritizationData testPrioritizationData, MinimizationProgressCallback progressCallback,
			ETestPrioritizationStrategy strategy) throws StorageException {
		// A fresh manager per call, so steps and data loaded for one request are never shared with
		// another.
		PreprocessingStepManager preprocessingStepManager = new PreprocessingStepManager();
		// Steps must be registered before loadFurtherData runs, because the strategy can only
		// request data that some registered step provides.
		registerStepsToManager(preprocessingStepManager, dataRetriever);

		ITestPrioritizationStrategy prioritizationStrategy = createPrioritizationStrategy(strategy, progressCallback);
		// Extra data is loaded only for the tests already selected, not for every test known to
		// the project.
		prioritizationStrategy.loadFurtherData(preprocessingStepManager, testPrioritizationData.getSelectedTests());
		return prioritizationStrategy;
	}

	/**
	 * Registers every loading step the strategies may need; each strategy decides which of them it
	 * actually runs.
	 */
	private static void registerStepsToManager(PreprocessingStepManager preprocessingStepManager,
			ITestDataRetriever dataRetriever) {
		preprocessingStepManager.registerStep(new LoadAllCoveredMethodsStep(dataRetriever));
		preprocessingStepManager.registerStep(new LoadChangedAsCoveredMethodsStep(dataRetriever));
		preprocessingStepManager.registerStep(new LoadTestDurationStep(dataRetriever));
	}

	/**
	 * For the clustering strategy, we need to wrap the tests into clusters and then hand over the computation for order
	 * to the respective prioritization strategy here.
	 *
	 * @param clusteredTests	       The map containing all test clusters and their respective tests.
	 * @param testPrioritizationData   Data collected previously like tests and changed files.
	 * @param prioritizationStrategy   The strategy to use in order to prioritize.
	 * @param progressCallback         Callback to report the progress of selecting the test clusters to.
	 * @param maxTimeBudgetMs          The maximum time budget for the ordered tests, may be null.
	 * @return The test clusters in the order computed by the prioritization strategy.
	 */
	protected static List<PrioritizableTestCluster> getTestClusters(SetMap<String, PrioritizableTest> clusteredTests,
			TestPrioritizationData testPrioritizationData,
			ITestPrioritizationStrategy prioritizationStrategy, MinimizationProgressCallback progressCallback,
			@Nullable Long maxTimeBudgetMs)
			throws InterruptedException, StorageException {
		// Clusters are built in the iteration order of the SetMap, and the strategy then reorders
		// them.
		List<PrioritizableTestCluster> testClusters = new ArrayList<>();

		// The sub-process callback is closed by try-with-resources, so the selection phase ends
		// even when building a cluster throws.
		try (MinimizationProgressCallback subProcessCallback = progressCallback.processStarts("Selecting Test Clusters")) {
			// One progress step per cluster key, matching the single reportProgress call in each
			// loop pass.
			subProcessCallback.setProcessMaxSteps(clusteredTests.size());

			for (Map.Entry<String, Set<PrioritizableTest>> testEntry : clusteredTests) {
				// The set is copied into a list so the cluster gets a fixed order of its tests.
				List<PrioritizableTest> testsInCluster = testEntry.getValue().stream().toList();
				// Additional-coverage state may remain on these test objects from earlier
				// ordering, so it is cleared before clustering; otherwise methods counted before
				// would reduce their score again.
				testsInCluster.forEach(PrioritizableTestBase::resetCurrentAdditionallyCoveredMethods);
				testClusters.add(
						PrioritizableTestCluster.create(testEntry.getKey(), testsInCluster));
				subProcessCallback.reportProgress();
			}
		}

		// The same method set is passed both as the ordering target and to the budget callback, so
		// ordering and budget progress measure coverage against identical methods.
		Set<MethodId> methodsToTest = testPrioritizationData.getMethodsToTest();
		return prioritizationStrategy.orderMultipleTests(testClusters, methodsToTest, maxTimeBudgetMs,
				prioritizationStrategy.budgetPrioritizationCallback(methodsToTest));
	}

	/**
	 * Creates a new {@link ITestPrioritizationStrategy} of the given {@link ETestPrioritizationStrategy} that is
	 * initialized with the given {@link MinimizationProgressCallback progressListener}.
	 */
	@VisibleForTesting
	public static ITestPrioritizationStrategy createPrioritizationStrategy(
			ETestPrioritizationStrategy prioritizationStrategyType, MinimizationProgressCallback progressListener) {
		// Reflection lets every strategy be built through one constructor taking only the progress
		// callback.
		try {
			// The switch has no default, so adding an enum constant fails compilation here until
			// it is mapped to a class.
			Class<? extends ITestPrioritizationStrategy> strategy = switch (prioritizationStrategyType) {
				case NONE -> NoPrioritizationStrategy.class;
				case FULLY_RANDOM -> FullyRandomPrioritizationStrategy.class;
				case RANDOM_BUT_IMPACTED_FIRST -> RandomButImpactedFirstPrioritizationStrategy.class;
				case ADDITIONAL_COVERAGE_PER_TIME -> AdditionalCoveragePerTimePrioritizationStrategy.class;
				case CHEAP_ADDITIONAL_COVERAGE_PER_TIME -> CheapAdditionalCoveragePerTimePrioritizationStrategy.class;
			};
			// Each strategy class must declare a constructor with exactly one
			// MinimizationProgressCallback parameter; otherwise this lookup throws
			// NoSuchMethodException.
			Constructor<? extends ITestPrioritizationStrategy> constructor =
					strategy.getDeclaredConstructor(MinimizationProgressCallback.class);
			return constructor.newInstance(progressListener);
		} catch (ReflectiveOperationException e) {
			// Reflection failures, including a constructor that throws, surface as an HTTP 500
			// with the cause attached.
			throw new InternalServerErrorException("Test prioritization failed", e);
		}
	}

}
