/*
 * Decides whether a token list holding a boolean expression made of literals, identifiers,
 * parenthesized groups, NOT and boolean operators is always true, always false, unknown, or not a
 * supported expression. evaluate matches the whole list, turns each operand into a Result and
 * applies any leading NOT. A literal becomes a constant, an identifier becomes UNKNOWN, and a
 * parenthesized group is evaluated recursively. Operators and operand results go into two parallel
 * lists. These are then folded one operator kind at a time in a fixed precedence order: AND, XOR,
 * OR, then ANDAND, OROR. Any failed match turns the whole result into INVALID.
 */
package com.melnevo.index.dataflow.controlflowgraph.utils;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.util.tokens.MatchGroupElement;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Utility class that checks if a boolean expression is statically evaluable (i.e. always true or false)
 */
public class StaticBooleanExpressionEvaluator {

	/**
	 * Group indices used to read parts back out of pattern matches; NOT_GROUP_INDEX is shared by
	 * EXPRESSION_PATTERN and NEXT_OPERAND_EXPRESSION_PATTERN.
	 */
	private static final int OPERATOR_GROUP_INDEX = 0;
	private static final int NOT_GROUP_INDEX = 1;
	private static final int SUBEXPRESSION_GROUP_INDEX = 2;
	private static final int FIRST_EXPRESSION_GROUP_INDEX = 3;

	/**
	 * A single boolean literal or a single identifier.
	 */
	private static final TokenPattern ATOMIC_PATTERN =
			new TokenPattern().alternative(ETokenType.BOOLEAN_LITERAL, new TokenPattern().sequence(ETokenType.IDENTIFIER));
	/**
	 * A parenthesized span from LPAREN to its matching RPAREN, including nested pairs.
	 */
	private static final TokenPattern GROUPED_PATTERN = new TokenPattern().skipNested(ETokenType.LPAREN, ETokenType.RPAREN, false);
	private static final TokenPattern SUBEXPRESSION_PATTERN = new TokenPattern()
			.alternative(ATOMIC_PATTERN, GROUPED_PATTERN);

	private static final Set<ETokenType> BOOLEAN_OPERATOR = Set.of(ETokenType.AND, ETokenType.ANDAND,
			ETokenType.OR, ETokenType.OROR, ETokenType.XOR);

	/**
	 * Splits one trailing piece captured by EXPRESSION_PATTERN into its operator, optional NOT and
	 * operand, each in its own group.
	 */
	private static final TokenPattern NEXT_OPERAND_EXPRESSION_PATTERN = new TokenPattern()
			.optional(BOOLEAN_OPERATOR).group(OPERATOR_GROUP_INDEX)
			.optional(ETokenType.NOT).group(NOT_GROUP_INDEX)
			.sequence(SUBEXPRESSION_PATTERN).group(SUBEXPRESSION_GROUP_INDEX);
	/**
	 * The first operand is followed by any number of pieces, and each whole piece lands in the
	 * SUBEXPRESSION group. The operator is optional here, so a piece lacking one still matches but
	 * is rejected later in parseOperatorAndOperand.
	 */
	private static final TokenPattern EXPRESSION_PATTERN = new TokenPattern()
			.optional(ETokenType.NOT).group(NOT_GROUP_INDEX)
			.sequence(SUBEXPRESSION_PATTERN).group(FIRST_EXPRESSION_GROUP_INDEX)
			.repeated(new TokenPattern().sequence(new TokenPattern()
					.optional(BOOLEAN_OPERATOR)
					.optional(ETokenType.NOT)
					.sequence(SUBEXPRESSION_PATTERN))
					.group(SUBEXPRESSION_GROUP_INDEX)
			);

	/**
	 * Evaluates the boolean expression and checks if it is statically evaluable.
	 */
	public static Result evaluate(List<IToken> expression) {
		// matchFully needs the pattern to cover the entire token list; leftover or unexpected
		// tokens give INVALID.
		TokenPatternMatch match = EXPRESSION_PATTERN.matchFully(expression);
		if (match == null) {
			return Result.INVALID;
		}
		List<MatchGroupElement> firstOperand = match.getMatchGroup(FIRST_EXPRESSION_GROUP_INDEX);
		if (firstOperand.size() != 1) {
			return Result.INVALID;
		}
		Result firstOperandResult = parseExpression(firstOperand.getFirst().getTokens());
		// Operator i sits between results i and i+1, so the result list always holds one more
		// entry than the operator list. For "a && !false" this gives operators [ANDAND] and
		// results [UNKNOWN, ALWAYS_TRUE].
		List<ETokenType> operators = new ArrayList<>();
		List<Result> subexpressionResult = new ArrayList<>();
		boolean firstOperandNegated = !match.getMatchGroup(NOT_GROUP_INDEX).isEmpty();
		evaluateNegation(firstOperandResult, firstOperandNegated, subexpressionResult);
		for (MatchGroupElement element : match.getMatchGroup(SUBEXPRESSION_GROUP_INDEX)) {
			// A single malformed piece makes the whole expression INVALID.
			if (!parseOperatorAndOperand(element, operators, subexpressionResult)) {
				return Result.INVALID;
			}
		}
		return evaluateTopLevelExpression(operators, subexpressionResult);
	}

