package org.solmerio.engine.index.shared.tests;

import java.util.Arrays;
import java.util.List;

/**
 * The result of a test execution. The constants are ordered from best to worst; their ordinals are
 * stored in indexes, so the order must not change and new constants go to the end.
 */
public enum ETestExecutionResult {

	/** The test was successful. */
	PASSED("passed"),

	/** The test was marked as ignored or inactive. */
	IGNORED("ignored"),

	/** The test was skipped, e.g. because a dependency failed. */
	SKIPPED("skipped"),

	/** The test failed. */
	FAILURE("failure"),

	/** The test produced an unexpected error. */
	ERROR("error"),

	/** The test ran, but its outcome could not be determined. */
	INCONCLUSIVE("inconclusive");

	/** The name shown to users, the constant's name in lower case. */
	private final String readableName;

	ETestExecutionResult(String readableName) {
		this.readableName = readableName;
	}

	/** Returns the readable names of all results, in declaration order. */
	public static List<String> getReadableNames() {
		return Arrays.stream(values()).map(result -> result.readableName).toList();
	}

	/** Returns the better of the two results, i.e. the one declared first. */
	public static ETestExecutionResult best(ETestExecutionResult result1, ETestExecutionResult result2) {
		if (result2.ordinal() < result1.ordinal()) {
			return result2;
		}
		return result1;
	}

	/** Returns the worse of the two results, i.e. the one declared last. */
	public static ETestExecutionResult worst(ETestExecutionResult result1, ETestExecutionResult result2) {
		if (result2.ordinal() > result1.ordinal()) {
			return result2;
		}
		return result1;
	}
}
