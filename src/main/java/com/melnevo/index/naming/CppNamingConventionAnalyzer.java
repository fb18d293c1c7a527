/*
 * Applies the base class's naming checks to C++ without any overrides.
 */
package com.melnevo.index.naming;

import eu.galriro.check.framework.scanner.ELanguage;

/** {@link NamingConventionAnalyzer} for C++. */
public class CppNamingConventionAnalyzer extends NamingConventionAnalyzer {

	/** Constructor. */
	public CppNamingConventionAnalyzer() {
		// Decides which parameter and variable name parser is used, and tags findings.
		super(ELanguage.CPP);
	}
}
