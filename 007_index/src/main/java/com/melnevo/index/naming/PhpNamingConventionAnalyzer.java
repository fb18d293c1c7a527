/*
 * Adapts the generic analysis to PHP: method parameters are read from between a method's
 * parentheses, methods whose names match the magic-function set are skipped, and "local variable"
 * statements are sorted into constants, globals or locals.
 */
package com.melnevo.index.naming;

import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.string.StringUtils;

/** {@link NamingConventionAnalyzer} for Php. */
public class PhpNamingConventionAnalyzer extends NamingConventionAnalyzer {

	public PhpNamingConventionAnalyzer() {
		super(ELanguage.PHP);
	}

	/** Method names that should be ignored during analysis. */
	public static final Set<String> PHP_MAGIC_FUNCTIONS = new HashSet<>(
			Arrays.asList("__construct", "__destruct", "__call", "__callStatic", "__get", "__set", "__isset", "__unset",
					"__sleep", "__wakeup", "__toString", "__invoke", "__set_state", "__clone", "__debugInfo"));

	/**
	 * Each variable-name token found between the parentheses of the method's own start tokens is
	 * checked against the method parameter pattern.
	 */
	@Override
	protected void checkMethodParameters(TokenElementInfo element, ShallowEntity entity) {
		List<IToken> variableTokens = ShallowParsingUtils.extractVariableNameTokens(
				TokenStreamUtils.tokensBetween(entity.ownStartTokens(), ETokenType.LPAREN, ETokenType.RPAREN));

		for (IToken token : variableTokens) {
			checkTokenName(element, token, ENamingConventionTokenClass.METHOD_PARAMETERS, methodParameterPattern);
		}
	}

	@Override
	protected boolean isIgnoredMethodType(ShallowEntity entity) {
		// A method with no name is never ignored; otherwise its name is tested against the
		// magic-function set with StringUtils.containsOneOf.
		return entity.getName() != null && StringUtils.containsOneOf(entity.getName(), PHP_MAGIC_FUNCTIONS);
	}

	@Override
	protected void checkStatement(TokenElementInfo element, ShallowEntity entity) {
		// Statements of any other subtype keep the base-class handling, and the return keeps them
		// from also being checked as variables below.
		if (!entity.getSubtype().equals("local variable")) {
			super.checkStatement(element, entity);
			return;
		}

		for (IToken token : ShallowParsingUtils.extractVariableNameTokens(entity.includedTokens())) {
			// The combined test comes first because a global constant would otherwise fall into
			// the isGlobal branch and be checked as a global variable; non-global statements
			// always go to the local-variable pattern.
			if (isGlobal(entity) && isConstant(entity)) {
				checkTokenName(element, token, ENamingConventionTokenClass.CONSTANTS, constantPattern);
			} else if (isGlobal(entity)) {
				checkTokenName(element, token, ENamingConventionTokenClass.GLOBAL_VARIABLES, globalVariablePattern);
			} else {
				checkTokenName(element, token, ENamingConventionTokenClass.LOCAL_VARIABLES, localVariablePattern);
			}
		}
	}
}
