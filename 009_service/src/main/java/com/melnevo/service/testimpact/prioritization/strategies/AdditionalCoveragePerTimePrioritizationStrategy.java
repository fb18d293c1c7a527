package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.service.testimpact.MinimizationProgressCallback;
import com.melnevo.service.testimpact.prioritization.IPrioritizableTests;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * <p>
 * Prioritizes tests based on the number of not yet covered methods and their estimated test duration, selecting the next test (by rank) to
 * be the one that covers most yet uncovered methods per millisecond runtime.
 * </p>
 * <p>
 * Tests that only cover already previously covered methods still get a small contribution instead of none. This allows appending tests
 * to the returned test order that on their own reach no additional coverage.
 * </p>
 */
public class AdditionalCoveragePerTimePrioritizationStrategy extends CoverageRoundBasedTestPrioritizationStrategyBase {

	/**
	 * The increase of the individual score per method that was not covered previously but is covered by the current test now.
	 */
	private static final double FACTOR_FOR_ADDITIONAL_COVERAGE = 5000.;

	/**
	 * The increase of the individual score per covered method that does not count as additional coverage. This is increased
	 * from 0 to ensure that really all tests get a rank.
	 */
	private static final double FACTOR_FOR_NON_ADDITIONAL_COVERAGE = 1;

	/**
	 * Constant increase to the coverage contribution of every test.
	 */
	private static final int COVERAGE_CONTRIBUTION_CONSTANT = 1;

	/**
	 * If no duration is known for a test, we assume this will be used
	 */
	private static final long ASSUMED_TEST_DURATION_IN_MS_IF_UNKNOWN = 10_000;

	/**
	 * Used as lower bound for the test duration, since the score would otherwise be infinity for tests with a duration of zero.
	 */
	private static final int MIN_REALISTIC_TEST_DURATION_IN_MS = 1;

	public AdditionalCoveragePerTimePrioritizationStrategy(MinimizationProgressCallback progressCallback) {
		super(progressCallback);
	}

	@Override
	protected <T extends IPrioritizableTests> double computeCurrentTestScore(T test) {

		// Tests without a known duration are treated as taking 10 seconds, so they rank below fast
		// tests with equal coverage.
		return computeCoveragePerTimeUnit(test.getDurationInMs(ASSUMED_TEST_DURATION_IN_MS_IF_UNKNOWN),
				test.getNumberOfCurrentAdditionallyCoveredMethods(), test.getNumberOfCoveredMethods());
	}

	/**
	 * The score is the weighted coverage per millisecond. Example: 2 new and 3 old covered methods
	 * in 500 ms give (2*5000 + 3*1 + 1) / 500 = 20.008.
	 */
	protected static double computeCoveragePerTimeUnit(double testDurationInMs,
													   double currentAdditionalCoveredMethodsWeight,
													   double allCoveredMethodsWeight) {

		// The additional methods are a subset of all covered methods, so their weight can never
		// exceed the total.
		CCSMAssert.isTrue(currentAdditionalCoveredMethodsWeight <= allCoveredMethodsWeight, "Invalid method weights");

		double otherCoveredMethodWeight = allCoveredMethodsWeight - currentAdditionalCoveredMethodsWeight;

		// The constant term keeps the score above zero even for a test with no coverage, so every
		// test can still be ranked and appended.
		double coverageContribution = FACTOR_FOR_ADDITIONAL_COVERAGE * currentAdditionalCoveredMethodsWeight +
				FACTOR_FOR_NON_ADDITIONAL_COVERAGE * otherCoveredMethodWeight + COVERAGE_CONTRIBUTION_CONSTANT;

		// A duration of zero or below is clamped to 1 ms, which avoids division by zero and
		// negative scores.
		double durationInMs = Math.max(MIN_REALISTIC_TEST_DURATION_IN_MS, testDurationInMs);

		return coverageContribution / durationInMs;
	}

}
