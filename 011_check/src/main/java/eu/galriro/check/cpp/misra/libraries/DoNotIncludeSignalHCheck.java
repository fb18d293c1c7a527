/*
 * Reports every #include of signal.h, quoted or angle-bracketed, through the shared include check.
 */
package eu.galriro.check.cpp.misra.libraries;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;

/**
 * <signal.h> shall not be used.
 */
@Check(id = "cqse-do-not-include-signal-h", languages = { ELanguage.CPP, ELanguage.CPP_MS_CLI,
	ELanguage.C }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class DoNotIncludeSignalHCheck extends DoNotUseIncludeCheckBase {
	
	@Override
	protected String getIllegalHeaderFileName() {
		// Bare name, because the base wraps it in quotes or angle brackets before matching.
		return "signal.h";
	}

}
