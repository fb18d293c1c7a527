package com.melnevo.index.testimpact;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Enumeration of different strategies for sorting tests based on some heuristic to find regressions as fast as
 * possible.
 */
@ExportToTypeScript
public enum ETestPrioritizationStrategy {

	/** Orders the tests as received from the user / test runner. */
	NONE,
	/** Randomly prioritizes tests. */
	FULLY_RANDOM,
	/** Randomly prioritizes tests, with tests with changed coverage first. */
	RANDOM_BUT_IMPACTED_FIRST,
	/** Greedily prioritizes tests according to their additional coverage per time ratio. */
	ADDITIONAL_COVERAGE_PER_TIME,
	/** @see #ADDITIONAL_COVERAGE_PER_TIME */
	CHEAP_ADDITIONAL_COVERAGE_PER_TIME;

	/** The default test prioritization strategy. */
	public static ETestPrioritizationStrategy getDefault() {
		// The greedy coverage-per-time ordering is what callers receive when no strategy is
		// chosen.
		return ADDITIONAL_COVERAGE_PER_TIME;
	}
}
