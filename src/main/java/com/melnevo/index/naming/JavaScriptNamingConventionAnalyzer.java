/*
 * Runs the inherited naming checks for JavaScript, with nothing overridden.
 */
package com.melnevo.index.naming;

import eu.galriro.check.framework.scanner.ELanguage;

/** {@link NamingConventionAnalyzer} for JavaScript. */
public class JavaScriptNamingConventionAnalyzer extends NamingConventionAnalyzer {

	/** Constructor. */
	public JavaScriptNamingConventionAnalyzer() {
		// The language selects the name parser, and its name labels each finding created.
		super(ELanguage.JAVASCRIPT);
	}
}
