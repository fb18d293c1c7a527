package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.service.testimpact.MinimizationProgressCallback;
import com.melnevo.service.testimpact.prioritization.IPrioritizableTests;

import java.util.Collection;
import java.util.List;

/**
 * Does not prioritize at all, but just returns the tests in the order they were provided to the prioritization engine.
 */
public class NoPrioritizationStrategy extends NonRoundBasedTestPrioritizationStrategyBase {

	public NoPrioritizationStrategy(MinimizationProgressCallback progressCallback) {
		super(progressCallback);
	}

	/**
	 * Returns the tests in the order they were provided
	 */
	@Override
	public <T extends IPrioritizableTests> List<T> orderMultipleTests(Collection<T> relevantTests) {
		// The stream keeps the encounter order of the given collection. The returned list is
		// unmodifiable.
		return relevantTests.stream().toList();
	}

}
