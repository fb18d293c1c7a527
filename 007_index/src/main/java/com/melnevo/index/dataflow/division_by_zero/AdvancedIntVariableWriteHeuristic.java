package com.melnevo.index.dataflow.division_by_zero;

import com.melnevo.index.dataflow.ArithmeticExpressionTokenUtils;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Provides helper methods for the heuristic used by {@link AdvancedIntVariableWriteResolver}.
 */
public class AdvancedIntVariableWriteHeuristic {

	/**
	 * A leading minus is matched as part of the literal text, so negated literals are recognized
	 * as single values.
	 */
	private static final Predicate<String> IS_CHAR = Pattern.compile("-?'.'").asMatchPredicate();

	private static final Predicate<String> IS_HEX = Pattern.compile("-?0x.[\\da-fA-F]+[uU]?").asMatchPredicate();

	private static final Predicate<String> IS_OCTAL = Pattern.compile("-?0[0-7]*[uU]?").asMatchPredicate();

	private static final Predicate<String> IS_BINARY = Pattern.compile("-?(0b|0B)[0-1]+[uU]?").asMatchPredicate();

	/**
	 * The leading digit excludes zero, so "0" and numbers starting with 0 fall to the octal
	 * pattern instead.
	 */
	private static final Predicate<String> IS_INTEGER = Pattern.compile("-?[1-9]+\\d*[uU]?").asMatchPredicate();

	public static final Set<ETokenType> ASSIGNMENT_OPERATORS = EnumSet.of(ETokenType.MINUSEQ, ETokenType.PLUSEQ,
			ETokenType.DIVEQ, ETokenType.MULTEQ, ETokenType.MODEQ, ETokenType.LSHIFTEQ, ETokenType.RSHIFTEQ,
			ETokenType.URSHIFTEQ, ETokenType.ANDEQ, ETokenType.OREQ, ETokenType.XOREQ);

	private static final ETokenType[] BOOLEAN_COMPARISONS = { ETokenType.EQEQ, ETokenType.NOTEQ, ETokenType.EQEQEQ,
			ETokenType.NOTEQEQ, ETokenType.GT, ETokenType.LT, ETokenType.GTEQ, ETokenType.LTEQ };

	private static final Set<ETokenType> SUPPORTED_ARITHMETIC_OPERATORS = EnumSet.of(ETokenType.PLUS, ETokenType.MINUS,
			ETokenType.MULT, ETokenType.DIV, ETokenType.MOD, ETokenType.LSHIFT, ETokenType.RSHIFT, ETokenType.URSHIFT,
			ETokenType.AND, ETokenType.OR, ETokenType.XOR);

	/**
	 * Checks if the given {@link IToken}s might be an arithmetic expression that can be computed.
	 */
	public static boolean isArithmeticExpression(List<IToken> tokens) {
		// Every check must pass; a single method call, comparison, array write, switch or lone
		// increment rules the whole token list out of evaluation.
		return isPureIntegerExpression(tokens) && containsArithmeticOperator(tokens) && !containsMethodCalls(tokens)
				&& !isIncrementOrDecrement(tokens) && !containsArrayAssignment(tokens)
				&& !isBooleanExpression(tokens) && !isSwitchStatement(tokens);
	}

	/**
	 * Checks if the {@link IToken}s contain operators other than '=' and not only supported arithmetic operators.
	 */
	private static boolean containsArithmeticOperator(List<IToken> tokens) {
		// Plain '=' is ignored here, so a bare copy such as "a = b" does not count as arithmetic.
		List<IToken> filteredTokens = tokens.stream().filter(token -> token.getType() != ETokenType.EQ)
				.collect(Collectors.toList());
		return TokenStreamUtils.containsAny(filteredTokens, ETokenType.getTokenTypesByClass(ETokenClass.OPERATOR))
				&& !containsNonArithmeticOperators(tokens);
	}

	/**
	 * Checks if all operators in the {@link IToken}s are supported by our evaluation.
	 */
	private static boolean containsNonArithmeticOperators(List<IToken> tokens) {
		// Returns true when every operator is supported, so the caller negates the opposite of
		// what the name says; keep the negation in step with this.
		return tokens.stream().map(IToken::getType).filter(ETokenType::isOperator)
				.allMatch(SUPPORTED_ARITHMETIC_OPERATORS::contains);
	}

	/**
	 * Checks if the list of {@link IToken}s contain a method call.
	 */
	public static boolean containsMethodCalls(List<IToken> tokens) {
		return TokenStreamUtils.containsSequence(tokens, ETokenType.IDENTIFIER, ETokenType.LPAREN)
				|| TokenStreamUtils.containsSequence(tokens, ETokenType.SIZEOF, ETokenType.LPAREN);
	}

