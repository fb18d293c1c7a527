package com.melnevo.service.audit.exceptions_hierarchy;

/**
 * Categorizes an exception according to its source (where it was declared):
 * <li>in the core of the programming language
 * <li>in the programming language
 * <li>in a popular library
 * <li>in the source code of the application
 * <li>generated synthetically
 */
public enum EExceptionSource {

	/** Exceptions that are declared at the core of the programming language. */
	CORE_OF_LANGUAGE(true),

	/** Exceptions that are declared in the programming language. */
	LANGUAGE(false),

	/** Exceptions that are declared in some popular library. */
	POPULAR_LIBRARY(false),

	/** Exceptions that are declared in the application source code. */
	APPLICATION_SOURCE_CODE(true),

	/** Exceptions that are generated synthetically. */
	SYNTHETIC_EXCEPTION(false);

	/**
	 * When true, a node without children survives pruning; core-language and application
	 * exceptions stay visible even as leaves.
	 */
	private final boolean keepIfNoChildrenExist;

	private EExceptionSource(boolean keepIfNoChildrenExist) {
		this.keepIfNoChildrenExist = keepIfNoChildrenExist;
	}

	public boolean isKeepIfNoChildrenExist() {
		return keepIfNoChildrenExist;
	}

}
