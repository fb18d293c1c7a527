package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.division_by_zero.AdvancedIntVariableWriteHeuristic;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

/**
 * Evaluates an arithmetic expression consisting of integers, operators and already resolved or previously defined
 * variables.
 */
public class IntegerArithmeticExpressionEvaluator {

	/**
	 * Evaluates the given arithmetic expression whose variables are already resolved and contained in
	 * {@code resolvedAndUpdatedVariables}, which gets updated with new values computed. This is required to keep track
	 * of variables during multiple subsequent evaluations, for example in different lines of a function.
	 */
	public static Optional<Integer> evaluateIntegerArithmeticExpression(List<IToken> tokens,
			Map<String, Integer> resolvedAndUpdatedVariables,
			Map<String, Integer> assignments) {

		// Any identifier after the last "=" without a known value, any VALUE or THIS token, or any
		// literal that is not an integer makes the expression unevaluable, so nothing is computed.
		if (!allVariablesAndLiteralsResolved(tokens, resolvedAndUpdatedVariables)) {
			return Optional.empty();
		}

		tokens = ArithmeticExpressionTokenUtils.filterTokens(tokens);

		if (tokens.isEmpty()) {
			return Optional.empty();
		}
		// Unbalanced parentheses would break the postfix conversion, and pointer or address
		// operators have no integer meaning here.
		if (!ArithmeticExpressionTokenUtils.allParenthesesAreBalanced(tokens)
				|| AdvancedIntVariableWriteHeuristic.containsPointerOrAddressOperator(tokens)) {
			return Optional.empty();
		}

		// Assignments are rewritten first; any assignment operator still left afterwards means the
		// expression cannot be evaluated, so evaluation is abandoned.
		tokens = ArithmeticExpressionTokenUtils.replaceAssignments(tokens, assignments);
		if (TokenStreamUtils.containsAny(tokens, AdvancedIntVariableWriteHeuristic.ASSIGNMENT_OPERATORS)) {
			return Optional.empty();
		}

		// The order matters: identifiers become integer literals first, then unary signs are
		// folded, and only then is the stream converted to postfix, because toPostfix treats every
		// literal as an operand and every operator as binary or EQ.
		tokens = resolveVariables(tokens, resolvedAndUpdatedVariables, assignments);

		tokens = resolveUnaryOperators(tokens);
		tokens = toPostfix(tokens);

		// Overflow or division by zero from the operators and literals that do not parse surface
		// as exceptions; both yield an empty result instead of propagating.
		try {
			return evaluateExpression(tokens, resolvedAndUpdatedVariables);
		} catch (ArithmeticException | NumberFormatException e) {
			return Optional.empty();
		}
	}

	/**
	 * Convenience overload for a single evaluation; the assignments made during it are collected
	 * in a throwaway map.
	 */
	public static Optional<Integer> evaluateIntegerArithmeticExpression(List<IToken> tokens,
			Map<String, Integer> resolvedAndUpdatedVariables) {

		Map<String, Integer> assignments = new HashMap<String, Integer>();
		return evaluateIntegerArithmeticExpression(tokens, resolvedAndUpdatedVariables, assignments);

	}

	private static boolean allVariablesAndLiteralsResolved(List<IToken> tokens,
			Map<String, Integer> resolvedVariables) {
		if (TokenStreamUtils.containsAny(tokens, ETokenType.VALUE, ETokenType.THIS)) {
			return false;
		}

		// Only identifiers right of the last "=" must be resolved, since the left side is the
		// assignment target; with no "=" the index is -1 + 1 = 0 and the whole list is checked.
		int lastAssignmentIndex = TokenStreamUtils.lastTokenMatching(tokens, ETokenType.EQ) + 1;
		List<IToken> relevantExpressionPart = tokens.subList(lastAssignmentIndex, tokens.size());

		Set<String> variables = relevantExpressionPart.stream()
				.filter(token -> token.getType() == ETokenType.IDENTIFIER)
				.map(IToken::getText)
				.collect(Collectors.toSet());

		for (String variable : variables) {
			if (resolvedVariables.get(variable) == null) {
				return false;
			}
		}

		return tokens.stream().filter(token -> token.getType().isLiteral()).allMatch(
				token -> AdvancedIntVariableWriteHeuristic.canGetIntegerFromString(token.getText()));
	}

