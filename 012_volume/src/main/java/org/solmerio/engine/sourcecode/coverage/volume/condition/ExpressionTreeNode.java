package org.solmerio.engine.sourcecode.coverage.volume.condition;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
 * A node of a parse tree over expressions that maps expressions to trees of
 * operations by precedence.
 */
public class ExpressionTreeNode {

	/** Whether function parameters should become children. */
	private final boolean expandFunctionCalls;
	// Operators of the ternary expression, handled for empty precedence levels
	private final ETokenType[] ternaryOperators = new ETokenType[] { ETokenType.QUESTION, ETokenType.COLON };

	/** Language-specific operator information. */
	final IOperatorInformation operatorInformation;

	protected ETokenType operator;
	protected ETokenType.ETokenClass tokenClass;
	private List<ExpressionTreeNode> children;

	private ExpressionTreeNode parent;

	/** The raw expression tokens */
	protected List<IToken> expression;
	private final boolean couldContainGeneric;
	private final boolean removeParentheses;

	/** The children */
	public List<ExpressionTreeNode> getChildren() {
		return children;
	}

	public void setChildren(List<ExpressionTreeNode> children) {
		this.children = children;
	}

	public List<IToken> getExpression() {
		return expression;
	}

	public ExpressionTreeNode(IOperatorInformation operatorInformation, ExpressionTreeNode parent,
			List<ExpressionTreeNode> children, List<IToken> expression,
			boolean expandFunctionCalls, boolean couldContainGeneric, boolean removeParentheses) {
		this.operatorInformation = operatorInformation;
		this.parent = parent;
		// language-specific preprocessing, then removal of line breaks
		this.expression = ExpressionTreeBuilder.removeEOLTokens(operatorInformation.preprocessTokens(expression));
		this.removeParentheses = removeParentheses;
		// For generic expressions we must not remove first and last parentheses because
		// `A<(B)&&(B)>`
		// would be transformed into `(B)&&(B)`
		if (this.removeParentheses && this.expression.size() > 2) {
			this.expression = ExpressionTreeBuilder.removeSurroundingParentheses(this.expression,
					this.operatorInformation);
		}
		this.children = children;
		this.expandFunctionCalls = expandFunctionCalls;
		this.couldContainGeneric = couldContainGeneric;
	}

	/** Generate the entire syntax tree with current Node as the root. */
	public void expandTree() {
		ExpressionTreeNode.expandTree(this);
	}

	/**
	 * Builds the expression tree.
	 *
	 * <ol>
	 * <li>Puts the root node onto a stack
	 * <li>While the stack is not empty, take a node from the stack
	 * <li>Expand the node into one or more child nodes
	 * <li>Add the child nodes to the stack
	 * <li>Repeat until the stack is empty
	 * <li>Flatten nodes with associative operators, bottom-up
	 * </ol>
	 */
	private static void expandTree(ExpressionTreeNode expressionTreeNode) {
		Stack<ExpressionTreeNode> stack = new Stack<>();
		stack.push(expressionTreeNode);
		List<ExpressionTreeNode> allNodes = new ArrayList<>();
		while (!stack.isEmpty()) {
			ExpressionTreeNode node = stack.pop();
			allNodes.add(node);
			// if the node has children, it has been expanded and should not be changed
			if (!node.children.isEmpty()) {
				continue;
			}
			parseNode(node);
			// Each child is pushed before the flattening pass runs, so every node reached lands in
			// allNodes in parent-before-child order.
			node.children.forEach(stack::push);
		}
		// flatten associative operators
		for (ExpressionTreeNode node : allNodes.reversed()) {
			if (node.operatorInformation.isAssociative(node.operator)) {
				node.flattenChildren();
			}
		}
	}

	private static void parseNode(ExpressionTreeNode node) {
		// the classic parentheses case
		if (!node.expression.isEmpty() &&
				node.operatorInformation.openingTypes().contains(node.expression.getFirst().getType())) {
			// If the matching closing token is the last one, the current node is just
			// parentheses
			if (TokenStreamUtils.findMatchingClosingToken(node.expression, 1, node.operatorInformation.openingTypes(),
					node.operatorInformation.closingTypes()) == (node.expression.size() - 1)) {
				node.operator = node.expression.getFirst().getType();
				node.tokenClass = ETokenType.ETokenClass.DELIMITER;
				// The parenthesis node keeps the opening token as its operator and gets the inner
				// tokens as its single child.
				node.children = List.of(node.createNewNode(
						ExpressionTreeBuilder.removeSurroundingParentheses(node.expression, node.operatorInformation)));
				return;
			}
		}
		// if there are operators, then we split the expression into its operands
		List<ExpressionTreeNode> operands = node.splitOnOperators();
		if (operands.isEmpty()) {
			// no legal children, must be some sort of elementary expression
			if (node.expandFunctionCalls && node.expandFunctionCall()) {
				node.tokenClass = ETokenType.ETokenClass.SPECIAL;
			} else {
				node.tokenClass = ETokenType.ETokenClass.LITERAL;
			}
			return;
		}
		// now the children are literals or operators
		node.children = operands;
	}

