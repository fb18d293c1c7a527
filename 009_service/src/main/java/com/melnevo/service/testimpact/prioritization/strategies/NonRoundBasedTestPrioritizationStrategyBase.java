package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.index.testimpact.MethodId;
import com.melnevo.service.testimpact.MinimizationProgressCallback;
import com.melnevo.service.testimpact.prioritization.IPrioritizableTests;
import com.melnevo.service.testimpact.prioritization.PrioritizeUnderBudgetCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * <p>
 * Abstract base class for {@link com.melnevo.service.testimpact.prioritization.ITestPrioritizationStrategy}s that support
 * <ul>
 *     <li>time restriction</li>
 *     <li>running all impacted tests multiple times</li>
 * </ul>
 * </p>
 * <p>
 * All strategy classes derived from this one will first prioritize the provided tests in one go, and then
 * skip tests that do not fit into the remaining budget according to their estimated duration.
 * </p>
 */
public abstract class NonRoundBasedTestPrioritizationStrategyBase extends TestPrioritizationStrategyBase {

	public NonRoundBasedTestPrioritizationStrategyBase(MinimizationProgressCallback progressCallback) {
		super(progressCallback);
	}

	/** Orders the passed tests into an execution priority order. The highest priority tests go first. */
	abstract <T extends IPrioritizableTests> List<T> orderMultipleTests(Collection<T> relevantTests);

	@Override
	public <T extends IPrioritizableTests> List<T> orderMultipleTests(Collection<T> relevantTests,
																	  Set<MethodId> methodsToTest,
																	  @Nullable Long maxTestSuiteRuntimeMs,
																	  PrioritizeUnderBudgetCallback<T> budgetCallback)
			throws InterruptedException, StorageException {

		// All tests are ordered first; the budget is then applied in a single pass over that
		// order.
		List<T> orderedTests = orderMultipleTests(relevantTests);
		return getOrderedTestsUntilBudgetExceeded(orderedTests, maxTestSuiteRuntimeMs, budgetCallback);
	}

	/**
	 * Returns a subset of the tests that fits the budget constraint. The passed tests should be already
	 * ordered by their importance (rank)
	 */
	private static <T extends IPrioritizableTests> List<T> getOrderedTestsUntilBudgetExceeded(List<T> orderedTests,
																							   Long maxTestSuiteRuntimeMs,
																							   PrioritizeUnderBudgetCallback<T> budgetCallback) throws InterruptedException, StorageException {
		// A null budget means no limit.
		if (maxTestSuiteRuntimeMs == null) {
			// Without a budget, all tests are returned
			return orderedTests.stream().toList();
		}

		// Build a prioritized sub list of tests by looping over them and skipping the tests that do not fit into the
		// remaining budget with their est. runtime.
		List<T> timeBoxedOrderedTests = new ArrayList<>();
		long remainingBudget = maxTestSuiteRuntimeMs;
		for (T element : orderedTests) {
			// The callback may swap in a different test, so the duration is read from the returned
			// element.
			element = budgetCallback.prioritizeTests(element, remainingBudget);

			long testDuration = element.getDurationInMs(10_000L);
			// A test that does not fit is skipped rather than ending the loop, so shorter tests
			// later in the order can still fill the rest of the budget.
			if (remainingBudget < testDuration) {
				continue;
			}

			remainingBudget -= testDuration;
			timeBoxedOrderedTests.add(element);

			if (remainingBudget == 0L) {
				break;
			}
		}
		return timeBoxedOrderedTests;
	}

}
