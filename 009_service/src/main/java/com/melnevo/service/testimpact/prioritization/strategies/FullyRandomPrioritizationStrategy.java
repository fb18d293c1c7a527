/*
 * Orders tests in a fully random sequence that ignores coverage and selection reasons; the
 * inherited non-round-based flow then cuts this order to the runtime budget.
 */
package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.service.testimpact.MinimizationProgressCallback;
import com.melnevo.service.testimpact.prioritization.IPrioritizableTests;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Prioritizes randomly.
 */
public class FullyRandomPrioritizationStrategy extends NonRoundBasedTestPrioritizationStrategyBase {
	public FullyRandomPrioritizationStrategy(MinimizationProgressCallback progressCallback) {
		super(progressCallback);
	}

	@Override
	public <T extends IPrioritizableTests> List<T> orderMultipleTests(Collection<T> relevantTests) {
		List<T> result = new ArrayList<>(relevantTests);
		// Collections.shuffle uses its own default random source, so the order changes from call
		// to call and cannot be reproduced.
		Collections.shuffle(result);
		return result;
	}
}
