package com.melnevo.service.testimpact.prioritization;

import java.util.Arrays;
import java.util.Set;
import java.util.function.Predicate;

/** The reasons why a test was selected by test impact analysis. */
public enum ETestSelectionReason {

	/** The test was added or its code was modified. */
	ADDED_OR_MODIFIED_TEST,

	/** The test failed in its last execution. */
	PREVIOUSLY_FAILED,

	/** The test was skipped in its last execution. */
	PREVIOUSLY_SKIPPED,

	/** The test covers changed code. */
	COVERS_CHANGES,

	/** The test covers code that was deleted. */
	COVERS_DELETED,

	/** The test covers only other, unchanged code. */
	COVERS_OTHER;

	/**
	 * Returns a filter that accepts tests (or test clusters) that have at least one of the given
	 * selection reasons.
	 */
	public static <T extends IPrioritizableTests> Predicate<T> containsAnyFilter(ETestSelectionReason... reasons) {
		Set<ETestSelectionReason> wantedReasons = Set.copyOf(Arrays.asList(reasons));
		return tests -> tests.getSelectionReasons().stream().anyMatch(wantedReasons::contains);
	}
}