	/**
	 * Checks if the {@link IToken}s contain an assignment of an array or if the assignment is to an index of an
	 * existing array.
	 */
	private static boolean containsArrayAssignment(List<IToken> tokens) {
		return TokenStreamUtils.containsSequence(tokens, ETokenType.IDENTIFIER, ETokenType.EQ, ETokenType.LBRACE)
				|| TokenStreamUtils.containsSequence(tokens, ETokenType.RBRACK, ETokenType.EQ);
	}

	/**
	 * Checks if the {@link IToken}s contain any pointer or address operators.
	 */
	public static boolean containsPointerOrAddressOperator(List<IToken> tokens) {
		return !ArithmeticExpressionTokenUtils.getUnaryOperatorLocations(tokens, ETokenType.MULT).isEmpty()
				|| !ArithmeticExpressionTokenUtils.getUnaryOperatorLocations(tokens, ETokenType.AND).isEmpty();
	}

	/**
	 * Checks if the list of {@link IToken}s is a boolean expression.
	 */
	private static boolean isBooleanExpression(List<IToken> tokens) {
		return TokenStreamUtils.containsAny(tokens, BOOLEAN_COMPARISONS);
	}

	/**
	 * Checks if the list of {@link IToken}s contains an increment or decrement on a single identifier.
	 */
	private static boolean isIncrementOrDecrement(List<IToken> tokens) {
		// Three tokens or fewer covers forms like "i++" or "++i" with an optional terminator;
		// longer statements containing ++ are left to the other checks.
		return tokens.size() <= 3
				&& TokenStreamUtils.containsAny(tokens, EnumSet.of(ETokenType.PLUSPLUS, ETokenType.MINUSMINUS))
				&& TokenStreamUtils.contains(tokens, ETokenClass.IDENTIFIER);
	}

	/**
	 * Checks if the list of {@link IToken}s only contain tokens that evaluate to whole numbers.
	 */
	public static boolean isPureIntegerExpression(List<IToken> tokens) {
		// Pointer detection runs on the filtered tokens while the literal check runs on the raw
		// list.
		return containsNoPointers(ArithmeticExpressionTokenUtils.filterTokens(tokens))
				&& containsOnlyIntegerLiteral(tokens);
	}

	/**
	 * Checks if the list of {@link IToken}s represents a switch statement.
	 */
	private static boolean isSwitchStatement(List<IToken> tokens) {
		return TokenStreamUtils.contains(tokens, ETokenType.SWITCH);
	}

	/**
	 * Checks if the list of {@link IToken}s contain no dereferences or addresses of variables.
	 */
	private static boolean containsNoPointers(List<IToken> tokens) {
		// Empty list and end of expression is automatically no expression at all
		if (tokens.isEmpty()) {
			return true;
		}

		return doesNotContainPointerOperator(tokens, ETokenType.MULT) && doesNotContainPointerOperator(tokens,
				ETokenType.AND);
	}

	/**
	 * Checks if the list of {@link IToken}s do not contain an operator operating on a pointer.
	 */
	private static boolean doesNotContainPointerOperator(List<IToken> tokens, ETokenType operator) {
		List<Integer> possiblePointers = TokenStreamUtils.allStartingIndicesOfTypeSequence(tokens, 0, tokens.size(),
				operator, ETokenType.IDENTIFIER);
		possiblePointers.addAll(TokenStreamUtils.allStartingIndicesOfTypeSequence(tokens, 0, tokens.size(), operator,
				ETokenType.PLUSPLUS, ETokenType.IDENTIFIER));
		possiblePointers.addAll(TokenStreamUtils.allStartingIndicesOfTypeSequence(tokens, 0, tokens.size(), operator,
				ETokenType.MINUSMINUS, ETokenType.IDENTIFIER));
		// A '*' or '&' before an identifier counts as unary, meaning a dereference or address,
		// when it starts the list or follows an operator, keyword or '('; after an identifier or
		// literal it is binary.
		boolean containsNoPointers = possiblePointers.stream()
				.noneMatch(i -> i - 1 < 0 || tokens.get(i - 1).getType().isOperator()
						|| tokens.get(i - 1).getType().isKeyword() || tokens.get(i - 1).getType() == ETokenType.LPAREN);

		// Catches declarations such as "int * p =" where the operator sits between a type and a
		// name.
		containsNoPointers &= !TokenStreamUtils.containsSequence(tokens, ETokenType.IDENTIFIER, operator,
				ETokenType.IDENTIFIER, ETokenType.EQ);

		// Safe to index 0 because the caller rejects empty lists first.
		containsNoPointers &= tokens.get(0).getType() != operator;

		containsNoPointers &= !TokenStreamUtils.contains(tokens, ETokenType.POINTERTO);
		return containsNoPointers;
	}

