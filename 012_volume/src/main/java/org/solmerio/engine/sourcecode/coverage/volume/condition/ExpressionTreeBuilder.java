package org.solmerio.engine.sourcecode.coverage.volume.condition;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Contains some utility functions and the initializer of an expression tree
 * Use this class to create an expression tree of a single expression
 */
public class ExpressionTreeBuilder {

	/**
	 * Create a tree of {@link ExpressionTreeNode} from a given list containing
	 * an expression.
	 *
	 * @param expression            expression to be parsed, must not be {@code null} or empty
	 * @param functionCalls         true, if functionCalls should be expanded
	 * @param removeParentheses     true, if top-level parentheses should be removed at the beginning
	 * @param couldContainGeneric   true, if it is possible that the input
	 *                              contains a generic
	 * @param operatorInformation   information about operators to consider
	 */
	public static ExpressionTreeNode buildExpressionTree(List<IToken> expression, IOperatorInformation operatorInformation,
													     boolean functionCalls, boolean couldContainGeneric, boolean removeParentheses) {

		ExpressionTreeNode node = new ExpressionTreeNode(operatorInformation,
				null, new ArrayList<>(), new ArrayList<>(expression), functionCalls, couldContainGeneric, removeParentheses);
		// Parsing happens only here; the node returned has already been expanded.
		node.expandTree();
		return node;
	}

	/** logical operators used to determine the start and end of a single generic */
	private static final ITokenMatcher CONNECTING_LOGICAL_OPERATORS = ITokenMatcher.anyOfType(ETokenType.OROR, ETokenType.ANDAND);

	/**
	 * Checks if the token at token index "{@code index}" is (part of) a
	 * generic type.
	 *
	 * @param expression token stream
	 * @param index  index of token to check
	 * @return true if is part of a generic, false otherwise
	 */
	private static boolean isPartOfGeneric(List<IToken> expression, int index) {

		if (expression.get(index).getType() == ETokenType.LT) {
			// A < counts as the start of a generic only if it has a matching > with no && or ||
			// between them. For example, in a < b && c > d the two do not form a generic.
			int end = TokenStreamUtils.findMatchingClosingToken(expression, index + 1, ETokenType.LT, ETokenType.GT);
			return end != -1 && TokenStreamUtils.firstTokenMatching(expression, index, end, CONNECTING_LOGICAL_OPERATORS) == -1;
		} else if (expression.get(index).getType() == ETokenType.GT) {
			int start = TokenStreamUtils.findMatchingOpeningToken(expression, index - 1, ETokenType.LT, ETokenType.GT);
			return start != -1 && TokenStreamUtils.firstTokenMatching(expression, start, index, CONNECTING_LOGICAL_OPERATORS) == -1;
		}
		return false;
	}

	/**
	 * Searches for all top level tokens of {@link ETokenType#LT} in the given
	 * expression (representing a possible start of a generic type). For each of
	 * them that is part of a generic, the indices from this token up to its
	 * matching {@link ETokenType#GT} are returned.
	 *
	 * @param couldContainGeneric true, if it is possible that there are generic
	 *                            elements in the expression
	 * @param startIndex          lower bound of query
	 * @param endIndex            upper bound of query
	 * @param expression          expression which to analyse, must have at least one
	 *                            token
	 * @param lang                language constants needed for this function
	 * @return set of token indices for all tokens that are part of (a)
	 * generic type(s)
	 */
	public static Set<Integer> getGenericTokens(boolean couldContainGeneric, int startIndex, int endIndex, List<IToken> expression, IOperatorInformation lang) {
		if (!couldContainGeneric) return Set.of();

		List<Integer> operatorIndices = TokenStreamUtils.getTopLevelTokenTypeIndices(expression, startIndex, endIndex, Set.of(ETokenType.LT), lang.openingTypes(), lang.closingTypes());
		Set<Integer> genericTokenIndices = new HashSet<>();

		for (int index : operatorIndices) {
			if (isPartOfGeneric(expression, index)) {
				// The matching > is recomputed on every pass; the range is inclusive, so both
				// angle brackets are marked.
				for (int i = index; i <= TokenStreamUtils.findMatchingClosingToken(expression, index + 1, ETokenType.LT, ETokenType.GT); i++) {
					genericTokenIndices.add(i);
				}
			}
		}
		return genericTokenIndices;
	}

