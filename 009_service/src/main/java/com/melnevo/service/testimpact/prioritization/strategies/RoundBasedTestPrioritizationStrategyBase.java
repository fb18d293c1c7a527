package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.index.testimpact.MethodId;
import com.melnevo.service.testimpact.MinimizationProgressCallback;
import com.melnevo.service.testimpact.prioritization.IPrioritizableTests;
import com.melnevo.service.testimpact.prioritization.PrioritizeUnderBudgetCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * <p>
 * Abstract base class for round-based {@link com.melnevo.service.testimpact.prioritization.ITestPrioritizationStrategy}s with support for
 * <ul>
 *     <li>running failed/skipped, newly added/changed and coverage in deleted functionality tests first</li>
 *     <li>time restriction</li>
 *     <li>running all impacted tests multiple times</li>
 * </ul>
 * </p>
 * <p>
 * This class is coupled to the idea of multiple rounds in prioritization, which contain only one type of
 * {@link com.melnevo.service.testimpact.prioritization.ETestSelectionReason}.
 * </p>
 */
public abstract class RoundBasedTestPrioritizationStrategyBase extends TestPrioritizationStrategyBase {

	public RoundBasedTestPrioritizationStrategyBase(MinimizationProgressCallback progressCallback) {
		super(progressCallback);
	}

	@Override
	public <T extends IPrioritizableTests> List<T> orderMultipleTests(Collection<T> relevantTests, Set<MethodId> methodsToTest,
																	  @Nullable Long maxTestSuiteRuntimeMs,
																	  PrioritizeUnderBudgetCallback<T> budgetCallback)
			throws InterruptedException, StorageException {

		// Rank ties are broken by the order of this set, since the highest-score search keeps the
		// first test it finds.
		List<T> result = new ArrayList<>();
		// We use a linked hash set with a by-identifier-ordered list to ensure that the tests are ordered deterministically
		Set<T> remainingTests = new LinkedHashSet<>(
				relevantTests.stream().sorted(Comparator.comparing(IPrioritizableTests::getIdentifier)).toList());
		Long remainingBudget = maxTestSuiteRuntimeMs;

		ERoundState roundState = ERoundState.startState();

		try (MinimizationProgressCallback ignore = progressCallback.processStarts("Prioritizing Tests")) {
			int initialNumberOfTests = remainingTests.size();
			progressCallback.setProcessMaxSteps(initialNumberOfTests);

			// Continue prioritization as long as there are remaining end-states/tests
			while (!roundState.isEndState() || !remainingTests.isEmpty()) {
				Pair<List<T>, Long> prioritizedTestsOfThisRound =
						performPrioritizationRound(remainingTests, roundState, result.size(), remainingBudget, budgetCallback);

				List<T> testsInCurrentPrioritizationRound = prioritizedTestsOfThisRound.getFirst();
				remainingBudget = prioritizedTestsOfThisRound.getSecond();

				result.addAll(testsInCurrentPrioritizationRound);
				testsInCurrentPrioritizationRound.forEach(remainingTests::remove);

				// A null budget means no limit. A budget of exactly zero stops all further rounds.
				if (remainingBudget != null && remainingBudget == 0 ||
						shouldAbortTestPrioritization(roundState, testsInCurrentPrioritizationRound)) {
					// Budget exhausted or round is empty while all following ones must be empty too
					break;
				}

				roundState = roundState.nextState();
			}

			return result;
		}
	}

	private static <T extends IPrioritizableTests> boolean shouldAbortTestPrioritization(ERoundState roundState,
																						 List<T> prioritizedTestsOfThisRound) {
		// An empty round ends prioritization only in the end state; earlier empty rounds just move
		// on to the next state.
		return prioritizedTestsOfThisRound.isEmpty() && roundState.isEndState();
	}

