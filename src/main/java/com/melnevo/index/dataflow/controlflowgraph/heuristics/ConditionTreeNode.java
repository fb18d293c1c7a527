package com.melnevo.index.dataflow.controlflowgraph.heuristics;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A node of the operator tree of a condition: either an operator (and, or, not, xor) with its operands as children, or
 * a leaf holding the tokens of an atomic sub condition (e.g. <code>a != null</code>).
 */
public class ConditionTreeNode {

	/** The boolean operators of conditions. */
	public enum EOperator {

		/** Conjunction. */
		AND,

		/** Disjunction. */
		OR,

		/** Negation. */
		NOT,

		/** Exclusive or. */
		XOR
	}

	/** The operator, <code>null</code> for a leaf. */
	private final @Nullable EOperator operator;

	/** The tokens of the (sub) condition. */
	private final List<IToken> tokens;

	/** The operands of an operator node. */
	private final List<ConditionTreeNode> children;

	/** Constructor. */
	public ConditionTreeNode(@Nullable EOperator operator, List<IToken> tokens, List<ConditionTreeNode> children) {
		this.operator = operator;
		this.tokens = tokens;
		this.children = children;
	}

	/** Returns the operator, <code>null</code> for a leaf. */
	public @Nullable EOperator getOperator() {
		return operator;
	}

	/** Returns the tokens of the (sub) condition. */
	public List<IToken> getTokens() {
		return tokens;
	}

	/** Returns the operands of an operator node (empty for a leaf). */
	public List<ConditionTreeNode> getChildren() {
		return children;
	}

	/** Returns whether this is a leaf. */
	public boolean isLeaf() {
		return operator == null;
	}
}
