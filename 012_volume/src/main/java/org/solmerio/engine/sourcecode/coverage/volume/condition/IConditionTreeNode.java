package org.solmerio.engine.sourcecode.coverage.volume.condition;

import eu.galriro.check.framework.scanner.ETokenType;

import java.util.List;

/** Interface to handle trees representing the boolean condition of an entity */
public interface IConditionTreeNode {

	/**
	 * Expands a syntax tree over expressions into a tree over boolean conditions
	 */
	IConditionTreeNode expand();

	/** Converts this node into conjunctive normal form (CNF). */
	IConditionTreeNode toCnf();

	/** Removes redundant nodes, like nodes directly above leaves */
	IConditionTreeNode simplify();

	/** Generates the negation of the current node. */
	IConditionTreeNode negateNode();

	/** Casts arbitrary expressions (like integer) to a boolean value */
	IConditionTreeNode castToBoolean();

	/** Checks whether this node contains the given node as a child. */
	boolean contains(IConditionTreeNode node);

	/** Checks whether this node is the opposite of the given node. */
	boolean isOpposite(IConditionTreeNode node);

	/**
	 * Returns null for leaf nodes, mirroring ExpressionTreeNode.
	 */
	ETokenType getOperator();

	List<IConditionTreeNode> getChildren();

	/**
	 * Is this node a keyword such as `true` or `false`? This is language-dependent.
	 */
	boolean isKeyword();

	/**
	 * Implementations must define equality so that isOpposite and contains can compare nodes built
	 * separately.
	 */
	@Override
	boolean equals(Object o);

}
