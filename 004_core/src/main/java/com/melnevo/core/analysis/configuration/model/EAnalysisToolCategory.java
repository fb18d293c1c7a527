package com.melnevo.core.analysis.configuration.model;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Categorizes analysis tools.
 * 
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum EAnalysisToolCategory {

	/**
	 * Internal analysis tool (e.g. Melnevo plugin).
	 */
	INTERNAL("Built-in tools"),

	/**
	 * Static analysis of a piece of source code, e.g. AST rules.
	 */
	STATIC_SOURCE_CODE_ANALYSIS("Static analysis (source code based)"),

	/**
	 * Compiler Warnings, i.e. findings emitted by a compiler which are not critical to the compilation, but that
	 * indicate possible errors e.g. uninitialized variables.
	 */
	COMPILER_WARNINGS("Compiler Warnings"),

	/**
	 * Static analysis of a compiled product, e.g. byte code.
	 */
	STATIC_BYTE_CODE_ANALYSIS("Static analysis (byte-code code based)"),

	/**
	 * Code coverage by tests.
	 */
	TEST_COVERAGE("Test coverage");

	/**
	 * Human readable name.
	 */
	private final String name;

	/**
	 * Constructor.
	 */
	EAnalysisToolCategory(String name) {
		// The label is kept in its own field because Enum already declares a final name() method.
		this.name = name;
	}

	/**
	 * Returns the human readable name.
	 */
	public String getName() {
		// This returns the display label, such as "Test coverage", not the constant name.
		return name;
	}

}
