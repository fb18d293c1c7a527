package com.melnevo.wia;

import eu.galriro.check.framework.scanner.ELanguage;

/** The kinds of work items, each analyzed as its own natural language. */
public enum EWorkItemType {

	/** Issues. */
	ISSUE(ELanguage.NL_ISSUES),

	/** Spec items (requirements). */
	SPEC_ITEM(ELanguage.NL_REQUIREMENTS),

	/** Manual test cases. */
	MANUAL_TEST_CASE(ELanguage.NL_TESTS);

	/** The language work items of this type are analyzed in. */
	private final ELanguage language;

	EWorkItemType(ELanguage language) {
		this.language = language;
	}

	/** Returns the language work items of this type are analyzed in. */
	public ELanguage getLanguage() {
		return language;
	}
}