	/**
	 * Converts infix to postfix; for example "2 + 3 * 4" becomes "2 3 4 * +". Tokens other than
	 * literals, operators and parentheses are dropped.
	 */
	private static List<IToken> toPostfix(List<IToken> tokens) {
		// follows the Shunting-yard algorithm
		Stack<IToken> operatorStack = new Stack<>();
		List<IToken> outputQueue = new ArrayList<>();
		for (IToken token : tokens) {
			ETokenType type = token.getType();
			if (type.isLiteral()) {
				outputQueue.add(token);
			} else if (type.isOperator()) {
				addOperatorToOperatorStack(token, type, operatorStack, outputQueue);
			} else if (type == ETokenType.LPAREN) {
				operatorStack.push(token);
			} else if (type == ETokenType.RPAREN) {
				closeParentheses(operatorStack, outputQueue);
			}
		}
		while (!operatorStack.empty()) {
			outputQueue.add(operatorStack.pop());
		}
		return outputQueue;
	}

	private static void addOperatorToOperatorStack(IToken token, ETokenType type, Stack<IToken> operatorStack,
			List<IToken> outputQueue) {

		// EQ is pushed without popping anything, so an assignment stays below the operators of its
		// right side and is applied last.
		while (type != ETokenType.EQ && !operatorStack.isEmpty()
				&& ArithmeticExpressionTokenUtils.precedence(operatorStack.peek()) >= ArithmeticExpressionTokenUtils.precedence(token)) {
			outputQueue.add(operatorStack.pop());
		}
		operatorStack.push(token);
	}

	private static void closeParentheses(Stack<IToken> operatorStack, List<IToken> outputQueue) {
		// Pops until the matching "("; if the stack runs empty first the ")" had no partner and
		// nothing more is removed.
		while (operatorStack.peek().getType() != ETokenType.LPAREN) {
			outputQueue.add(operatorStack.pop());
			if (operatorStack.isEmpty()) {
				return;
			}
		}
		// remove the left parenthesis
		operatorStack.pop();
	}

	private static Optional<Integer> evaluateExpression(List<IToken> tokens, Map<String, Integer> resolvedVariables) {
		Stack<Integer> operandStack = new Stack<>();
		for (IToken token : tokens) {
			ETokenType type = token.getType();
			if (!type.isOperator()) {
				operandStack.push(getIntValue(token));
				continue;
			}
			// An operator with no operand means the postfix form is malformed.
			if (operandStack.isEmpty()) {
				return Optional.empty();
			}
			// Assignment stores the top value under the token text and leaves it on the stack as
			// the expression result.
			if (type == ETokenType.EQ) {
				resolvedVariables.put(token.getText(), operandStack.peek());
				continue;
			} else if (type == ETokenType.COMP) {
				operandStack.push(~operandStack.pop());
				continue;
			} else if (type == ETokenType.NOT) {
				operandStack.push(ArithmeticExpressionTokenUtils.evaluateIntegerNegation(operandStack.pop()));
				continue;
			} else if (operandStack.size() >= 2) {
				// The first pop is the right operand, so for "7 2 -" a is 2 and b is 7.
				Integer a = operandStack.pop();
				Integer b = operandStack.pop();

				operandStack.push(evaluate(token, type, a, b, resolvedVariables));
			} else {
				return Optional.empty();
			}
		}
		if (operandStack.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(operandStack.pop());
	}

	private static List<IToken> resolveVariables(List<IToken> tokens, Map<String, Integer> resolvedVariables,
			Map<String, Integer> assignments) {
		List<IToken> result = new ArrayList<>();

		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			ETokenType type = token.getType();
			if (type == ETokenType.IDENTIFIER) {
				String variableName = token.getText();
				// An unknown identifier is dropped from the stream and its pending assignment
				// count is discarded.
				if (!resolvedVariables.containsKey(variableName)) {
					assignments.remove(variableName);
					continue;
				}
				// extract the current variable value
				int value = resolvedVariables.get(variableName);
				// if it is in/decremented, handle the in/decrement operator directly
				int indexBefore = getTokenIndexAroundEnclosingParenthesis(tokens, i, true);
				int indexAfter = getTokenIndexAroundEnclosingParenthesis(tokens, i, false);
				int currentVariableValue = evaluateInDecrements(tokens, variableName, value, indexBefore,
						resolvedVariables, assignments);
				// add the current variable value as integer literal token, replacing the identifier
				result.add(token.newToken(ETokenType.INTEGER_LITERAL, token.getOffset(), token.getLineNumber(),
						String.valueOf(currentVariableValue), token.getOriginId()));
				// evaluate any in/decrements after the identifier
				evaluateInDecrements(tokens, variableName, currentVariableValue, indexAfter, resolvedVariables,
						assignments);
			} else if (type != ETokenType.PLUSPLUS && type!= ETokenType.MINUSMINUS) {
				// copy all other tokens
				result.add(token);
			}
		}
		return result;
	}

