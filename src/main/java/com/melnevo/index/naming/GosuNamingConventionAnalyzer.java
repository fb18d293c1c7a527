/*
 * Runs the inherited naming checks for Gosu, adding only the language.
 */
package com.melnevo.index.naming;

import eu.galriro.check.framework.scanner.ELanguage;

/** {@link NamingConventionAnalyzer} for Gosu. */
public class GosuNamingConventionAnalyzer extends NamingConventionAnalyzer {

	/** Constructor. */
	public GosuNamingConventionAnalyzer() {
		// Without a C-like parser for the language, parameters are split from raw tokens.
		super(ELanguage.GOSU);
	}
}
