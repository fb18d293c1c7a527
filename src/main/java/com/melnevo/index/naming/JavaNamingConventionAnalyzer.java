/*
 * Applies the base class's naming checks to Java with no overrides.
 */
package com.melnevo.index.naming;

import eu.galriro.check.framework.scanner.ELanguage;

/** {@link NamingConventionAnalyzer} for Java. */
public class JavaNamingConventionAnalyzer extends NamingConventionAnalyzer {

	/** Constructor. */
	public JavaNamingConventionAnalyzer() {
		// Picks the parser for parameter and variable names and labels findings.
		super(ELanguage.JAVA);
	}
}
