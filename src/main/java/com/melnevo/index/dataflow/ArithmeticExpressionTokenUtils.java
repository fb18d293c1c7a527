package com.melnevo.index.dataflow;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Token manipulations and integer semantics of the arithmetic expressions that the
 * {@link IntegerArithmeticExpressionEvaluator} evaluates.
 */
public final class ArithmeticExpressionTokenUtils {

	/** The binary operators of the compound assignment operators. */
	private static final Map<ETokenType, ETokenType> COMPOUND_ASSIGNMENT_OPERATIONS = new EnumMap<>(
			ETokenType.class);

	static {
		COMPOUND_ASSIGNMENT_OPERATIONS.put(ETokenType.PLUSEQ, ETokenType.PLUS);
		COMPOUND_ASSIGNMENT_OPERATIONS.put(ETokenType.MINUSEQ, ETokenType.MINUS);
		COMPOUND_ASSIGNMENT_OPERATIONS.put(ETokenType.MULTEQ, ETokenType.MULT);
		COMPOUND_ASSIGNMENT_OPERATIONS.put(ETokenType.DIVEQ, ETokenType.DIV);
		COMPOUND_ASSIGNMENT_OPERATIONS.put(ETokenType.MODEQ, ETokenType.MOD);
		COMPOUND_ASSIGNMENT_OPERATIONS.put(ETokenType.LSHIFTEQ, ETokenType.LSHIFT);
		COMPOUND_ASSIGNMENT_OPERATIONS.put(ETokenType.RSHIFTEQ, ETokenType.RSHIFT);
		COMPOUND_ASSIGNMENT_OPERATIONS.put(ETokenType.URSHIFTEQ, ETokenType.URSHIFT);
		COMPOUND_ASSIGNMENT_OPERATIONS.put(ETokenType.ANDEQ, ETokenType.AND);
		COMPOUND_ASSIGNMENT_OPERATIONS.put(ETokenType.OREQ, ETokenType.OR);
		COMPOUND_ASSIGNMENT_OPERATIONS.put(ETokenType.XOREQ, ETokenType.XOR);
	}

	/** Prefix operators that may precede an operand. */
	private static final Set<ETokenType> PREFIX_OPERATORS = EnumSet.of(ETokenType.PLUS, ETokenType.MINUS,
			ETokenType.NOT, ETokenType.COMP);

	private ArithmeticExpressionTokenUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the tokens that matter for the value of the expression: keywords (types, modifiers, return) and
	 * semicolons are dropped, as are the parentheses left empty by dropped cast types and the type name of a
	 * declaration (<code>Type x = ...</code>).
	 */
	public static List<IToken> filterTokens(List<IToken> tokens) {
		List<IToken> result = new ArrayList<>();
		for (IToken token : tokens) {
			ETokenType type = token.getType();
			if (type == ETokenType.SEMICOLON || type.isKeyword()) {
				continue;
			}
			if (type == ETokenType.RPAREN && !result.isEmpty()
					&& result.get(result.size() - 1).getType() == ETokenType.LPAREN) {
				result.remove(result.size() - 1);
				continue;
			}
			result.add(token);
		}
		if (result.size() >= 2 && result.get(0).getType() == ETokenType.IDENTIFIER
				&& result.get(1).getType() == ETokenType.IDENTIFIER) {
			result.remove(0);
		}
		return result;
	}

	/** Returns whether every closing parenthesis closes an opening one and all are closed. */
	public static boolean allParenthesesAreBalanced(List<IToken> tokens) {
		int depth = 0;
		for (IToken token : tokens) {
			if (token.getType() == ETokenType.LPAREN) {
				depth++;
			} else if (token.getType() == ETokenType.RPAREN) {
				depth--;
				if (depth < 0) {
					return false;
				}
			}
		}
		return depth == 0;
	}

