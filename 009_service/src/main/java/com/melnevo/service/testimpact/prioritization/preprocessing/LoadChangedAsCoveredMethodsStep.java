/*
 * Sets each test's covered methods to its own changed method locations, without querying the
 * retriever it holds like the other steps.
 */
package com.melnevo.service.testimpact.prioritization.preprocessing;

import com.melnevo.service.testimpact.ITestDataRetriever;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;

public class LoadChangedAsCoveredMethodsStep extends TestPrioritizationPreprocessingStepBase {
	public LoadChangedAsCoveredMethodsStep(ITestDataRetriever dataRetriever) {
		super(dataRetriever);
	}

	@Override
	public void execute(Set<PrioritizableTest> tests) throws StorageException {
		for (PrioritizableTest test : tests) {
			test.setCoveredMethods(test.getChangedMethodLocations());
		}
	}
}
