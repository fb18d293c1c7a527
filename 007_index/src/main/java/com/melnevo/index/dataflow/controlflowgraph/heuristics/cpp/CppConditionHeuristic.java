package com.melnevo.index.dataflow.controlflowgraph.heuristics.cpp;

import com.melnevo.index.dataflow.controlflowgraph.Condition;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.ConditionTreeNode;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.IDefUseHeuristic;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.clike.CLikeConditionHeuristic;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** C/C++ specific implementation of {@link CLikeConditionHeuristic}. */
public class CppConditionHeuristic extends CLikeConditionHeuristic {

	/** Creates a heuristic based on the given def-use heuristic. */
	public CppConditionHeuristic(IDefUseHeuristic defUseHeuristic) {
		super(defUseHeuristic, CPP_NULL_CHECK_PATTERN, ETokenType.INSTANCEOF);
	}

	/**
	 * Filters the given input. In addition to the C-type filtering we filter out calls to the C++-specific builtin
	 * methods <code>__builtin_expect</code> and <code>__builtin_expect_with_probability</code> as well as trivial
	 * boolean comparisons.
	 */
	@Override
	protected List<IToken> filter(List<IToken> input) {
		// The builtin filter runs first so that filterFunctionArguments does not empty the
		// __builtin_expect call and drop the condition inside it.
		List<IToken> result = filterBuiltinFunctions(input);
		// Argument lists are emptied before trivial comparisons are filtered, so a literal like
		// true inside call arguments is already gone by then.
		result = filterFunctionArguments(result);
		result = filterTrivialComparisons(result);

		// The C-like filtering runs last, on the already reduced token list.
		return super.filter(result);
	}

	/**
	 * Filters trivial boolean comparisons like <code>if (true == (foo))</code>. Returns a new list in which a
	 * {@link ETokenType#BOOLEAN_LITERAL} token followed by {@link ETokenType#EQEQ} or {@link ETokenType#NOTEQ} and a
	 * parenthesized right operand is removed together with the operator. If the comparison negates the operand, a
	 * {@link ETokenType#NOT} token is inserted instead.
	 */
	private static List<IToken> filterTrivialComparisons(List<IToken> input) {
		List<IToken> result = new ArrayList<IToken>(input.size());

		for (int i = 0; i < input.size(); i++) {
			IToken current = input.get(i);

			boolean isTrue = TokenStreamTextUtils.is(current, ETokenType.BOOLEAN_LITERAL, "true");
			boolean isFalse = TokenStreamTextUtils.is(current, ETokenType.BOOLEAN_LITERAL, "false");
			// Only a literal directly followed by the operator and an opening parenthesis is
			// rewritten; true == x without parentheses is copied unchanged.
			if ((isTrue || isFalse) && TokenStreamUtils.hasTokenTypeSequence(input, i, ETokenType.BOOLEAN_LITERAL,
					ETokenType.EQEQ, ETokenType.LPAREN)) {
				if (current.getText().equals("true")) {
					// For true == (foo), the literal and the == are dropped, so only (foo) is
					// left.
					i++; // skip the comparison operator as well.
				} else if (current.getText().equals("false")) {
					// !(...)
					result.add(current.newToken(ETokenType.NOT, current.getOffset(), current.getLineNumber(), "!",
							current.getOriginId()));
					// For false == (foo), the literal becomes a NOT token at the same offset and
					// line, so the result reads !(foo).
					i++; // skip the comparison operator as well.
				}
			} else if ((isTrue || isFalse) && TokenStreamUtils.hasTokenTypeSequence(input, i,
					ETokenType.BOOLEAN_LITERAL, ETokenType.NOTEQ, ETokenType.LPAREN)) {
				if (current.getText().equals("true")) {
					// !(...)
					result.add(current.newToken(ETokenType.NOT, current.getOffset(), current.getLineNumber(), "!",
							current.getOriginId()));
					// For true != (foo), the negation is inserted, giving !(foo).
					i++; // skip the comparison operator as well.
				} else if (current.getText().equals("false")) {
					// false != (foo) is equivalent to (foo), so the literal and operator are
					// simply dropped.
					i++; // skip the comparison operator as well.
				}
			} else {
				result.add(current);
			}
		}

		return result;
	}

	/**
	 * Filters calls of the builtin functions {@code __builtin_expect} and {@code __builtin_expect_with_probability}.
	 * Returns a new list in which the function name and all parameters except the first one are removed from the first
	 * such call, so that only the parenthesized first parameter remains. If no such call is present, the tokens are
	 * returned unchanged. If the second parameter or the closing parenthesis cannot be found, the original tokens are
	 * returned unchanged as well.
	 */
	private static List<IToken> filterBuiltinFunctions(List<IToken> input) {
		HashSet<String> builtinFunctions = CollectionUtils.asHashSet("__builtin_expect",
				"__builtin_expect_with_probability");
		int functionCallIndex = TokenStreamTextUtils.findFirst(input, builtinFunctions);
		// Only the first occurrence is handled, and only when the name is followed directly by an
		// opening parenthesis.
		if (functionCallIndex == -1
				|| !TokenStreamUtils.hasTokenTypeSequence(input, functionCallIndex + 1, ETokenType.LPAREN)) {
			return input;
		}

		// The search starts after the name and its parenthesis; commas nested in parentheses or
		// braces inside the first argument are skipped.
		int startOfSecondParameterIndex = TokenStreamUtils.findFirstTopLevel(input, functionCallIndex + 2,
				ETokenType.COMMA, Arrays.asList(ETokenType.LPAREN, ETokenType.LBRACE),
				Arrays.asList(ETokenType.RPAREN, ETokenType.RBRACE));

		if (startOfSecondParameterIndex == -1) {
			return input;
		}

		// The top-level closing parenthesis after the second parameter closes the builtin call
		// itself.
		int endOfParametersIndex = TokenStreamUtils.findFirstTopLevel(input, startOfSecondParameterIndex,
				ETokenType.RPAREN, Arrays.asList(ETokenType.LPAREN, ETokenType.LBRACE),
				Arrays.asList(ETokenType.RPAREN, ETokenType.RBRACE));

		if (endOfParametersIndex == -1) {
			return input;
		}

		List<IToken> result = new ArrayList<IToken>(input);
		// This removes the comma and every later argument but keeps the closing parenthesis, so
		// __builtin_expect((x), 1) becomes __builtin_expect((x)).
		result.subList(startOfSecondParameterIndex, endOfParametersIndex).clear();
		// The name is removed after the sublist is cleared; removing it first would shift the
		// indices computed above.
		result.remove(functionCallIndex);

		return result;
	}