	/**
	 * Statically evaluates the in/decrement operator at the given token index, if there is one. Updates both the
	 * {@code resolvedVariables} and the {@code assignments} along the way.
	 * 
	 * @param tokens
	 *            the token stream
	 * @param variableName
	 *            the name of the variable to check in/decrements for
	 * @param currentVariableValue
	 *            the current value of the variable
	 * @param operatorIndex
	 *            the index of the in/decrement operator, or {@code -1} if no in/decrement operator was found
	 * @param resolvedVariables
	 *            see {@link #evaluateIntegerArithmeticExpression(List, Map)}
	 * @param assignments
	 *            keeps track of variables that are assigned during evaluation
	 * @return the new variable value after the in/decrement
	 */
	private static Integer evaluateInDecrements(List<IToken> tokens, String variableName, int currentVariableValue,
			int operatorIndex, Map<String, Integer> resolvedVariables, Map<String, Integer> assignments) {

		if (operatorIndex != -1) {
			ETokenType type = tokens.get(operatorIndex).getType();
			// change variable value and add an assignment
			if (type == ETokenType.PLUSPLUS || type == ETokenType.MINUSMINUS) {
				if (type == ETokenType.PLUSPLUS)
					currentVariableValue++;
				else
					currentVariableValue--;
				// Counts how many times the variable was changed during evaluation, independent of
				// direction.
				assignments.merge(variableName, 1, Integer::sum);
				resolvedVariables.put(variableName, currentVariableValue);
			}
		}
		return currentVariableValue;
	}

	/**
	 * Unary plus tokens are simply dropped; unary minus is folded into a literal, flips a
	 * preceding sign, or becomes "(-1 * operand)" with its ")" inserted at a recorded index.
	 */
	private static List<IToken> resolveUnaryOperators(List<IToken> tokens) {
		Set<Integer> unaryPlusIndices = ArithmeticExpressionTokenUtils.getUnaryOperatorLocations(tokens, ETokenType.PLUS);
		Set<Integer> unaryMinusIndices = ArithmeticExpressionTokenUtils.getUnaryOperatorLocations(tokens, ETokenType.MINUS);
		List<IToken> result = new ArrayList<>();
		Set<Integer> markClosingParen = new HashSet<>();
		boolean skipToken = false;
		for (int i = 0; i < tokens.size(); i++) {
			if (skipToken) {
				skipToken = false;
				continue;
			}
			// A recorded index means a generated ")" must be emitted before the token at this
			// position.
			if (markClosingParen.contains(i)) {
				IToken token = tokens.get(i);
				result.add(token.newToken(ETokenType.RPAREN, token.getOffset(), token.getLineNumber(), ")",
						token.getOriginId()));
			}
			if (unaryMinusIndices.contains(i)) {
				// True means the next token was already emitted as a negated literal and must be
				// skipped.
				skipToken = resolveUnaryMinus(tokens, i, result, markClosingParen);
			} else if (!unaryPlusIndices.contains(i)) {
				result.add(tokens.get(i));
			}
		}
		// add unclosed closing parentheses if necessary
		IToken token = result.get(result.size() - 1);
		// Indices at or beyond the end stand for ")" tokens that must follow the last token, one
		// per consecutive recorded index.
		for (int i = tokens.size(); markClosingParen.contains(i); i++) {
			result.add(token.newToken(ETokenType.RPAREN, token.getOffset(), token.getLineNumber(), ")",
					token.getOriginId()));
		}
		return result;
	}

	private static boolean resolveUnaryMinus(List<IToken> tokens, int index, List<IToken> result,
			Set<Integer> markClosingParen) {
		IToken prevToken = getTokenBeforeEnclosingParenthesis(tokens, index);
		int prevOperatorInResult = TokenStreamUtils.lastTokenMatching(result,
				ITokenMatcher.anyOfType(ETokenType.PLUS, ETokenType.MINUS));
		// A minus following a "+" or "-" flips the last sign already emitted, so "a - -b" becomes
		// "a + b".
		if (prevToken != null && prevOperatorInResult != -1
				&& (prevToken.getType() == ETokenType.MINUS || prevToken.getType() == ETokenType.PLUS)) {
			flip(result, result.get(prevOperatorInResult).getType());
		} else {
			IToken token = tokens.get(index + 1);
			if (token.getType() == ETokenType.INTEGER_LITERAL) {
				// Literal "5" becomes "-5"; no extra parentheses are needed.
				int negatedValue = Integer.parseInt(token.getText()) * -1;
				return addToResult(negatedValue, token, result);
			} else {
				// convert unary minus to "(-1 * operand)" 
				convertUnaryMinus(token, index, tokens, result, markClosingParen);
			}
		}
		return false;
	}

	private static boolean addToResult(int newValue, IToken originalToken, List<IToken> result) {
		if (originalToken.getType() == ETokenType.INTEGER_LITERAL) {
			result.add(originalToken.newToken(originalToken.getType(), originalToken.getOffset(),
					originalToken.getLineNumber(), String.valueOf(newValue), originalToken.getOriginId()));
			return true;
		}
		return false;
	}

