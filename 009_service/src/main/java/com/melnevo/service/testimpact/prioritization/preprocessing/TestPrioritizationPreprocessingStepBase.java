/*
 * Gives each preprocessing step the data retriever it queries, stored once at construction for
 * subclasses to use in execute.
 */
package com.melnevo.service.testimpact.prioritization.preprocessing;

import com.melnevo.service.testimpact.ITestDataRetriever;

public abstract class TestPrioritizationPreprocessingStepBase implements ITestPrioritizationPreprocessingStep {
	protected final ITestDataRetriever dataRetriever;

	public TestPrioritizationPreprocessingStepBase(ITestDataRetriever dataRetriever) {
		this.dataRetriever = dataRetriever;
	}

}
