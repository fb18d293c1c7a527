package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.index.testimpact.MethodId;
import com.melnevo.service.testimpact.MinimizationProgressCallback;
import com.melnevo.service.testimpact.prioritization.ETestSelectionReason;
import com.melnevo.service.testimpact.prioritization.IPrioritizableTests;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;
import com.melnevo.service.testimpact.prioritization.PrioritizeUnderBudgetCallback;
import com.melnevo.service.testimpact.prioritization.preprocessing.LoadAllCoveredMethodsStep;
import com.melnevo.service.testimpact.prioritization.preprocessing.LoadTestDurationStep;
import com.melnevo.service.testimpact.prioritization.preprocessing.PreprocessingStepManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * <p>
 * Abstract base class for {@link com.melnevo.service.testimpact.prioritization.ITestPrioritizationStrategy}s based on coverage in method selections with support for
 * <ul>
 *     <li>running failed/skipped, newly added/changed and coverage in deleted functionality tests first</li>
 *     <li>time restriction</li>
 *     <li>running all impacted tests multiple times</li>
 * </ul>
 * </p>
 * <p>
 * This class is coupled to the idea of multiple rounds in prioritization, which contain only one type of {@link ETestSelectionReason}.
 * </p>
 */
public abstract class CoverageRoundBasedTestPrioritizationStrategyBase extends RoundBasedTestPrioritizationStrategyBase {

	/**
	 * Contains the union set of methods that are covered by any test scheduled for execution in this round.
	 */
	private Set<MethodId> methodsCoveredInRound;

	/**
	 * Contains the union set of methods that are covered by any test scheduled for execution previously or in the current round.
	 */
	private final Set<MethodId> methodsCoveredInTotal = new HashSet<>();

	public CoverageRoundBasedTestPrioritizationStrategyBase(MinimizationProgressCallback progressCallback) {
		super(progressCallback);
	}

	@Override
	public void loadFurtherData(PreprocessingStepManager preprocessingStepManager, Set<PrioritizableTest> tests)
			throws StorageException {

		// All covered methods required for local coverage contribution computation
		preprocessingStepManager.getStep(LoadAllCoveredMethodsStep.class)
				.execute(tests);

		// Test duration still required for budget checking
		preprocessingStepManager.getStep(LoadTestDurationStep.class)
				.execute(tests);
	}

	@Override
	public <T extends IPrioritizableTests> List<T> orderMultipleTests(Collection<T> relevantTests, Set<MethodId> methodsToTest,
																	  @Nullable Long maxTestSuiteRuntimeMs,
																	  PrioritizeUnderBudgetCallback<T> budgetCallback)
			throws InterruptedException, StorageException {
		// Each test must start with its full set of coverable target methods before the rounds
		// begin, since later rounds only remove from or reset this set.
		relevantTests.forEach(test -> test.initAdditionallyCoveredMethods(methodsToTest));
		return super.orderMultipleTests(relevantTests, methodsToTest, maxTestSuiteRuntimeMs, budgetCallback);
	}

	@Override
	protected <T extends IPrioritizableTests> Set<T> filterAvailableTests(Set<T> availableTests,
																		  ERoundState roundState) {
		// The LinkedHashSet keeps the order by identifier, so selection stays deterministic.
		Set<T> filteredTests = CollectionUtils.filterToSet(availableTests,
				ETestSelectionReason.containsAnyFilter(roundState.getRelevantTestSelectionReason()), LinkedHashSet::new);
		// If the final round has no matching tests, every remaining test is taken instead, so no
		// test is left unranked.
		if (filteredTests.isEmpty() && roundState.isEndState()) {
			// In the last round we know that we won't have any other reason so if we did not reach-termination yet
			// select all remaining tests. We do not to this in earlier rounds to have a better distinction on which
			// round a test is selected in.
			return availableTests;
		}
		return filteredTests;
	}

	@Override
	protected <T extends IPrioritizableTests> void updateTestInfosBeforePrioritizationRound(Set<T> availableTests,
																							ERoundState roundState) {
		// Round coverage starts empty each round, while total coverage is kept across rounds.
		methodsCoveredInRound = new HashSet<>();

		if (roundState.isCoverageBasedPrioritizationRound()) {
			// The current additional coverage is reset only while tests covering changes remain;
			// otherwise it is left as it is.
			boolean testsCoveringChangesRemain =
					availableTests.stream().anyMatch(ETestSelectionReason.containsAnyFilter(ETestSelectionReason.COVERS_CHANGES));

			if (testsCoveringChangesRemain) {
				// Tests covering changes remain -> the number of current additional coverage makes sense
				availableTests.forEach(IPrioritizableTests::resetCurrentAdditionallyCoveredMethods);
			}
		}

		// The superclass recomputes scores, so the reset must happen first.
		super.updateTestInfosBeforePrioritizationRound(availableTests, roundState);
	}

	@Override
	protected <T extends IPrioritizableTests> void updateTestInfosAfterTestSelection(Set<T> availableTests, T selectedTest,
																					 ERoundState roundState) {
		// Only methods new to this round are removed from the other tests. The total set decides
		// how many methods the selected test adds overall.
		ArrayList<MethodId> newlyCoveredMethods = new ArrayList<>();
		for (MethodId coveredMethod : selectedTest.getCoveredChangedMethods()) {
			if (methodsCoveredInRound.add(coveredMethod)) {
				newlyCoveredMethods.add(coveredMethod);
			}
			if (methodsCoveredInTotal.add(coveredMethod)) {
				selectedTest.incrementNumberOfAdditionallyCoveredMethods();
			}
		}
		for (T test : availableTests) {
			test.removeFromCurrentAdditionallyCoveredMethods(newlyCoveredMethods);
		}

		// Scores are recomputed only after the removal, so they reflect the reduced additional
		// coverage.
		super.updateTestInfosAfterTestSelection(availableTests, selectedTest, roundState);
	}

	@Override
	protected <T extends IPrioritizableTests> boolean shouldAbortPrioritizationRound(Set<T> availableTests,
																					 ERoundState roundState) {
		if (!roundState.isCoverageBasedPrioritizationRound()) {
			// Only scheduling rounds based on local coverage contribution in the corresponding rounds
			return false;
		}
		boolean anyAdditionallyCoverable = availableTests.stream()
				.anyMatch(t -> t.getNumberOfCurrentAdditionallyCoveredMethods() > 0L);
		// In the exhaustion round, once no test adds coverage, the coverage is reset and the round
		// goes on with a fresh pass over the remaining tests.
		if (!anyAdditionallyCoverable && roundState == ERoundState.ROUND_COVER_CHANGES_TO_EXHAUSTION) {
			// In this round the contribution is sub-set specific meaning that tests that have no coverage
			// contribution at one point could still have a coverage contribution when other tests whose coverage
			// also counts are now just missing now. So we reset the coverage whenever we exhaust the test suite
			// in this particular round.
			availableTests.forEach(IPrioritizableTests::resetCurrentAdditionallyCoveredMethods);
		}
		// Only the "once" round ends when nothing more can be covered.
		return !anyAdditionallyCoverable && roundState == ERoundState.ROUND_COVER_CHANGES_ONCE;
	}
}
