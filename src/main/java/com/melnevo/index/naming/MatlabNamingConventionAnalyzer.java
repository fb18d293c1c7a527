/*
 * Checks MATLAB names using only the base analyzer's logic, unchanged.
 */
package com.melnevo.index.naming;

import eu.galriro.check.framework.scanner.ELanguage;

/** {@link NamingConventionAnalyzer} for MATLAB. */
public class MatlabNamingConventionAnalyzer extends NamingConventionAnalyzer {

	/** Constructor. */
	public MatlabNamingConventionAnalyzer() {
		// Language chooses the name parser, if any, and tags every finding.
		super(ELanguage.MATLAB);
	}
}
