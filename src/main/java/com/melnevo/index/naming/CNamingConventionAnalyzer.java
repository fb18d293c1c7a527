/*
 * Runs the inherited naming checks for C unchanged, adding only the language.
 */
package com.melnevo.index.naming;

import eu.galriro.check.framework.scanner.ELanguage;

/** {@link NamingConventionAnalyzer} for C. */
public class CNamingConventionAnalyzer extends NamingConventionAnalyzer {

	/** Constructor. */
	public CNamingConventionAnalyzer() {
		// The language selects the name parser and labels each finding.
		super(ELanguage.C);
	}
}