	/**
	 * Parses the token elements that are subexpressions of the overall expression.
	 */
	private static Result parseExpression(List<IToken> tokens) {
		// Parenthesized operands are evaluated as a full expression of their own.
		if (TokenStreamUtils.startsWithToken(tokens, ETokenType.LPAREN)) {
			return parseGroupedExpression(tokens);
		}
		TokenPatternMatch atomic = ATOMIC_PATTERN.matchFully(tokens);
		if (atomic == null) {
			return Result.INVALID;
		}
		// An identifier's value is not known statically, so it is UNKNOWN rather than a constant.
		if (new TokenPattern().sequence(ETokenType.IDENTIFIER).matchFully(tokens) != null) {
			return Result.UNKNOWN;
		}
		TokenPatternMatch literal = new TokenPattern().sequence(ETokenType.BOOLEAN_LITERAL).matchFully(tokens);
		if (literal == null) {
			return Result.INVALID;
		}
		// The literal's text decides the constant; any other literal text falls through to
		// UNKNOWN.
		if (tokens.getFirst().getText().equals("true")) {
			return Result.ALWAYS_TRUE;
		} else if (tokens.getFirst().getText().equals("false")) {
			return Result.ALWAYS_FALSE;
		}
		return Result.UNKNOWN;
	}

	/**
	 * Removes the surrounding parentheses and continues the evaluation recursively.
	 */
	private static Result parseGroupedExpression(List<IToken> tokens) {
		TokenPatternMatch match = GROUPED_PATTERN.matchFully(tokens);
		if (match == null) {
			return Result.INVALID;
		}
		// Drops the outer LPAREN and RPAREN, then evaluates the inside. For "(true || x)" the
		// inner "true || x" yields ALWAYS_TRUE.
		tokens = tokens.subList(1, tokens.size() - 1);
		return evaluate(tokens);
	}

	/**
	 * Parses the operator, operand, and negation and adds them to the corresponding lists.
	 */
	private static boolean parseOperatorAndOperand(MatchGroupElement element, List<ETokenType> operators,
												   List<Result> subexpressionResult) {
		TokenPatternMatch nextOperand = NEXT_OPERAND_EXPRESSION_PATTERN.matchFully(element.getTokens());
		if (nextOperand == null) {
			return false;
		}
		List<MatchGroupElement> operator = nextOperand.getMatchGroup(OPERATOR_GROUP_INDEX);
		// Two operands placed side by side with no operator between them end up here and make the
		// expression INVALID.
		if (operator.size() != 1) {
			return false;
		}
		// Records the operator's token type, keeping the operator list in step with the result
		// list.
		operators.add(operator.getFirst().getTokens().getFirst().getType());
		List<MatchGroupElement> subexpression = nextOperand.getMatchGroup(SUBEXPRESSION_GROUP_INDEX);
		if (subexpression.isEmpty()) {
			return false;
		}
		Result operandResult = parseExpression(subexpression.getFirst().getTokens());
		boolean operandNegated = !nextOperand.getMatchGroup(NOT_GROUP_INDEX).isEmpty();
		evaluateNegation(operandResult, operandNegated, subexpressionResult);
		return true;
	}

	/**
	 * Negates the operand if the negation is set to true.
	 */
	private static void evaluateNegation(Result operandResult, boolean operandNegated, List<Result> subexpressionResult) {
		// Only constants are flipped; UNKNOWN and INVALID pass through unchanged, because NOT of
		// an unknown value is still unknown.
		if (operandNegated && operandResult == Result.ALWAYS_TRUE) {
			subexpressionResult.add(Result.ALWAYS_FALSE);
		} else if (operandNegated && operandResult == Result.ALWAYS_FALSE) {
			subexpressionResult.add(Result.ALWAYS_TRUE);
		} else {
			subexpressionResult.add(operandResult);
		}
	}

	/**
	 * Evaluates the expression by setting the operand to {@link Result#ALWAYS_FALSE},
	 * or {@link Result#ALWAYS_TRUE} if this is the case or to {@link Result#UNKNOWN} otherwise.
	 */
	private static Result evaluateTopLevelExpression(List<ETokenType> operators, List<Result> subexpressionResult) {
		// evaluate AND operator
		evaluateTopLevelExpression(operators, subexpressionResult, ETokenType.AND);
		// Returns as soon as a single result remains. Example "x || true && false": the ANDAND
		// fold gives results [UNKNOWN, ALWAYS_FALSE] with operators [OROR], and the OROR fold then
		// gives UNKNOWN.
		if (operators.isEmpty() && subexpressionResult.size() == 1) {
			return subexpressionResult.getFirst();
		}

		// evaluate XOR operator
		evaluateTopLevelExpression(operators, subexpressionResult, ETokenType.XOR);
		if (operators.isEmpty() && subexpressionResult.size() == 1) {
			return subexpressionResult.getFirst();
		}

		// evaluate OR operator
		evaluateTopLevelExpression(operators, subexpressionResult, ETokenType.OR);
		if (operators.isEmpty() && subexpressionResult.size() == 1) {
			return subexpressionResult.getFirst();
		}

		// Evaluate && first, then ||
		evaluateTopLevelExpression(operators, subexpressionResult, ETokenType.ANDAND);
		if (operators.isEmpty() && subexpressionResult.size() == 1) {
			return subexpressionResult.getFirst();
		}

		evaluateTopLevelExpression(operators, subexpressionResult, ETokenType.OROR);
		// After the last fold, anything other than exactly one remaining result is INVALID.
		if (!operators.isEmpty() && subexpressionResult.size() != 1) {
			return Result.INVALID;
		}
		if (subexpressionResult.size() != 1) {
			return Result.INVALID;
		}
		return subexpressionResult.getFirst();
	}