	/** Filters all arguments from function calls or macro invocations, keeping only the empty parentheses. */
	private static List<IToken> filterFunctionArguments(List<IToken> input) {
		List<IToken> result = new ArrayList<IToken>(input);
		int currentIndex = 0;
		// The scan starts again at currentIndex because the list shrinks on each pass, so earlier
		// indices remain valid.
		while (TokenStreamUtils.containsSequence(result, currentIndex, result.size(), ETokenType.IDENTIFIER,
				ETokenType.LPAREN)) {
			int argsStartIndex = TokenStreamUtils.firstTokenOfTypeSequence(result, currentIndex, ETokenType.IDENTIFIER,
					ETokenType.LPAREN) + 2;
			int parenEndIndex = TokenStreamUtils.findMatchingClosingToken(result, argsStartIndex, ETokenType.LPAREN,
					ETokenType.RPAREN);
			// Unbalanced parentheses are treated as an assertion failure, not a reason to return
			// the input unchanged.
			CCSMAssert.isTrue(parenEndIndex != -1, "Missing closing parenthesis detected.");
			result.subList(argsStartIndex, parenEndIndex).clear();

			// Continue right after the closing parenthesis of the emptied argument list
			currentIndex = argsStartIndex + 1;
		}
		return result;
	}

	/**
	 * Extracts the variable name from the condition if it is a call of <code>x.has_value()</code> for some C++
	 * optional value. The null-checked variables and the yes-branch information of the condition are extended
	 * accordingly.
	 */
	@Override
	protected void addSpecialNullCheckInformation(ConditionTreeNode node, Condition condition) {
		TokenPatternMatch match = METHOD_CALL_WITH_NO_PARAMETERS_PATTERN.findFirstMatch(node.getTokens());
		if (match != null && "has_value".equals(match.groupString(METHOD_NAME_INDEX))) {
			String variableName = match.groupString(1);
			// Unknown variables are skipped, so no null-check information is recorded for them.
			if (isUnknown(variableName)) {
				return;
			}
			// In the yes branch of x.has_value(), x is recorded with false, alongside the other
			// null-checked variables.
			condition.getYesBranchInfo().add(variableName, false);
			condition.getNullCheckedVariables().add(variableName);
		}
	}

	/** {@link TokenPattern} for checking a String like <code>x == NULL</code> or <code>NULL != x</code>. */
	private static final TokenPattern CPP_NULL_CHECK_PATTERN = new TokenPattern().beginningOfStream()
			.alternative(new TokenPattern().beginningOfStream()
					// x == NULL
					.alternative(new TokenPattern()
							.sequence(identifierMatchingPatternInGroup(0).notPrecededBy(ETokenType.MULT),
									ETokenType.EQEQ)
							.sequence(CDataflowUtils.NULL_VALUE_PATTERN),
							// x != NULL
							new TokenPattern().sequence(
									identifierMatchingPatternInGroup(1).notPrecededBy(ETokenType.MULT),
									ETokenType.NOTEQ).sequence(CDataflowUtils.NULL_VALUE_PATTERN),
							// NULL == x
							new TokenPattern().sequence(CDataflowUtils.NULL_VALUE_PATTERN, ETokenType.EQEQ)
									.sequence(identifierMatchingPatternInGroup(0).notPrecededBy(ETokenType.MULT)),
							// NULL != x
							new TokenPattern().sequence(CDataflowUtils.NULL_VALUE_PATTERN, ETokenType.NOTEQ)
									.sequence(identifierMatchingPatternInGroup(1).notPrecededBy(ETokenType.MULT)))
					.endOfStream(),
					// x > NULL
					new TokenPattern()
							.sequence(identifierMatchingPatternInGroup(1)).notPrecededBy(ETokenType.MULT)
							.sequence(ETokenType.GT, CDataflowUtils.NULL_VALUE_PATTERN),
					// x
					new TokenPattern().sequence(identifierMatchingPatternInGroup(1)).notPrecededBy(ETokenType.MULT))
			.endOfStream();

	/**
	 * Group number 2 identifying the method name in
	 * {@link #METHOD_CALL_WITH_NO_PARAMETERS_PATTERN} below.
	 */
	private static final int METHOD_NAME_INDEX = 2;

	/**
	 * A {@link TokenPattern} that matches a C++ call with no parameters. We need to track the C/C++ optional bool
	 * method call like <code>(jsonData.has_value())</code>.
	 */
	private static final TokenPattern METHOD_CALL_WITH_NO_PARAMETERS_PATTERN = new TokenPattern().beginningOfStream()
			.sequence(identifierMatchingPatternInGroup(1)).sequence(ETokenType.DOT).sequence(ETokenType.IDENTIFIER)
			.group(METHOD_NAME_INDEX).sequence(ETokenType.LPAREN, ETokenType.RPAREN).endOfStream();

}