	private static void convertUnaryMinus(IToken token, int i, List<IToken> tokens, List<IToken> result,
			Set<Integer> markClosingParen) {
		result.add(token.newToken(ETokenType.LPAREN, token.getOffset(), token.getLineNumber(), "(",
				token.getOriginId()));
		result.add(token.newToken(ETokenType.INTEGER_LITERAL, token.getOffset(), token.getLineNumber(), "-1",
				token.getOriginId()));
		result.add(token.newToken(ETokenType.MULT, token.getOffset(), token.getLineNumber(), "*", token.getOriginId()));

		// The operand ends at the ")" matching a "(" two positions after the minus; otherwise the
		// first free index past the end is used, so nested conversions at the end each get their
		// own ")".
		int newEndTokenIndex = TokenStreamUtils.findMatchingClosingToken(tokens, i + 2, ETokenType.LPAREN,
				ETokenType.RPAREN);

		if (newEndTokenIndex == -1) {
			for (newEndTokenIndex = tokens.size(); markClosingParen.contains(newEndTokenIndex); ++newEndTokenIndex) {
				// empty on purpose
			}
		}
		markClosingParen.add(newEndTokenIndex);
	}

	private static void flip(List<IToken> tokens, ETokenType flipOperator) {
		int operatorIndex = TokenStreamUtils.lastTokenMatching(tokens,flipOperator);
		IToken flip = tokens.get(operatorIndex);
		tokens.remove(operatorIndex);
		ETokenType flipType = (flipOperator == ETokenType.MINUS) ? ETokenType.PLUS : ETokenType.MINUS;
		String flipText = (flipOperator == ETokenType.MINUS) ? "+" : "-";
		tokens.add(operatorIndex, flip.newToken(flipType, flip.getOffset(), flip.getLineNumber(), flipText,
				flip.getOriginId()));
	}

	private static IToken getTokenBeforeEnclosingParenthesis(List<IToken> tokens, int start) {
		int index = getTokenIndexAroundEnclosingParenthesis(tokens, start, true);
		if (index == -1) {
			return null;
		} else {
			return tokens.get(index);
		}
	}

	/**
	 * Returns the index before/after the parenthesis enclosing the token at index {@code start}. Returns
	 * {@code -1} if no enclosing parentheses are found.<br/>
	 * <b>Note</b>: this will look for parentheses right before/right after the given index; if none are found, will
	 * immediately return -1
	 * 
	 * @param tokens
	 *            the argument list to search
	 * @param start
	 *            the index of the token indicating the start of the search
	 * @param before
	 *            flag indicating whether to look before or after the token indicated by {@code start}
	 * @return the index before/after, or {@code -1} if not found
	 */
	private static int getTokenIndexAroundEnclosingParenthesis(List<IToken> tokens, int start, boolean before) {

		// some tests to make sure there is something to look for
		if (start <= 0 && before || start >= tokens.size() - 1 && !before) {
			// There is no token before the first one or after the last one.
			return -1;
		}
		int i = 1;
		int j = start + 1;

		if (before && tokens.get(start - i).getType() != ETokenType.LPAREN) {
			return start - i;
		} else if (!before && tokens.get(j).getType() != ETokenType.RPAREN) {
			return j;
		} else {
			if (start - i < 0) {
				// there are no parentheses before the token
				// we don't have to check for matching parentheses in the argument list
				return -1;
			}
			// if we have parentheses before or after the token,
			// we need to check whether they are actually the parentheses enclosing the token
			if (tokens.get(j).getType() == ETokenType.LPAREN) {
				// skip parenthesized expressions
				j = TokenStreamUtils.findMatchingClosingToken(tokens, start, ETokenType.LPAREN, ETokenType.RPAREN);
			}
			// Each extra "(" before the token must be matched by a ")" right after it; the loop
			// walks outwards until a non-parenthesis token is reached on the left.
			while ((tokens.get(start - i).getType() == ETokenType.LPAREN)) {
				if (tokens.get(j).getType() != ETokenType.RPAREN || j >= tokens.size()) {
					// the opening parenthesis has no closing counterpart right after the token
					return -1;
				} else {
					i++;
					j++;
					if (start - i < 0) {
						return -1;
					}
				}
			}
			return before ? start - i : j;
		}
	}

	private static int getIntValue(IToken token) {
		String tokenText = token.getText();
		return AdvancedIntVariableWriteHeuristic.getIntegerFromString(tokenText);
	}

	private static Integer evaluate(IToken token, ETokenType operator, int a, int b,
			Map<String, Integer> resolvedVariables) {
		
		int result = ArithmeticExpressionTokenUtils.evaluate(operator, a, b);
		if (token instanceof AssignmentTokenMarker) {
			resolvedVariables.put(((AssignmentTokenMarker)token).getVariable(), result);
		} 
		return result;
	}

}