	/**
	 * For associative operators, if children have the same operator as the
	 * current node, flatten them.
	 */
	private void flattenChildren() {
		List<ExpressionTreeNode> flattenedChildren = new ArrayList<>();
		for (ExpressionTreeNode child : children) {
			// Only children with the very same operator type are merged; a child holding a
			// different operator of the same level stays a separate child.
			if (child.operator == operator) {
				// Grandchildren that move up must point to this node, otherwise getParent would
				// still return the removed intermediate node.
				setParentToCurrentNode(child.children);
				flattenedChildren.addAll(child.children);
			} else {
				flattenedChildren.add(child);
			}
		}
		this.children = flattenedChildren;
	}

	private void setParentToCurrentNode(List<ExpressionTreeNode> nodes) {
		for (ExpressionTreeNode child : nodes) {
			child.parent = this;
		}
	}

	/**
	 * Expands a function call into children, either the parts of a call chain or
	 * the call parameters.
	 */
	private boolean expandFunctionCall() {
		int startIndex = TokenStreamUtils.firstTokenOfTypeSequence(expression, 0,
				new ETokenType[] { ETokenType.IDENTIFIER, ETokenType.LPAREN });
		// The search starts two past the identifier, just after LPAREN; if no IDENTIFIER LPAREN
		// pair exists, startIndex is -1 and the -1 check below rejects the node.
		int endIndex = TokenStreamUtils.findMatchingClosingToken(expression, startIndex + 2, ETokenType.LPAREN,
				ETokenType.RPAREN);
		if (startIndex == -1 || endIndex == -1) {
			// Not a function call either
			return false;
		}
		if (isFunctionCallChain(startIndex, endIndex)) {
			return true;

		}
		List<Integer> commaIndices = TokenStreamUtils.getTopLevelCommaIndices(expression, startIndex + 2,
				endIndex - 1, operatorInformation.openingTypes(), operatorInformation.closingTypes());
		// Remove all comma indices that are part of a generic expression
		// Otherwise methods with generic expressions as parameters would be
		// handled incorrectly
		if (couldContainGeneric) {
			// A comma inside generic brackets does not separate arguments, so such indices are
			// dropped before the parameters are cut.
			commaIndices = commaIndices.stream().filter(i -> !ExpressionTreeBuilder.getGenericTokens(true,
					startIndex + 2, endIndex, expression, operatorInformation).contains(i)).toList();
		}
		this.setChildren(getFunctionParameters(commaIndices, startIndex, endIndex));
		return true;
	}

	/**
	 * Checks if the function call to be expanded is chained and all parts of the
	 * chain are separated by dots
	 */
	private boolean isFunctionCallChain(int startIndex, int endIndex) {
		boolean createdFirstChild = false;
		List<ExpressionTreeNode> newChildren = new ArrayList<>();
		// endIndex moves past the closing parenthesis so the loop checks for a DOT IDENTIFIER
		// LPAREN sequence right after the call.
		endIndex++;
		while (endIndex < expression.size()
				&& TokenStreamUtils.startsWith(expression.subList(endIndex, expression.size()),
						new ETokenType[] { ETokenType.DOT, ETokenType.IDENTIFIER, ETokenType.LPAREN })) {
			if (!createdFirstChild) {
				createdFirstChild = true;
				// The first call of the chain becomes a child only once a following link exists,
				// so a single call falls through to parameter expansion.
				newChildren.add(this.createNewNode(expression.subList(startIndex, endIndex)));
			}
			// startIndex lands on the identifier after the dot, and the matching search begins
			// after its LPAREN at startIndex + 3 relative to the dot.
			startIndex = endIndex + 1;
			endIndex = TokenStreamUtils.findMatchingClosingToken(expression, startIndex + 3, ETokenType.LPAREN,
					ETokenType.RPAREN);
			if (endIndex == -1) {
				// An unmatched parenthesis anywhere in the chain drops all collected children and
				// reports false.
				return false;
			}
			if (endIndex + 1 <= expression.size()) {
				endIndex++;
			}
			newChildren.add(this.createNewNode(expression.subList(startIndex, endIndex)));
		}
		if (createdFirstChild) {
			this.setChildren(newChildren);
		}
		return createdFirstChild;
	}