	/**
	 * Folds every occurrence of one operator kind. Each fold combines the results at i and i+1
	 * into slot i, removes slot i+1 and the operator, then restarts from zero. Example: operators
	 * [AND, OR, AND] with results [T, F, x, T]. The first AND gives [F, x, T] with operators [OR,
	 * AND]. The next AND gives [F, UNKNOWN] with operators [OR].
	 */
	private static void evaluateTopLevelExpression(List<ETokenType> operators, List<Result> subexpressionResult, ETokenType operator) {
		//after the joining the size of the subexpressionResult and the operator is reduced and we only want to check the reduced elements
		int operatorIndex = 0;
		while (operatorIndex < operators.size()) {
			if (operators.get(operatorIndex) == operator) {
				Result result = evaluateBinaryBooleanEOperator(
						subexpressionResult.get(operatorIndex),
						subexpressionResult.get(operatorIndex + 1),
						operator);
				operators.remove(operatorIndex);
				subexpressionResult.set(operatorIndex, result);
				subexpressionResult.remove(operatorIndex + 1);
				// start the iteration again if the operator was found to not iterate over the shifted elements after
				// removal and adding the result
				operatorIndex = 0;
			} else {
				operatorIndex++;
			}
		}
	}

	/**
	 * INVALID means the tokens did not form an expression this evaluator accepts. UNKNOWN means
	 * the tokens are valid, but the value depends on something not known statically.
	 */
	public enum Result {
		UNKNOWN,
		ALWAYS_TRUE,
		ALWAYS_FALSE,
		INVALID
	}

	/**
	 * One constant operand can decide the result on its own. OR is ALWAYS_TRUE if either side is
	 * ALWAYS_TRUE, and AND is ALWAYS_FALSE if either side is ALWAYS_FALSE, whatever the other side
	 * is, even UNKNOWN or INVALID. Every other mix yields UNKNOWN.
	 */
	private static Result evaluateBinaryBooleanEOperator(Result left, Result right, ETokenType operator) {
		switch (operator) {
			case OROR, OR:
				if (isOrAlwaysTrue(left, right)) {
					return Result.ALWAYS_TRUE;
				}
				if (isOrAlwaysFalse(left, right)) {
					return Result.ALWAYS_FALSE;
				}
				return Result.UNKNOWN;
			case AND, ANDAND:
				if (isAndAlwaysTrue(left, right)) {
					return Result.ALWAYS_TRUE;
				}
				if (isAndAlwaysFalse(left, right)) {
					return Result.ALWAYS_FALSE;
				}
				return Result.UNKNOWN;
			case XOR:
				// XOR needs both operands constant. Equal constants give ALWAYS_FALSE, differing
				// ones give ALWAYS_TRUE, and if either side is not constant the result is UNKNOWN.
				if (isXorAlwaysFalse(left, right)) {
					return Result.ALWAYS_FALSE;
				}
				if (isXorAlwaysTrue(left, right)) {
					return Result.ALWAYS_TRUE;
				}
				return Result.UNKNOWN;
			default:
				return Result.INVALID;
		}
	}

	private static boolean isOrAlwaysTrue(Result left, Result right) {
		return left == Result.ALWAYS_TRUE || right == Result.ALWAYS_TRUE;
	}

	private static boolean isOrAlwaysFalse(Result left, Result right) {
		return left == Result.ALWAYS_FALSE && right == Result.ALWAYS_FALSE;
	}

	private static boolean isAndAlwaysTrue(Result left, Result right) {
		return left == Result.ALWAYS_TRUE && right == Result.ALWAYS_TRUE;
	}

	private static boolean isAndAlwaysFalse(Result left, Result right) {
		return left == Result.ALWAYS_FALSE || right == Result.ALWAYS_FALSE;
	}

	private static boolean isXorAlwaysTrue(Result left, Result right) {
		return (left == Result.ALWAYS_FALSE && right == Result.ALWAYS_TRUE) || (left == Result.ALWAYS_TRUE && right == Result.ALWAYS_FALSE);
	}

	private static boolean isXorAlwaysFalse(Result left, Result right) {
		// xor of two equal constant operands is always false
		return isAndAlwaysTrue(left, right) || isOrAlwaysFalse(left, right);
	}
}