	/**
	 * Removes surrounding parentheses from an expression.
	 * 
	 * @param subExpression expression to remove parentheses from
	 * @param operatorInformation containing operator information
	 * @return the expression without any surrounding parentheses
	 */
	public static List<IToken> removeSurroundingParentheses(List<IToken> subExpression, IOperatorInformation operatorInformation) {
		subExpression = new ArrayList<>(subExpression);

		// The loop removes the outer pair only when it encloses the whole expression. In (a) &&
		// (b), the first ( closes before the end, so nothing is removed.
		while (!subExpression.isEmpty() && operatorInformation.openingTypes().contains(subExpression.get(0).getType())) {
			int matchingParenthesis = TokenStreamUtils.findMatchingClosingToken(subExpression, 1, operatorInformation.openingTypes(), operatorInformation.closingTypes());
			if (matchingParenthesis == subExpression.size() - 1) {
				subExpression = subExpression.subList(1, subExpression.size() - 1);
			} else {
				break;
			}
		}

		return subExpression;
	}
	
	/**
	 * Removes all tokens of the types EOL, COLON and SEMICOLON at the end of an expression.
	 * 
	 * @param expression to remove the tokens from
	 * @return the expression without these trailing tokens
	 */
	public static List<IToken> removeEOLTokens(List<IToken> expression) {
		// Edits the given list in place and returns the same instance; a null list is returned as
		// null.
		while (expression != null && expression.size() > 0 &&
				(expression.get(expression.size() - 1).getType() == ETokenType.EOL || 
				 (expression.get(expression.size() - 1).getType() == ETokenType.COLON) ||
				 (expression.get(expression.size() - 1).getType() == ETokenType.SEMICOLON))) {
			expression.remove(expression.size() - 1);
		}
		
		return expression;
	}
	
	/**
	 * Determines the top-level operator of {@code operators} at which the expression of
	 * {@code node} is split, ignoring generic boundaries and skipping unary operators
	 * where possible, and splits the node there.
	 *
	 * @return List of {@link ExpressionTreeNode} resulting from the split, empty if
	 *         there is no top-level operator to split on.
	 */
	static List<ExpressionTreeNode> splitExpressionOn(Set<ETokenType> operators, Set<Integer> genericExpressionBoundaries, ExpressionTreeNode node) {
		List<ExpressionTreeNode> operands = new ArrayList<>();

		List<Integer> operatorIndices = TokenStreamUtils.getTopLevelTokenTypeIndices(
				node.expression, new HashSet<>(operators), node.operatorInformation.openingTypes(),
				node.operatorInformation.closingTypes());

		// A < or > that belongs to a generic must not be treated as a comparison to split on.
		operatorIndices = operatorIndices.stream().filter(i -> !genericExpressionBoundaries.contains(i)).toList();
		
		// expression only consists of tokens enclosed by parentheses or potentially of operands only, which are in parentheses
		if (operatorIndices.isEmpty()) return operands;
		
		// An operator counts as unary when nothing that can be an operand comes before it, for
		// example at the start, after an opening bracket, after another operator or after a comma,
		// or when nothing comes after it.
		Set<Integer> unaryOperatorIndices = operatorIndices.stream().filter(
				i -> node.operatorInformation.unaryOperators().contains(node.expression.get(i).getType()) &&
				 (i == 0 || node.operatorInformation.allOpeningTypes().contains(node.expression.get(i - 1).getType()) ||
				  node.expression.get(i - 1).getType().isOperator() || node.expression.get(i - 1).getType() == ETokenType.COMMA ||
				  node.operatorInformation.unaryOperators().contains(node.expression.get(i - 1).getType()) ||
				 (i == node.expression.size() - 1 || node.expression.get(i + 1).getType() == ETokenType.COMMA || node.operatorInformation.allClosingTypes().contains(node.expression.get(i + 1).getType())))
				 // i: (?,?]} - e.g.: ++ operator in 5++ < 3
				).collect(Collectors.toUnmodifiableSet());
		
		// The split starts at the last top-level operator, which gives left associativity: a - b -
		// c becomes (a - b) - c.
		int operatorIndex = operatorIndices.get(operatorIndices.size() - 1);
		if (operatorIndices.size() > unaryOperatorIndices.size()) {
			int i = operatorIndices.size() - 1;
			
			// Walks left from the last operator, past the unary ones, to the nearest binary
			// operator. It is reached only when at least one non-unary operator exists.
			while (i >= 0 && unaryOperatorIndices.contains(operatorIndex)){
				// skip unary operators
				operatorIndex = operatorIndices.get(i);
				i--;
			}
		} else {
			// all operators are unary operators, e.g.: unary_op1 unary_op2 unary_op3,
			// the first operator will be split on
			operatorIndex = operatorIndices.get(0);
		}
		
		// The last argument tells the node whether it is splitting on a single operator type.
		return node.splitExpressionOn(operands, operatorIndex, operatorIndices, operators.size() == 1);
	}
}