	private List<ExpressionTreeNode> getFunctionParameters(List<Integer> commaIndices, int startIndex, int endIndex) {
		List<ExpressionTreeNode> parameters = new ArrayList<>();
		int currentCommaIndex;
		if (!commaIndices.isEmpty()) {
			currentCommaIndex = commaIndices.getFirst();
			// With commas at 4 and 6 and parameters starting at 2, the parameters are the ranges
			// [2,4), [5,6) and [7,endIndex).
			List<IToken> firstParameter = expression.subList(startIndex + 2, currentCommaIndex);
			parameters.add(createNewNode(firstParameter));
			for (int i = 0; i < (commaIndices.size() - 1); i++) {
				currentCommaIndex = commaIndices.get(i + 1);
				List<IToken> operand = expression.subList(commaIndices.get(i) + 1, currentCommaIndex);
				parameters.add(createNewNode(operand));
			}
			List<IToken> lastOperand = expression.subList(currentCommaIndex + 1, endIndex);
			parameters.add(createNewNode(lastOperand));
		} else {
			// Without commas the whole parenthesis content is one parameter, so "f()" yields one
			// child with no tokens.
			List<IToken> firstParameter = expression.subList(startIndex + 2, endIndex);
			parameters.add(createNewNode(firstParameter));
		}
		return parameters;
	}

	/**
	 * Splits the expression on the operators of the first precedence level that
	 * yields operands. The children are not changed here, just returned.
	 */
	private List<ExpressionTreeNode> splitOnOperators() {
		// Levels are tried in the order given; the first level that yields operands decides this
		// node's operator, and the rest are skipped.
		for (Set<ETokenType> precedenceLevel : operatorInformation.operatorsByPrecedence()) {
			final List<ExpressionTreeNode> operands;
			// An empty precedence level stands for the ternary operator, which needs paired ? and
			// : instead of a single token split.
			if (precedenceLevel.isEmpty())
				// handle special operators like ternary
				operands = getTernaryExpressionOperands();
			else
				operands = ExpressionTreeBuilder.splitExpressionOn(precedenceLevel,
						ExpressionTreeBuilder.getGenericTokens(couldContainGeneric, 0, expression.size(), expression,
								operatorInformation),
						this);
			if (!operands.isEmpty()) {
				return operands;
			}
		}
		return List.of();
	}

	/**
	 * Splits the expression at the given operator, sets the operator of this node
	 * and adds the operands to the given list.
	 *
	 * @param operatorIndices
	 *                                  A list of indices of tokens representing the
	 *                                  operator that can be split on
	 * @param operatorWithUniquePrecedence
	 *                                  a boolean specifying whether to split
	 *                                  normally on the given operators
	 * @return the given list of operands
	 */

	List<ExpressionTreeNode> splitExpressionOn(List<ExpressionTreeNode> operands, int operatorIndex,
			List<Integer> operatorIndices, boolean operatorWithUniquePrecedence) {
		this.operator = expression.get(operatorIndex).getType();
		this.tokenClass = operator.getTokenClass();

		// At index 0 there is no left operand, so only the right side is added, as for unary
		// operators.
		if (operatorIndex != 0) {
			if (operatorWithUniquePrecedence)
				operatorIndex = operatorIndices.getFirst();
			List<IToken> firstOperand = expression.subList(0, operatorIndex);
			addOperand(operands, firstOperand);
			// Inner operands are split off only for a unique-precedence, non-operator or
			// associative token; otherwise only the first and last pieces are kept.
			for (int i = 0; operatorWithUniquePrecedence && (!operator.isOperator()
					|| operatorInformation.isAssociative(operator)) && i < (operatorIndices.size() - 1); i++) {
				operatorIndex = operatorIndices.get(i + 1);
				List<IToken> operand = expression.subList(operatorIndices.get(i) + 1, operatorIndex);
				addOperand(operands, operand);
			}
		}

		// A trailing operator leaves no right operand, so nothing is added for it.
		if (operatorIndex + 1 < expression.size()) {
			List<IToken> lastOperand = expression.subList(operatorIndex + 1, expression.size());
			addOperand(operands, lastOperand);
		}
		return operands;
	}

	/**
	 * this function adds a list of tokens as an operand to the 'operands' if it is
	 * an actual operand. Unary Operations were done before calling this function.
	 */