	private <T extends IPrioritizableTests> Pair<List<T>, Long> performPrioritizationRound(Set<T> availableTests,
																						   ERoundState roundState,
																						   int rankOffset,
																						   @Nullable Long remainingBudget,
																						   PrioritizeUnderBudgetCallback<T> budgetCallback)
			throws InterruptedException, StorageException {

		List<T> result = new ArrayList<>();

		// The filtered set may be the caller's own set, so later removals can also affect
		// remainingTests, which the caller cleans up as well.
		availableTests = filterAvailableTests(availableTests, roundState);

		updateTestInfosBeforePrioritizationRound(availableTests, roundState);

		while (!availableTests.isEmpty() && (remainingBudget == null || remainingBudget > 0) &&
				!shouldAbortPrioritizationRound(availableTests, roundState)) {
			T selectedTest = selectNextTestInPrioritizationRound(availableTests);
			selectedTest = budgetCallback.prioritizeTests(selectedTest, remainingBudget);

			if (remainingBudget != null) {
				long selectedTestDuration = selectedTest.getDurationInMs(10_000L);
				// A test that does not fit is dropped from this round without a rank and can come
				// back in a later round.
				if (remainingBudget < selectedTestDuration) {
					availableTests.remove(selectedTest);
					continue;
				}
				remainingBudget -= selectedTestDuration;
			}
			result.add(selectedTest);
			// Ranks start at 1 and continue across rounds by way of the offset.
			selectedTest.setRank(rankOffset + result.size());
			availableTests.remove(selectedTest);

			updateTestInfosAfterTestSelection(availableTests, selectedTest, roundState);

			progressCallback.reportProgress();
		}

		return new Pair<>(result, remainingBudget);
	}

	/**
	 * Given the set of available tests and the current round state, return those that are relevant for the current state.
	 */
	protected <T extends IPrioritizableTests> Set<T> filterAvailableTests(Set<T> availableTests,
																		  ERoundState roundState) {
		return availableTests;
	}

	private static <T extends IPrioritizableTests> T selectNextTestInPrioritizationRound(Set<T> availableTests) {
		return getTestWithHighestScore(availableTests);
	}

	/**
	 * Called when a test is selected. This state computed in the call to this method is used to compute the score
	 * for each test in the next iteration. Override to update other test properties.
	 */
	protected <T extends IPrioritizableTests> void updateTestInfosAfterTestSelection(Set<T> availableTests,
																					 T selectedTest,
																					 ERoundState roundState) {
		updateTestScores(availableTests);
	}

	private <T extends IPrioritizableTests> void updateTestScores(Set<T> availableTests) {
		for (T test : availableTests) {
			double score = computeCurrentTestScore(test);
			test.setCurrentScore(score);
		}
	}

	private static <T extends IPrioritizableTests> T getTestWithHighestScore(Set<T> availableTests) {
		T best = null;
		for (T availableTest : availableTests) {
			// A test replaces the current best only when it scores strictly higher, so on ties the
			// earlier test in the set wins.
			if (best == null || IPrioritizableTests.COMPARATOR_BY_SCORE.compare(availableTest, best) > 0) {
				best = availableTest;
			}
		}
		// Returns null for an empty set; the calling loop never calls this with an empty set.
		return best;
	}

	/**
	 * Before the first selection of a round is processed, this method is called. Used to update the scores of all the tests before the selection of the
	 * next round starts.
	 */
	protected <T extends IPrioritizableTests> void updateTestInfosBeforePrioritizationRound(Set<T> availableTests,
																							ERoundState roundState) {
		// Recompute all scores at the start of each round.
		updateTestScores(availableTests);
	}

	/**
	 * Returns the strategy's score of a test based on its current {@link IPrioritizableTests} representation that is updated after each test selection.
	 */
	protected abstract <T extends IPrioritizableTests> double computeCurrentTestScore(T test);

	/**
	 * Determine at any point during the execution of the inner loop of every round if it should be aborted. During the execution this will be
	 * called: 1) Before any test has been selected. 2) After each test has been  selected but before the **next** test is selected. This way
	 * the method can react to changes that the last test selection had on the state of the available tests. Implementations are free to not
	 * care. Independent of this, the inner loop ends when no available tests remain or the budget is exhausted.
	 */
	protected abstract <T extends IPrioritizableTests> boolean shouldAbortPrioritizationRound(Set<T> availableTests,
																							  ERoundState roundState);

}
