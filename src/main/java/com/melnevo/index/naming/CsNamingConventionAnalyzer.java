/*
 * Checks C# names with the base analyzer's logic, nothing overridden here.
 */
package com.melnevo.index.naming;

import eu.galriro.check.framework.scanner.ELanguage;

/** {@link NamingConventionAnalyzer} for C#. */
public class CsNamingConventionAnalyzer extends NamingConventionAnalyzer {

	/** Constructor. */
	public CsNamingConventionAnalyzer() {
		// Language chooses the name parser, if one exists, and names the findings.
		super(ELanguage.CS);
	}
}
