/*
 * Maps each supported language to a table of operator token sets ordered by precedence, from the
 * comma and assignment levels at index 0 to unary and power operators at the end. It pairs that
 * table with bracket token types and wraps both in one of the private records implementing
 * IOperatorInformation. An empty Set.of() level keeps a precedence slot that no token matches.
 * isLanguageSupported checks the same six languages that the private getDefaultOperatorInformation
 * switch handles, so a supported language always gets non-null information and any other gets
 * null. The public overload fixes the brackets and delegates to the private one. The tables are
 * built once with List.of and Set.of and are shared by every returned record.
 */
package org.solmerio.engine.sourcecode.coverage.volume.condition;

import static eu.galriro.check.framework.scanner.ETokenType.*;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Factory to get the operator information for some language.
 */
public class IOperatorInformationFactory {

	/**
	 * Tells whether the given language is supported by the condition coverage
	 * evaluation
	 */
	public static boolean isLanguageSupported(ELanguage language) {
		// Reads SUPPORTED_LANGUAGES, which is initialized when the class is loaded, before any
		// static method runs, even though it is declared below this method.
		return SUPPORTED_LANGUAGES.contains(language);
	}

	/**
	 * Must stay in step with the switch cases in the private getDefaultOperatorInformation: a
	 * language added here but not there would be reported as supported and yet receive null.
	 */
	private static final EnumSet<ELanguage> SUPPORTED_LANGUAGES = EnumSet.of(
			ELanguage.CPP, ELanguage.JAVA, ELanguage.JAVASCRIPT,
			ELanguage.PYTHON, ELanguage.CS, ELanguage.KOTLIN);

	/**
	 * Default implementation of {@link IOperatorInformation}
	 */
	private record OperatorInformation(List<Set<ETokenType>> operatorsByPrecedence,
			List<ETokenType> openingTypes, List<ETokenType> closingTypes)
			implements IOperatorInformation {
	}

	/**
	 * Extension of {@link IOperatorInformation} that supports unary operators
	 */
	private record OperatorInformationWithUnaryOperators(
			List<Set<ETokenType>> operatorsByPrecedence,
			List<ETokenType> openingTypes, List<ETokenType> closingTypes,
			Set<ETokenType> unaryOperators) implements IOperatorInformation {
	}

	/**
	 * Implementation of {@link IOperatorInformation} that only holds the
	 * operator precedences. Not returned by
	 * {@link IOperatorInformationFactory#getDefaultOperatorInformation}; used
	 * for JS.
	 */
	/* package */ record SimpleOperatorInformation(
			List<Set<ETokenType>> operatorsByPrecedence)
			implements IOperatorInformation {
	}

	/**
	 * Returns the {@link IOperatorInformation} for the given language and
	 * configuration
	 */
	private static IOperatorInformation getDefaultOperatorInformation(
			ELanguage language, List<ETokenType> openingTypes,
			List<ETokenType> closingTypes) {
		IOperatorInformation information;
		
		// Each arrow case assigns once and never falls through, and any language without a case
		// ends at the default branch.
		switch (language) {
		// C++ and Java share CLIKE_OPERATORS, whose last level is POWER.
		case CPP, JAVA -> information = new OperatorInformation(CLIKE_OPERATORS,
				openingTypes, closingTypes);
		// JAVASCRIPT_OPERATORS matches the C-like table except that it adds the strict equality
		// tokens to the equality level and drops the POWER level.
		case JAVASCRIPT -> information = new OperatorInformation(JAVASCRIPT_OPERATORS, openingTypes, closingTypes);
		// Python's table has no empty placeholder level, gives NOT a level of its own between
		// ANDAND and OR, and has an IS, IS_NOT, IN, NOT_IN level right after AND.
		case PYTHON -> information = new OperatorInformation(PYTHON_OPERATORS, openingTypes, closingTypes);
		// C# gets the record that also carries unary operators, here PLUS, MINUS, NOT, XOR and
		// COMP. Its table adds DOUBLE_ARROW to the assignment level and a DOUBLE_QUESTION level
		// before OROR.
		case CS -> information = new OperatorInformationWithUnaryOperators(CS_OPERATORS, openingTypes, closingTypes,
				Set.of(PLUS, MINUS, NOT, ETokenType.XOR, COMP));
		// Kotlin's unary set is PLUS, MINUS, NOT and MULT. Its table has two consecutive empty
		// levels and extra levels for DOUBLE_DOT and for AS with SAFE_CAST.
		case KOTLIN -> information = new OperatorInformationWithUnaryOperators(KOTLIN_OPERATORS, openingTypes,
				closingTypes, Set.of(PLUS, MINUS, NOT, MULT));
		// Null is returned for every language outside the six cases, so callers can check
		// isLanguageSupported first.
		default -> information = null;
		}

		return information;
	}

