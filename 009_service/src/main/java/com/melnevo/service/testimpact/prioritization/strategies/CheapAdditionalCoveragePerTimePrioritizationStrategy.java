package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.service.testimpact.MinimizationProgressCallback;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;
import com.melnevo.service.testimpact.prioritization.preprocessing.LoadChangedAsCoveredMethodsStep;
import com.melnevo.service.testimpact.prioritization.preprocessing.LoadTestDurationStep;
import com.melnevo.service.testimpact.prioritization.preprocessing.PreprocessingStepManager;

import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Cheaper strategy that is based on "additional coverage per time" but
 * only considers coverage in changed methods.
 */
public class CheapAdditionalCoveragePerTimePrioritizationStrategy extends AdditionalCoveragePerTimePrioritizationStrategy {

	public CheapAdditionalCoveragePerTimePrioritizationStrategy(MinimizationProgressCallback progressCallback) {
		super(progressCallback);
	}

	/**
	 * This replaces the base loading of all covered methods, so scores count only the changed
	 * methods a test covers.
	 */
	@Override
	public void loadFurtherData(PreprocessingStepManager preprocessingStepManager,
								Set<PrioritizableTest> tests) throws StorageException {

		// We do not require the all covered methods, but only the changed-and-covered methods
		preprocessingStepManager.getStep(LoadChangedAsCoveredMethodsStep.class)
				.execute(tests);

		// We still need the test duration.
		preprocessingStepManager.getStep(LoadTestDurationStep.class)
				.execute(tests);
	}

}
