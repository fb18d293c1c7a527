package com.melnevo.wia;

import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * The kinds of work items, each analyzed as its own natural language. Issues have their own uniform path root;
 * manual test cases are spec items and share the root of spec items.
 */
public enum EWorkItemType {

	/** Issues. */
	ISSUE(ELanguage.NL_ISSUES, UniformPath.EType.ISSUE_ITEM),

	/** Spec items (requirements). */
	SPEC_ITEM(ELanguage.NL_REQUIREMENTS, UniformPath.EType.SPEC_ITEM),

	/** Manual test cases. */
	MANUAL_TEST_CASE(ELanguage.NL_TESTS, UniformPath.EType.SPEC_ITEM);

	/** The language work items of this type are analyzed in. */
	private final ELanguage language;

	/** The type of the uniform paths of work items of this type. */
	private final UniformPath.EType uniformPathType;

	EWorkItemType(ELanguage language, UniformPath.EType uniformPathType) {
		this.language = language;
		this.uniformPathType = uniformPathType;
	}

	/** Returns the language work items of this type are analyzed in. */
	public ELanguage getLanguage() {
		return language;
	}

	/** Returns the type of the uniform paths of work items of this type. */
	public UniformPath.EType getUniformPathType() {
		return uniformPathType;
	}
}
