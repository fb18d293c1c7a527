/*
 * Binds the generic naming-convention analysis to OScript without overriding any of its checks.
 */
package com.melnevo.index.naming;

import eu.galriro.check.framework.scanner.ELanguage;

/** {@link NamingConventionAnalyzer} for OScript. */
public class OScriptNamingConventionAnalyzer extends NamingConventionAnalyzer {

	public OScriptNamingConventionAnalyzer() {
		super(ELanguage.OSCRIPT);
	}

}