	/**
	 * Rewrites the assignments in the tokens for the evaluation: <code>x = e</code> becomes an assignment operator
	 * token with the text "x" followed by e, which stores the value of e in x; <code>x op= e</code> becomes
	 * <code>x op (e)</code> with an {@link AssignmentTokenMarker} as operator, which stores the result in x. Each
	 * rewritten assignment is counted in the given map.
	 */
	public static List<IToken> replaceAssignments(List<IToken> tokens, Map<String, Integer> assignments) {
		List<IToken> result = new ArrayList<>();
		int openParentheses = 0;
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			ETokenType next = i + 1 < tokens.size() ? tokens.get(i + 1).getType() : null;
			if (token.getType() == ETokenType.IDENTIFIER && next == ETokenType.EQ) {
				IToken operator = tokens.get(i + 1);
				result.add(operator.newToken(ETokenType.EQ, operator.getOffset(), operator.getLineNumber(),
						token.getText(), operator.getOriginId()));
				assignments.merge(token.getText(), 1, Integer::sum);
				i++;
			} else if (token.getType() == ETokenType.IDENTIFIER && COMPOUND_ASSIGNMENT_OPERATIONS.containsKey(next)) {
				IToken operator = tokens.get(i + 1);
				result.add(token);
				result.add(new AssignmentTokenMarker(operator.newToken(COMPOUND_ASSIGNMENT_OPERATIONS.get(next),
						operator.getOffset(), operator.getLineNumber(), operator.getText(), operator.getOriginId()),
						token.getText()));
				result.add(operator.newToken(ETokenType.LPAREN, operator.getOffset(), operator.getLineNumber(), "(",
						operator.getOriginId()));
				openParentheses++;
				assignments.merge(token.getText(), 1, Integer::sum);
				i++;
			} else {
				result.add(token);
			}
		}
		if (!result.isEmpty()) {
			IToken last = result.get(result.size() - 1);
			for (int i = 0; i < openParentheses; i++) {
				result.add(last.newToken(ETokenType.RPAREN, last.getOffset(), last.getLineNumber(), ")",
						last.getOriginId()));
			}
		}
		return result;
	}

	/**
	 * Returns the precedence of the operator token for the conversion to postfix notation: the higher, the tighter it
	 * binds. Parentheses have the lowest precedence, so no operator is moved past them.
	 */
	public static int precedence(IToken token) {
		switch (token.getType()) {
		case LPAREN:
			return -1;
		case EQ:
			return 0;
		case OR:
			return 1;
		case XOR:
			return 2;
		case AND:
			return 3;
		case LSHIFT:
		case RSHIFT:
		case URSHIFT:
			return 5;
		case PLUS:
		case MINUS:
			return 6;
		case MULT:
		case DIV:
		case MOD:
			return 7;
		default:
			return 8;
		}
	}

	/** Returns the logical negation of the integer in C semantics: 1 for 0, otherwise 0. */
	public static int evaluateIntegerNegation(int value) {
		if (value == 0) {
			return 1;
		}
		return 0;
	}

	/**
	 * Returns the indices of the tokens of the given operator type that are used as prefix (unary) operators, i.e.
	 * that start the tokens or follow an operator, an opening parenthesis, a comma or a keyword.
	 */
	public static Set<Integer> getUnaryOperatorLocations(List<IToken> tokens, ETokenType operator) {
		Set<Integer> locations = new HashSet<>();
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getType() != operator) {
				continue;
			}
			if (i == 0) {
				locations.add(i);
				continue;
			}
			ETokenType previous = tokens.get(i - 1).getType();
			if (previous.isOperator() || previous.isKeyword() || previous == ETokenType.LPAREN
					|| previous == ETokenType.COMMA) {
				locations.add(i);
			}
		}
		return locations;
	}

	/**
	 * Applies the binary operator to the operands, where <code>right</code> was popped first from the operand stack
	 * and <code>left</code> second, so the result is <code>left operator right</code>.
	 *
	 * @throws ArithmeticException
	 *             on overflow, division by zero or an unsupported operator.
	 */
	public static int evaluate(ETokenType operator, int right, int left) {
		switch (operator) {
		case PLUS:
			return Math.addExact(left, right);
		case MINUS:
			return Math.subtractExact(left, right);
		case MULT:
			return Math.multiplyExact(left, right);
		case DIV:
			return left / right;
		case MOD:
			return left % right;
		case LSHIFT:
			return left << right;
		case RSHIFT:
			return left >> right;
		case URSHIFT:
			return left >>> right;
		case AND:
			return left & right;
		case OR:
			return left | right;
		case XOR:
			return left ^ right;
		default:
			throw new ArithmeticException("Unsupported operator " + operator);
		}
	}

	/**
	 * Joins adjacent '&lt;' and '&gt;' tokens, which some scanners produce for shift operators, into shift (and shift
	 * assignment) operators.
	 */
	public static List<IToken> generateShiftOperators(List<IToken> tokens) {
		List<IToken> result = new ArrayList<>();
		int i = 0;
		while (i < tokens.size()) {
			IToken token = tokens.get(i);
			ETokenType type = token.getType();
			if (type == ETokenType.LT || type == ETokenType.GT) {
				int count = 1;
				while (i + count < tokens.size() && tokens.get(i + count).getType() == type && count < 3
						&& isAdjacent(tokens.get(i + count - 1), tokens.get(i + count))) {
					count++;
				}
				if (type == ETokenType.LT && count > 2) {
					count = 2;
				}
				boolean assignment = count > 1 && i + count < tokens.size()
						&& tokens.get(i + count).getType() == ETokenType.EQ
						&& isAdjacent(tokens.get(i + count - 1), tokens.get(i + count));
				if (count > 1) {
					ETokenType shift = shiftType(type, count, assignment);
					StringBuilder text = new StringBuilder();
					for (int j = 0; j < count; j++) {
						text.append(tokens.get(i + j).getText());
					}
					if (assignment) {
						text.append('=');
					}
					result.add(token.newToken(shift, token.getOffset(), token.getLineNumber(), text.toString(),
							token.getOriginId()));
					i += count + (assignment ? 1 : 0);
					continue;
				}
			}
			result.add(token);
			i++;
		}
		return result;
	}

	/** Returns the shift operator of the given number of angle brackets. */
	private static ETokenType shiftType(ETokenType angleBracket, int count, boolean assignment) {
		if (angleBracket == ETokenType.LT) {
			return assignment ? ETokenType.LSHIFTEQ : ETokenType.LSHIFT;
		}
		if (count == 3) {
			return assignment ? ETokenType.URSHIFTEQ : ETokenType.URSHIFT;
		}
		return assignment ? ETokenType.RSHIFTEQ : ETokenType.RSHIFT;
	}

	/** Returns whether the second token directly follows the first one in the text. */
	private static boolean isAdjacent(IToken first, IToken second) {
		return first.getEndOffset() + 1 == second.getOffset();
	}

	/**
	 * Returns the right operands of all operators the matcher matches: an operand is an optionally sign-prefixed
	 * parenthesized expression, or an identifier or literal with its member accesses, calls and subscripts.
	 */
	public static List<List<IToken>> getAllRightSideOperands(List<IToken> tokens, ITokenMatcher operatorMatcher) {
		List<List<IToken>> operands = new ArrayList<>();
		for (int i = 0; i < tokens.size(); i++) {
			if (!operatorMatcher.matches(tokens.get(i))) {
				continue;
			}
			int start = i + 1;
			int end = start;
			while (end < tokens.size() && PREFIX_OPERATORS.contains(tokens.get(end).getType())) {
				end++;
			}
			if (end < tokens.size() && tokens.get(end).getType() == ETokenType.LPAREN) {
				end = closingIndex(tokens, end) + 1;
			} else if (end < tokens.size()) {
				end++;
				while (end + 1 < tokens.size()
						&& (tokens.get(end).getType() == ETokenType.DOT
								|| tokens.get(end).getType() == ETokenType.POINTERTO)
						&& tokens.get(end + 1).getType() == ETokenType.IDENTIFIER) {
					end += 2;
				}
				while (end < tokens.size() && (tokens.get(end).getType() == ETokenType.LPAREN
						|| tokens.get(end).getType() == ETokenType.LBRACK)) {
					end = closingIndex(tokens, end) + 1;
				}
			}
			if (end > start) {
				operands.add(tokens.subList(start, Math.min(end, tokens.size())));
			}
		}
		return operands;
	}

	/** Returns the index of the bracket closing the one at the index, or the last index if there is none. */
	private static int closingIndex(List<IToken> tokens, int openingIndex) {
		ETokenType opening = tokens.get(openingIndex).getType();
		ETokenType closing = opening == ETokenType.LPAREN ? ETokenType.RPAREN : ETokenType.RBRACK;
		int index = TokenStreamUtils.findMatchingClosingToken(tokens, openingIndex + 1, opening, closing);
		if (index == -1) {
			return tokens.size() - 1;
		}
		return index;
	}
}
