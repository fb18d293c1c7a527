package com.melnevo.index.tests.extractor.cmockatest;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/** The keywords to mark CMocka tests. */
public enum CMockaTestKeyword {
	CMOCKA_MAIN_TEST, CMOCKA_MAIN_TEST_NOSTATE;

	/** Returns the values represented as set of strings. */
	public static Set<String> valuesAsSet() {
		// Relies on the default toString, which is the constant name, so each constant must be
		// spelled exactly like the macro it stands for.
		return Arrays.stream(CMockaTestKeyword.values()).map(CMockaTestKeyword::toString).collect(Collectors.toSet());
	}
}
