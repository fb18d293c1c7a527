/*
 * Defines how a strategy orders tests or test clusters against a set of changed methods,
 * optionally under a runtime budget. orderTests handles zero or one element itself. Otherwise it
 * hands the work to orderMultipleTests, passing a callback from budgetPrioritizationCallback. That
 * callback reorders the tests inside a cluster with the budget that remains, by calling orderTests
 * again on the cluster's tests. loadFurtherData receives the preprocessing step manager together
 * with the tests to be ordered.
 */
package com.melnevo.service.testimpact.prioritization;

import com.google.common.collect.Iterables;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.service.testimpact.prioritization.preprocessing.PreprocessingStepManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;

public interface ITestPrioritizationStrategy {

	long DEFAULT_TEST_DURATION = 10000L;

	/**
	 * Orders a list of {@link IPrioritizableTests}s according to this
	 * strategy.
	 *
	 * @param testsToPrioritize                     tests to prioritize
	 * @param methodLocationsChangedByCodeChanges   code changes represented
	 *                                              as {@link MethodId}s
	 * @param higherLevelTestManagementRuntimeLimit runtime budget to prioritize under, or null if
	 *                                              no limit applies.
	 * @return ordered {@link IPrioritizableTests}s
	 */
	<T extends IPrioritizableTests> List<T> orderMultipleTests(
			Collection<T> testsToPrioritize,
			Set<MethodId> methodLocationsChangedByCodeChanges,
			@Nullable Long higherLevelTestManagementRuntimeLimit,
			PrioritizeUnderBudgetCallback<T> prioritizeUnderBudgetCallback
	)
			throws InterruptedException, StorageException;

	default <T extends IPrioritizableTests> List<T> orderTests(
			Collection<T> testsToPrioritize,
			Set<MethodId> methodLocationsChangedByCodeChanges,
			@Nullable Long higherLevelTestManagementRuntimeLimit
	)
			throws InterruptedException, StorageException {
		// With one element no ordering is needed, so it just gets rank 1, and an empty collection
		// yields an empty list; either way a new list is returned, not the caller's collection.
		if (testsToPrioritize.size() <= 1) {
			if (testsToPrioritize.size() == 1) {
				// set rank of single test/cluster to 1
				Iterables.getOnlyElement(testsToPrioritize).setRank(1);
			}
			return new ArrayList<>(testsToPrioritize);
		}

		return orderMultipleTests(testsToPrioritize, methodLocationsChangedByCodeChanges,
				higherLevelTestManagementRuntimeLimit, budgetPrioritizationCallback(methodLocationsChangedByCodeChanges)
		);
	}

	default <T extends IPrioritizableTests> PrioritizeUnderBudgetCallback<T> budgetPrioritizationCallback(
			Set<MethodId> methodLocationsChangedByCodeChanges
	) {
		// Elements that are not clusters come back unchanged; a cluster has its own tests ordered
		// under the remaining budget, where a null budget means no limit.
		return (test, remainingBudget) -> {
			if (test instanceof PrioritizableTestCluster) {
				PrioritizableTestCluster testCluster = (PrioritizableTestCluster) test;
				List<PrioritizableTest> prioritizedTestsInCluster = orderTests(
						testCluster.getTests(),
						methodLocationsChangedByCodeChanges,
						remainingBudget
				);
				// Each test's additionally covered methods are reset after ordering, before the
				// cluster is updated from the ordered list and the changed methods.
				prioritizedTestsInCluster.forEach(PrioritizableTestBase::resetCurrentAdditionallyCoveredMethods);
				testCluster.updateTestsInCluster(prioritizedTestsInCluster, methodLocationsChangedByCodeChanges);
			}
			return test;
		};
	}


	void loadFurtherData(PreprocessingStepManager preprocessingStepManager, Set<PrioritizableTest> testsToPrioritize)
			throws StorageException;
}