	/**
	 * Checks if the expression only contains integer literals.
	 */
	private static boolean containsOnlyIntegerLiteral(List<IToken> tokens) {
		// Float, string and other literals make the expression non-integer; only integer and
		// character literals are allowed.
		return !TokenStreamUtils.contains(tokens, ETokenType.NULLPTR) && tokens.stream()
				.filter(token -> token.getType() != ETokenType.INTEGER_LITERAL
						&& token.getType() != ETokenType.CHARACTER_LITERAL)
				.noneMatch(token -> token.getType().isLiteral());
	}

	/**
	 * Checks if the string can be used to compute a 32-bit integer.
	 */
	public static boolean canGetIntegerFromString(String text) {
		// One trailing 'u'/'U' suffix is stripped so the regexes and length comparisons see just
		// the number; the length guard keeps a lone "u" intact.
		if (text.length() > 1 && (text.endsWith("u") || text.endsWith("U"))) {
			text = text.substring(0, text.length() - 1);
		}
		// Each bound is written in the same radix and digit count as a maximal literal, so
		// isBiggerOrEqual can compare lexically; negatives get the one-larger magnitude, e.g.
		// "-2147483648" passes while "2147483648" does not.
		if (IS_BINARY.test(text)) {
			if (text.charAt(0) == '-') {
				return isBiggerOrEqual("0b10000000000000000000000000000000", text.substring(1));
			} else {
				return isBiggerOrEqual("0b1111111111111111111111111111111", text);
			}
		} else if (IS_OCTAL.test(text)) {
			if (text.charAt(0) == '-') {
				return isBiggerOrEqual("020000000000", text.substring(1));
			} else {
				return isBiggerOrEqual("017777777777", text);
			}
		} else if (IS_INTEGER.test(text)) {
			if (text.charAt(0) == '-') {
				return isBiggerOrEqual("2147483648", text.substring(1));
			} else {
				return isBiggerOrEqual("2147483647", text);
			}
		} else if (IS_HEX.test(text)) {
			if (text.charAt(0) == '-') {
				return isBiggerOrEqual("0x80000000", text.substring(1));
			} else {
				return isBiggerOrEqual("0x7fffffff", text);
			}
		}
		// Anything that matched no numeric pattern can still be a single-character literal,
		// optionally negated.
		return IS_CHAR.test(text);
	}

	/**
	 * Checks if {@code number1} is formally bigger or equal than {@code number2}.
	 * <p>
	 * The only considered characters are 'x' and digits and the decision if a number is bigger than something else only
	 * works if 1. Numbers are of the same 'type' (therefore have the same amount of characters) or 2. They have
	 * different 'types' and {@code number1} is of a higher 'type'.
	 */
	private static boolean isBiggerOrEqual(String number1, String number2) {
		// A shorter string is treated as smaller, so "123" fits under "2147483647" without digit
		// comparison; this holds only when neither side has leading zeros beyond the shared
		// prefix.
		if (number1.length() != number2.length()) {
			return number1.length() > number2.length();
		}
		// Only number2 is lowercased, so hex digits compare against the lowercase bounds, e.g.
		// "0x7FFFFFFF" equals "0x7fffffff".
		number2 = number2.toLowerCase(Locale.ROOT);
		for (int i = 0; i < number1.length(); i++) {
			if (number1.charAt(i) > number2.charAt(i)) {
				return true;
			} else if (number1.charAt(i) < number2.charAt(i)) {
				return false;
			}
		}
		// Equal strings count as within range, so exactly the boundary value is accepted.
		return true;
	}

	/**
	 * Computes a 32-bit integer from a string.
	 * <p>
	 * The only possible ways to solve the integer expression are either the (static and dynamic) single underlying
	 * integer or the value of a standalone 'char'.
	 */
	public static int getIntegerFromString(String text) {
		// Callers are expected to have passed canGetIntegerFromString first; an empty string would
		// throw here.
		if (text.charAt(text.length() - 1) == 'u' || text.charAt(text.length() - 1) == 'U') {
			text = text.substring(0, text.length() - 1);
		}
		String addition = "";
		if (text.charAt(0) == '-') {
			addition = "-";
			text = text.substring(1);
		}
		if (IS_CHAR.test(text)) {
			if (!addition.isEmpty()) {
				// For a char the value is its code, e.g. "-'a'" gives -97.
				return -text.charAt(1);
			} else {
				return text.charAt(1);
			}
		} else if (IS_HEX.test(text)) {
			// The sign is re-attached before parsing so "-0x80000000" parses to Integer.MIN_VALUE
			// instead of overflowing as a positive value.
			return Integer.parseInt(addition + text.substring(2), 16);
		} else if (IS_OCTAL.test(text)) {
			// A lone "0" matches the octal pattern and parses to 0.
			return Integer.parseInt(addition + text, 8);
		} else if (IS_BINARY.test(text)) {
			return Integer.parseInt(addition + text.substring(2), 2);
		} else {
			return Integer.parseInt(addition + text);
		}
	}
}
