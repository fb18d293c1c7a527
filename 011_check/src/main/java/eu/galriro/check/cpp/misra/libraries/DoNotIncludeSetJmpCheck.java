/*
 * Reports every #include of setjmp.h, in quoted or angle-bracket form, through the shared include
 * check.
 */
package eu.galriro.check.cpp.misra.libraries;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;

/**
 * <setjmp.h> shall not be used.
 */
@Check(id = "cqse-do-not-include-set-jmp", languages = { ELanguage.CPP, ELanguage.CPP_MS_CLI,
	ELanguage.C }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class DoNotIncludeSetJmpCheck extends DoNotUseIncludeCheckBase {
	
	/** {@inheritDoc} */
	@Override
	protected String getIllegalHeaderFileName() {
		// Bare name, because the base adds the quotes or angle brackets around it.
		return "setjmp.h";
	}

}
