/*
 * Reports throw statements of specific, non-generic exceptions in C# and VB code; the base class
 * locates the throws and consults these hooks.
 */
package com.melnevo.index.audit.checks;

import eu.galriro.check.base.ThrowExceptionCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.List;

/**
 * General Check for the throw of specific exceptions for CS and VB.
 */
@Check(name = "Throw of specific exception in CS and VB", groupName = "Exception Handling", defaultEnablement = EFindingEnablement.OFF, languages = {
		ELanguage.CS, ELanguage.VB }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class ThrowSpecificExceptionsCSAndVBCheck extends ThrowExceptionCheckBase {

	@Override
	protected String getFindingMessage(List<IToken> name) {
		// The message is fixed and ignores the name tokens passed in.
		return "Throw of specific exception ";
	}

	@Override
	public boolean skipMethod(ShallowEntity method) {
		// No method is exempt, so throws in every method are examined.
		return false;
	}

	@Override
	public boolean createFindingForException(List<IToken> tokens, String exceptionClass) {
		// The C# parser's set of generic exception classes decides the result for both C# and VB
		// files.
		return !LanguageFeatureParser.CS.isGenericExceptionClass(exceptionClass);
	}

}
