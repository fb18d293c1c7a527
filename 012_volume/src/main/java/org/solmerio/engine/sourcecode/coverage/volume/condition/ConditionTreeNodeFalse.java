package org.solmerio.engine.sourcecode.coverage.volume.condition;

/**
 * boolean keyword FALSE
 */
public class ConditionTreeNodeFalse extends ConditionTreeNodeLeaf {

	/**
	 * Simply calls super with {@code null} as the expression
	 * As the node is a ConditionTreeNodeLeaf but not an {@link ExpressionTreeNode},
	 * the expression has no information...
	 */
	public ConditionTreeNodeFalse() {
		// The evaluator is null, so castToBoolean, negateNode and expand must stay overridden or
		// guarded, because the base versions would use it.
		super(null, null);
	}

	@Override
	public IConditionTreeNode expand() {
		return this;
	}
	
	@Override
	public IConditionTreeNode negateNode() {
		return new ConditionTreeNodeTrue();
	}

	/**
	 * True
	 * if {@code other} is a {@link ConditionTreeNodeFalse}
	 */
	@Override
	public boolean equals(Object other) {
		return other instanceof ConditionTreeNodeFalse;
	}

	/**
	 * Checks if keyword is true or false
	 *
	 * @return false
	 */
	@Override
	public boolean isKeyword() {
		// Returns false so that evaluateApplicableEquality may still reduce FALSE == FALSE to
		// TRUE.
		return false;
	}

	@Override
	public String toString() {
		return "FALSE";
	}

	/**
	 * True
	 * if {@code node} is a {@link ConditionTreeNodeTrue}
	 */
	@Override
	public boolean isOpposite(IConditionTreeNode node) {
		return node instanceof ConditionTreeNodeTrue;
	}

	@Override
	public int hashCode() {
		// A fixed hash that differs from the hash of TRUE (-3).
		return -2;
	}
}
