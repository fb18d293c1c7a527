package com.melnevo.index.tests.extractor.googletest;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/** The keywords to mark Google tests. */
public enum GoogleTestKeyword {
	TEST, TEST_P, TEST_F;

	/** Returns the values represented as set of strings. */
	public static Set<String> valuesAsSet() {
		// Uses the constant names as the macro names, so renaming a constant changes which macro
		// is matched.
		return Arrays.stream(GoogleTestKeyword.values()).map(GoogleTestKeyword::toString).collect(Collectors.toSet());
	}
}
