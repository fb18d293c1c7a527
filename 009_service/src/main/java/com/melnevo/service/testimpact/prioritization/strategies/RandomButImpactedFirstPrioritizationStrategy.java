/*
 * Shuffles tests in two separate groups and puts the impacted group first, so every added,
 * modified or change-covering test comes before every other test whatever the shuffle gives; the
 * inherited flow then applies the runtime budget to this order.
 */
package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.service.testimpact.MinimizationProgressCallback;
import com.melnevo.service.testimpact.prioritization.ETestSelectionReason;
import com.melnevo.service.testimpact.prioritization.IPrioritizableTests;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Random prioritization for newly added, modified and covering changes tests first and all remaining tests afterward.
 */
public class RandomButImpactedFirstPrioritizationStrategy extends NonRoundBasedTestPrioritizationStrategyBase {
	public RandomButImpactedFirstPrioritizationStrategy(MinimizationProgressCallback progressCallback) {
		super(progressCallback);
	}

	@Override
	public <T extends IPrioritizableTests> List<T> orderMultipleTests(Collection<T> relevantTests) {
		// A test is impacted if any of its reasons is ADDED_OR_MODIFIED_TEST or COVERS_CHANGES;
		// for example reasons PREVIOUSLY_FAILED plus COVERS_CHANGES make it impacted,
		// PREVIOUSLY_FAILED alone does not.
		Predicate<T> isImpacted = test -> test.getSelectionReasons().stream()
				.anyMatch(selectionReason -> selectionReason == ETestSelectionReason.ADDED_OR_MODIFIED_TEST ||
						selectionReason == ETestSelectionReason.COVERS_CHANGES);

		List<T> impactedTests = relevantTests.stream().filter(isImpacted).collect(Collectors.toList());
		Collections.shuffle(impactedTests);

		// Filtering by the negated predicate puts each test in exactly one of the two lists.
		List<T> nonImpactedTests = relevantTests.stream().filter(isImpacted.negate()).collect(Collectors.toList());
		Collections.shuffle(nonImpactedTests);

		List<T> result = new ArrayList<>();
		result.addAll(impactedTests);
		result.addAll(nonImpactedTests);

		return result;
	}
}
