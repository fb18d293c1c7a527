/*
 * Holds the progress callback shared by all strategy subclasses and supplies default preprocessing
 * that loads only test durations; coverage-based strategies override it to load covered methods as
 * well.
 */
package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.service.testimpact.MinimizationProgressCallback;
import com.melnevo.service.testimpact.prioritization.ITestPrioritizationStrategy;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;
import com.melnevo.service.testimpact.prioritization.preprocessing.LoadTestDurationStep;
import com.melnevo.service.testimpact.prioritization.preprocessing.PreprocessingStepManager;

import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for all {@link ITestPrioritizationStrategy}s that have a similar/no specific pre-processing procedure.
 */
public abstract class TestPrioritizationStrategyBase implements ITestPrioritizationStrategy {

	/**
	 * Round-based subclasses open a process on this and report one step per selected test.
	 */
	protected final MinimizationProgressCallback progressCallback;

	protected TestPrioritizationStrategyBase(MinimizationProgressCallback progressCallback) {
		this.progressCallback = progressCallback;
	}

	/**
	 * Only loads the duration of each test.
	 */
	@Override
	public void loadFurtherData(PreprocessingStepManager preprocessingStepManager, Set<PrioritizableTest> tests)
			throws StorageException {
		// Durations must be loaded before ordering, since the budget checks read each test's
		// duration.
		preprocessingStepManager.getStep(LoadTestDurationStep.class)
				.execute(tests);
	}

}