	private void addOperand(List<ExpressionTreeNode> operands, List<IToken> operand) {
		int actualOperandTokenNumber = 0;
		for (IToken token : operand) {
			ETokenType tokenType = token.getType();
			// check token is not an operator only, e.g. +
			// but values like -1 should be allowed.
			if (!operatorInformation.getAllOperators().contains(tokenType)
					&& !operatorInformation.openingTypes().contains(tokenType)
					&& !operatorInformation.closingTypes().contains(tokenType)) {
				actualOperandTokenNumber++;
			}
		}
		// Pieces made only of operators and brackets are dropped unless their token sequence is
		// listed as an allowed empty collection.
		if (actualOperandTokenNumber == 0
				&& !operatorInformation.getAllowedEmptyCollections()
						.contains(operand.stream().map(IToken::getType).toList())) {
			return;
		}
		operands.add(createNewNode(operand));
	}

	/**
	 * Collects the operands of a ternary expression.
	 */
	private List<ExpressionTreeNode> getTernaryExpressionOperands() {
		int questionIndex = TokenStreamUtils.findFirstTopLevel(expression, ternaryOperators[0],
				operatorInformation.openingTypes(), operatorInformation.closingTypes());
		int colonIndex = TokenStreamUtils.findFirstTopLevel(expression, ternaryOperators[1],
				operatorInformation.openingTypes(), operatorInformation.closingTypes());
		// Both marks are searched at top level only; a colon found before the question mark, or a
		// missing question mark, means this is not a ternary expression.
		if (questionIndex != -1 && questionIndex < colonIndex) {
			List<ExpressionTreeNode> operands = new ArrayList<>();
			List<IToken> conditionOperand = expression.subList(0, questionIndex);
			operands.add(createNewNode(conditionOperand));
			List<IToken> firstReturnOperand = expression.subList(questionIndex + 1, colonIndex);
			operands.add(createNewNode(firstReturnOperand));
			List<IToken> secondReturnOperand = expression.subList(colonIndex + 1, expression.size());
			operands.add(createNewNode(secondReturnOperand));
			tokenClass = ETokenType.ETokenClass.OPERATOR;
			// The ternary node stores QUESTION as its operator and holds exactly three children:
			// condition, first result and second result.
			operator = ternaryOperators[0];
			return operands;
		} else {
			return List.of();
		}
	}

	private ExpressionTreeNode createNewNode(List<IToken> expression) {
		return new ExpressionTreeNode(operatorInformation, this, new ArrayList<>(), expression, expandFunctionCalls,
				couldContainGeneric, removeParentheses);
	}

	/**
	 * Returns the operator of this node, which is null for a leaf node.
	 */
	public ETokenType getOperator() {
		return operator;
	}

	public ETokenType.ETokenClass getTokenClass() {
		return tokenClass;
	}

	public ExpressionTreeNode getParent() {
		return parent;
	}

	public boolean isLiteral() {
		return this.getTokenClass() == ETokenType.ETokenClass.LITERAL;
	}

	public boolean isOperator() {
		return this.getTokenClass() == ETokenType.ETokenClass.OPERATOR;
	}

	public boolean isFunction() {
		return this.getTokenClass() == ETokenType.ETokenClass.SPECIAL;
	}

	@Override
	public String toString() {
		return TokenStreamTextUtils.concatTokenTexts(expression);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ExpressionTreeNode) || operator != ((ExpressionTreeNode) other).operator) {
			return false;
		}
		if ((this.isLiteral() && ((ExpressionTreeNode) other).isLiteral())
				|| this.tokenClass == ETokenType.ETokenClass.SPECIAL) {
			// Literals, and function nodes on this side, are equal when their token texts match,
			// no matter what children they hold.
			return TokenStreamTextUtils.getTokenTexts(expression)
					.equals(TokenStreamTextUtils.getTokenTexts(((ExpressionTreeNode) other).expression));
		}
		List<ExpressionTreeNode> otherChildren = ((ExpressionTreeNode) other).children;
		if (this.operator != null && operatorInformation.isCommutative(this.operator)
				&& this.children.size() == otherChildren.size()) {
			// For commutative operators children are compared as a set, so "a && b" equals "b &&
			// a"; repeated children are not counted.
			return new HashSet<>(this.children).containsAll(otherChildren);
		} else {
			return otherChildren.equals(this.children);
		}
	}

	@Override
	public int hashCode() {
		int result = operator != null ? operator.hashCode() : 0;
		result = 31 * result + tokenClass.hashCode();
		// Commutative nodes hash only by child count so that reordered operands, which compare
		// equal, also get the same hash.
		if (operatorInformation.isCommutative(operator)) {
			result = 31 * result + children.size();
		} else {
			result = 31 * result + TokenStreamTextUtils.getTokenTexts(expression).hashCode();
		}
		return result;
	}
}
