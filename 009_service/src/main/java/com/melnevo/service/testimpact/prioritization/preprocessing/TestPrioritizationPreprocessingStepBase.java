package com.melnevo.service.testimpact.prioritization.preprocessing;

import com.melnevo.service.testimpact.TiaDataRetriever;

/**
 * Shares the retriever that subclasses use to load stored test data.
 */
public abstract class TestPrioritizationPreprocessingStepBase implements ITestPrioritizationPreprocessingStep {
	protected final TiaDataRetriever dataRetriever;

	public TestPrioritizationPreprocessingStepBase(TiaDataRetriever dataRetriever) {
		this.dataRetriever = dataRetriever;
	}

}
