package org.solmerio.engine.sourcecode.coverage.volume.condition;

/**
 * boolean keyword TRUE
 */
public class ConditionTreeNodeTrue extends ConditionTreeNodeLeaf {

	/**
	 * Calls super() with {@code null} because TRUE and FALSE nodes are special
	 * cases that have no underlying expression.
	 */
	public ConditionTreeNodeTrue() {
		super(null, null);
	}

	@Override
	public IConditionTreeNode expand() {
		return this;
	}

	@Override
	public IConditionTreeNode negateNode() {
		return new ConditionTreeNodeFalse();
	}

	/**
	 * Checks if keyword is true or false
	 *
	 * @return false
	 */
	@Override
	public boolean isKeyword() {
		return false;
	}

	/**
	 * True
	 * if {@code other} is an instance of {@link ConditionTreeNodeTrue}
	 */
	@Override
	public boolean equals(Object other) {
		return other instanceof ConditionTreeNodeTrue;
	}

	@Override
	public String toString() {
		return "TRUE";
	}

	/**
	 * True
	 * if {@code node} is a {@link ConditionTreeNodeFalse}
	 */
	@Override
	public boolean isOpposite(IConditionTreeNode node) {
		return node instanceof ConditionTreeNodeFalse;
	}

	@Override
	public int hashCode() {
		return -3;
	}
}
