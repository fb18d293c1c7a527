/*
 * Flags catch clauses whose caught type is a specific exception rather than a generic one, for
 * Java, C#, Objective-C and Objective-C++. The base class supplies the caught class name and asks
 * this class whether to report it and what message to use.
 */
package com.melnevo.index.audit.checks;

import eu.galriro.check.clike.CatchExceptionCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.Optional;

/** Checks for Catch of specific exception. */
@Check(name = "Catch of specific exception", groupName = "Exception Handling", defaultEnablement = EFindingEnablement.OFF, languages = {
		ELanguage.JAVA, ELanguage.CS, ELanguage.OBJECTIVE_C,
		ELanguage.OBJECTIVE_CPP }, parameters = {
				ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class CatchSpecificExceptionCheck extends CatchExceptionCheckBase {

	@Override
	protected boolean createFindingForException(Optional<String> exceptionClassName, ShallowEntity entity)
			throws CheckException {

		// A catch clause without a recognizable class name is never reported.
		if (exceptionClassName.isEmpty()) {
			return false;
		}

		// The parser for the current file's language decides whether the class is generic; both
		// Objective-C variants share one parser, and any other language raises a CheckException.
		switch (context.getLanguage()) {
		case JAVA:
			return !LanguageFeatureParser.JAVA.isGenericExceptionClass(exceptionClassName.get());
		case CS:
			return !LanguageFeatureParser.CS.isGenericExceptionClass(exceptionClassName.get());
		case OBJECTIVE_C:
		case OBJECTIVE_CPP:
			return !LanguageFeatureParser.OBJECTIVE_C.isGenericExceptionClass(exceptionClassName.get());
		default:
			throw new CheckException("Unsupported Language in CatchHighLevelExceptionCheck: " + context.getLanguage());
		}

	}

	@Override
	protected String getFindingMessage(Optional<String> caughtExceptionName) {
		// Calls get() without checking, so an empty name here would throw NoSuchElementException.
		return "Catch clause catches specific exception `" + caughtExceptionName.get() + "`";
	}

}