	/**
	 * Returns the {@link IOperatorInformation} for the given language
	 */
	public static IOperatorInformation getDefaultOperatorInformation(
			ELanguage language) {
		// The opening and closing lists are given in matching order: LPAREN with RPAREN, LBRACE
		// with RBRACE, then LBRACK with RBRACK.
		return getDefaultOperatorInformation(language,
				List.of(LPAREN, LBRACE, LBRACK),
				List.of(RPAREN, RBRACE, RBRACK));
	}

	/** Precedences of used operators in C-like languages (CPP, Java) */
	private static final List<Set<ETokenType>> CLIKE_OPERATORS = List.of(
			Set.of(COMMA), Set.of(EQ, PLUSEQ, MINUSEQ, MULTEQ, DIVEQ, MODEQ,
					LSHIFTEQ, RSHIFTEQ, ANDEQ, XOREQ, OREQ), Set.of(),
			Set.of(OROR), Set.of(ANDAND), Set.of(OR), Set.of(ETokenType.XOR),
			Set.of(AND), Set.of(EQEQ, NOTEQ), Set.of(LT, LTEQ, GT, GTEQ),
			Set.of(LSHIFT, RSHIFT, URSHIFT), Set.of(PLUS, MINUS),
			Set.of(MULT, DIV, MOD), Set.of(NOT, COMP, PLUS, MINUS),
			Set.of(POWER));

	/** Precedences of used operators in JavaScript */
	private static final List<Set<ETokenType>> JAVASCRIPT_OPERATORS = List.of(
			Set.of(COMMA), Set.of(EQ, PLUSEQ, MINUSEQ, MULTEQ, DIVEQ, MODEQ,
					LSHIFTEQ, RSHIFTEQ, ANDEQ, XOREQ, OREQ), Set.of(),
			Set.of(OROR), Set.of(ANDAND), Set.of(OR), Set.of(ETokenType.XOR),
			Set.of(AND), Set.of(EQEQ, EQEQEQ, NOTEQ, NOTEQEQ),
			Set.of(LT, LTEQ, GT, GTEQ), Set.of(LSHIFT, RSHIFT, URSHIFT),
			Set.of(PLUS, MINUS), Set.of(MULT, DIV, MOD),
			Set.of(NOT, COMP, PLUS, MINUS));

	/** Precedences of used operators in Python */
	private static final List<Set<ETokenType>> PYTHON_OPERATORS = List.of(
			Set.of(COMMA), 
			Set.of(EQ, PLUSEQ, MINUSEQ, MULTEQ, DIVEQ, MODEQ, LSHIFTEQ, RSHIFTEQ, ANDEQ, XOREQ, OREQ), 
			Set.of(OROR), 
			Set.of(ANDAND), 
			Set.of(NOT), 
			Set.of(OR), 
			Set.of(ETokenType.XOR), 
			Set.of(AND), 
			Set.of(IS, IS_NOT, IN, NOT_IN), 
			Set.of(EQEQ, NOTEQ), 
			Set.of(LT, LTEQ, GT, GTEQ),
			Set.of(LSHIFT, RSHIFT), 
			Set.of(PLUS, MINUS), 
			Set.of(MULT, DIV, FLOOR_DIV, MOD), 
			Set.of(BIT_NOT), 
			Set.of(POWER));

	/** Precedences of used operators in C# */
	private static final List<Set<ETokenType>> CS_OPERATORS = List.of(Set.of(COMMA), 
			Set.of(EQ, PLUSEQ, MINUSEQ, MULTEQ, DIVEQ, MODEQ, LSHIFTEQ, RSHIFTEQ, ANDEQ, XOREQ, OREQ, DOUBLE_ARROW), 
			Set.of(), 
			Set.of(DOUBLE_QUESTION), 
			Set.of(OROR), 
			Set.of(ANDAND), 
			Set.of(OR), 
			Set.of(ETokenType.XOR), 
			Set.of(AND), 
			Set.of(EQEQ, NOTEQ), 
			Set.of(LT, LTEQ, GT, GTEQ),
			Set.of(LSHIFT, RSHIFT, URSHIFT), 
			Set.of(PLUS, MINUS), 
			Set.of(MULT, DIV, MOD), 
			Set.of(NOT, COMP, PLUS, MINUS), 
			Set.of(POWER));

	/** Precedences of used operators in Kotlin */
	private static final List<Set<ETokenType>> KOTLIN_OPERATORS = List.of(
			Set.of(COMMA), 
			Set.of(EQ, PLUSEQ, MINUSEQ, MULTEQ, DIVEQ, MODEQ), 
			Set.of(OROR), 
			Set.of(ANDAND), 
			Set.of(EQEQ, EQEQEQ, NOTEQ, NOTEQEQ), 
			Set.of(LT, LTEQ, GT, GTEQ),
			Set.of(IN, NOT_IN, IS, IS_NOT), 
			Set.of(), 
			Set.of(),
			Set.of(DOUBLE_DOT), 
			Set.of(PLUS, MINUS), 
			Set.of(MULT, DIV, MOD), 
			Set.of(AS, ETokenType.SAFE_CAST), 
			Set.of(NOT, PLUS, MINUS));

}
