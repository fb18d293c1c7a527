package org.solmerio.engine.sourcecode.coverage.volume.condition;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.Collections;
import java.util.List;

/**
 * Implementation of a leaf of {@link IConditionTreeNode}, implements 
 * propagation of the boolean operations
 */
class ConditionTreeNodeLeaf implements IConditionTreeNode {

	/** 
	 * Used for use specific operations and information about the programming language
	 */
	private final ConditionEvaluatorBase conditionEvaluator;

	/**
	 * {@link ExpressionTreeNode} holding the expression. It is not required to differentiate
	 * between expression or boolean literals and thus, each ExpressionTreeNode
	 * can be saved directly in the leaf.
	 */
	private final ExpressionTreeNode expression;

	/**
	 * constructor for a leaf node
	 * 
	 * @param expression expression of this leaf.
	 * @param conditionEvaluator conditionEvaluator of the current tree
	 */
	ConditionTreeNodeLeaf(ExpressionTreeNode expression, ConditionEvaluatorBase conditionEvaluator) {
		this.conditionEvaluator = conditionEvaluator;
		this.expression = expression;
	}

	/**
	 * Checks if this node needs an expansion (its operator being one of the
	 * boolean operators of the evaluator). &gt; and &gt;= are replaced by &lt; and &lt;=
	 * with swapped operands.
	 * 
	 * @return a leaf if this node does not need an expansion, 
	 * 		otherwise the 
	 *         corresponding {@link ConditionInnerTreeNode} by calling the {@code expand} function
	 *         of the inner node
	 */
	@Override
	public IConditionTreeNode expand() {
		ETokenType operator = expression.getOperator();
		if (operator != null && conditionEvaluator.getBooleanOperators().contains(operator)) {
			// Normalising > to < and >= to <= lets (> a b) and (< b a) compare equal structurally.
			// The node is changed in place, so the source expression also sees swapped operands.
			if (expression.getOperator() == ETokenType.GT && expression.getChildren().size() == 2) {
				operator = replaceOperatorAndSwapOperands(expression, ETokenType.LT);
			} else if (expression.getOperator() == ETokenType.GTEQ && expression.getChildren().size() == 2) {
				operator = replaceOperatorAndSwapOperands(expression, ETokenType.LTEQ);
			}
			// Any boolean or relational operator becomes an inner node, and its operands are
			// expanded recursively in turn.
			return new ConditionInnerTreeNode(operator, conditionEvaluator, expression.getChildren()).expand();
		}
		return this;
	}

	/** Replaces the operator and swaps the operands of the given node */
	private static ETokenType replaceOperatorAndSwapOperands(ExpressionTreeNode node, ETokenType operator) {
		// List.of gives an unmodifiable list; this only works for exactly two operands, which the
		// callers check first.
		node.setChildren(List.of(node.getChildren().get(1), node.getChildren().get(0)));
		node.operator = operator;
		return operator;
	}

	/**
	 * Checks if this expression is a single keyword,
	 * e.g. TRUE or FALSE
	 *
	 * @return true if expression consists only of 1 token and is a keyword
	 */
	@Override
	public boolean isKeyword() {
		return (expression.getExpression().size() == 1) && expression.getExpression().get(0).getType().isKeyword();
	}

	/**
	 * Simplifies the expression if the expression is TRUE or FALSE and
	 * converts it into a corresponding keyword node.
	 *
	 * @return simplified corresponding {@link ConditionTreeNodeLeaf}
	 */
	@Override
	public IConditionTreeNode toCnf() {
		List<IToken> tokens = expression.getExpression();
		if (tokens.size() == 1) {
			IToken token = tokens.get(0);
			ETokenType tokenType = token.getType();

			// Both the dedicated TRUE/FALSE tokens and language-specific boolean literals are
			// matched; the literal text is compared ignoring case.
			if ((tokenType == ETokenType.TRUE) || (tokenType == ETokenType.BOOLEAN_LITERAL && token.getText().equalsIgnoreCase("true"))) return new ConditionTreeNodeTrue();
			if ((tokenType == ETokenType.FALSE) || (tokenType == ETokenType.BOOLEAN_LITERAL && token.getText().equalsIgnoreCase("false"))) return new ConditionTreeNodeFalse();
		}
		return this;
	}

	@Override
	public IConditionTreeNode simplify() {
		// The parsing of an expression is completed by now during the expand()
		// therefore simplifying and in cnf conversion is the same.
		return toCnf();
	}

	/**
	 * @return an {@link ConditionInnerTreeNode} negating this node.
	 */
	@Override
	public IConditionTreeNode negateNode() {
		return conditionEvaluator.addNegation(this);
	}

	/**
	 *  Casts the expression to a boolean expression using 
	 *  {@link ConditionEvaluatorBase#castToBoolean(IConditionTreeNode, ExpressionTreeNode)}
	 */
	@Override
	public IConditionTreeNode castToBoolean() {
		// The null check covers TRUE/FALSE nodes, which have no expression and no evaluator.
		if (expression != null && conditionEvaluator.supportsImplicitBooleanCast())
			return conditionEvaluator.castToBoolean(this, expression);
		return this;
	}

	/**
	 * Checks if {@code node} is contained in this node.
	 *
	 * @return false (a leaf contains never other nodes)
	 */
	@Override
	public boolean contains(IConditionTreeNode node) {
		return false;
	}

	/**
	 * Checks if {@code node} is the logical opposite of this node.
	 *
	 * @param node
	 * @return true if this node is a single Leaf and node is a negated expression of the same
	 */
	@Override
	public boolean isOpposite(IConditionTreeNode node) {
		if (node instanceof ConditionInnerTreeNode) {
			if (node.getOperator() == ConditionEvaluatorBase.getNegationOperator())
				return ((ConditionInnerTreeNode) node).getSingleChild().equals(this);
		}
		return false;
	}

	/** always null since we are at a leaf */
	@Override
	public ETokenType getOperator() {
		return null;
	}

	/** returns an empty list */
	@Override
	public List<IConditionTreeNode> getChildren() {
		return Collections.emptyList();
	}

	/**
	 * returns the expression as a string
	 */
	@Override
	public String toString() {
		return expression.toString();
	}

	/**
	 * Returns true if other is a {@link ConditionTreeNodeLeaf} and both expressions are
	 * {@code null} or equal
	 *
	 * @return true, if the expressions of this and other are equal
	 */
	@Override
	public boolean equals(Object other) {
		if (other instanceof ConditionTreeNodeLeaf)
			return expression == null && ((ConditionTreeNodeLeaf) other).expression == null
					|| (expression != null && expression.equals(((ConditionTreeNodeLeaf) other).expression));
		return false;
	}

	@Override
	public int hashCode() {
		// Using the token count keeps the hash consistent with expression equality. It throws on
		// an expressionless leaf, which is why TRUE and FALSE override it.
		return expression.getExpression().size();
	}
}
