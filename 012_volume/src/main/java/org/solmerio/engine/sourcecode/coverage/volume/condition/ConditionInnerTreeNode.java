package org.solmerio.engine.sourcecode.coverage.volume.condition;

import eu.galriro.check.framework.scanner.ETokenType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Implementation of a inner node of {@link IConditionTreeNode}, implements
 * propagation of the boolean operations
 */
class ConditionInnerTreeNode implements IConditionTreeNode {

	/** operator of this node */
	private ETokenType operator;

	/** Children of this node */
	private List<IConditionTreeNode> children;

	/** Evaluator used to build the tree */
	private final ConditionEvaluatorBase conditionEvaluator;

	/** Constructor for an empty node */
	ConditionInnerTreeNode(ETokenType operator, ConditionEvaluatorBase conditionEvaluator) {
		this.operator = operator;
		this.conditionEvaluator = conditionEvaluator;
		children = new ArrayList<>();
	}

	/** 
	 * Constructor for a node with children that are not yet expanded.
	 * Each child is wrapped in a {@link ConditionTreeNodeLeaf}.
	 *
	 * @param operator operator of the node
	 * @param expressionTreeChildren List of {@link ExpressionTreeNode} to be a child of the new node 
	 * @param conditionEvaluator Evaluator used to build the tree
	 */
	ConditionInnerTreeNode(ETokenType operator, ConditionEvaluatorBase conditionEvaluator,
						   List<ExpressionTreeNode> expressionTreeChildren) {
		this.operator = operator;
		// Stream.toList() returns an unmodifiable list, so children built here cannot be changed
		// in place; expand() later replaces the whole list.
		this.children = expressionTreeChildren.stream().<IConditionTreeNode>map(
				node -> new ConditionTreeNodeLeaf(node, conditionEvaluator)).toList();
		this.conditionEvaluator = conditionEvaluator;
	}

	/**
	 * Constructor for a node with children, the children are not expanded
	 *
	 * @param operator operator of the node
	 * @param children Children of the node
	 * @param conditionEvaluator Evaluator used to build the tree
	 */
	ConditionInnerTreeNode(ETokenType operator, List<IConditionTreeNode> children,
						   ConditionEvaluatorBase conditionEvaluator) {
		this.operator = operator;
		// Copies the list so later changes to the caller's list do not reach this node.
		this.children = new ArrayList<>(children);
		this.conditionEvaluator = conditionEvaluator;
	}

	/** Constructor to add a child to a new node */
	ConditionInnerTreeNode(ETokenType operator, IConditionTreeNode child, ConditionEvaluatorBase conditionEvaluator) {
		this.operator = operator;
		this.conditionEvaluator = conditionEvaluator;
		this.children = new ArrayList<>();
		children.add(child);
	}

	/**
	 * Calls {@link IConditionTreeNode#expand()} on all children and replaces the children with
	 * the expanded children afterwards.
	 */
	@Override
	public IConditionTreeNode expand() {
		List<IConditionTreeNode> childrenExpanded = new ArrayList<>();
		for (IConditionTreeNode child: children) {
			childrenExpanded.add(child.expand());
		}
		// The list is replaced rather than edited in place, because the children from the leaf
		// constructor are unmodifiable.
		children = childrenExpanded;
		return this;
	}

	/** Returns {@link #children}[0] */
	public IConditionTreeNode getSingleChild() {
		// On an empty list, toArray fills the array of length one, so this returns null instead of
		// throwing; with more than one child it returns the first.
		return children.toArray(new IConditionTreeNode[1])[0];
	}

	/** getter for {@link #children} */
	@Override
	public List<IConditionTreeNode> getChildren() {
		return children;
	}

	/** setter for {@link #children} */
	public void setChildren(List<IConditionTreeNode> children) {
		this.children = children;
	}

	/**
	 * Recursively converts the tree to cnf.
	 * The base function, {@link IConditionTreeNode#toCnf()} and {@link #toCnf()} are not aware of only
	 * supporting boolean children supported, which is why it is checked if the current node is a boolean operator. If that is the case
	 * the children are converted to boolean and simplified, if possible.
	 * 
	 * toCnf() is recursively applied to all children (which already are in cnf)
	 */
	@Override
	public IConditionTreeNode toCnf() {
		// Children are converted first, so the AND/OR checks below see TRUE/FALSE nodes and
		// already-flattened children.
		prepareChildren();

		if (operator == ConditionEvaluatorBase.getNegationOperator()) {
			// only one negated expression is allowed
			if (children.size() != 1) return this;
			return getNegatedChild();
		}
		
		if (operator == conditionEvaluator.getAndOperator()) {
			// Flattening (a && (b && c)) into {a, b, c} through a LinkedHashSet also drops
			// duplicate children and keeps their first order.
			Set<IConditionTreeNode> flattenedChildren = flattenedChildren(operator);

			// Any FALSE under an AND makes the whole node FALSE, so the remaining children are not
			// simplified.
			if (ConditionEvaluatorBase.childrenContainFalse(flattenedChildren)) return new ConditionTreeNodeFalse();

			children = conditionEvaluator.simplifyAndChildrenSet(flattenedChildren);

		} else if (operator == conditionEvaluator.getOrOperator()) {
			Set<IConditionTreeNode> flattenedChildren = flattenedChildren(operator);

			// Any TRUE under an OR makes the whole node TRUE.
			if (ConditionEvaluatorBase.childrenContainTrue(flattenedChildren)) return new ConditionTreeNodeTrue();

			// if none of the children types contain an and, the simplification 
			// can be already applied, without bringing the node in a non-cnf form
			if (flattenedChildren.stream().noneMatch(c -> (c instanceof ConditionInnerTreeNode)
					&& (((ConditionInnerTreeNode) c).operator == conditionEvaluator.getAndOperator())))
				return conditionEvaluator.simplifyOrNode(this);
			// Only an OR that has an AND child needs distribution; after this the node itself is
			// an AND.
			bringChildrenToCNF(flattenedChildren);
		}
		// Also collapses a node left with a single child into that child.
		return evaluateApplicableEquality();
	}

	@Override
	public IConditionTreeNode simplify() {
		// Unlike toCnf(), this does not convert the children or cast them to boolean; it only
		// flattens them to look for TRUE/FALSE.
		Set<IConditionTreeNode> flattenedChildren = flattenedChildren(operator);
		
		if (operator == conditionEvaluator.getAndOperator() && ConditionEvaluatorBase.childrenContainFalse(flattenedChildren)) {
			return new ConditionTreeNodeFalse();
		}
		if (operator == conditionEvaluator.getOrOperator() && ConditionEvaluatorBase.childrenContainTrue(flattenedChildren)) {
			return new ConditionTreeNodeTrue();
		}
		// Nodes with a not-equal operator are returned as they are, so the x != x check in
		// evaluateApplicableEquality is reached only from toCnf().
		if (!conditionEvaluator.isNotEqualOperator(operator)) return evaluateApplicableEquality();
		return this;
	}

	/* Checks {@link ConditionInnerTreeNode#children}and checks if the operator is EQ or NE
	 * If that is the case, the result of x EQ/NE x can be simplified
	 *
	 * */
	private IConditionTreeNode evaluateApplicableEquality() {
		// A single child stands for the node whatever the operator is, for example an AND whose
		// duplicate children were merged into one.
		if (children.size() == 1) return getSingleChild();

		// children are already simplified, however, this is necessary for special cases
		if (children.size() == 2 && children.get(0).equals(children.get(1)) && !(children.get(0).isKeyword())
				&& !(children.get(1).isKeyword())) {
			// x == x is TRUE and x != x is FALSE, except for keyword operands, which are left to
			// the keyword handling.
			if (conditionEvaluator.isEqualOperator(operator)) return new ConditionTreeNodeTrue();
			if (conditionEvaluator.isNotEqualOperator(operator)) return new ConditionTreeNodeFalse();
		}
		return this;
	}

	/** 
	 * Calls {@link IConditionTreeNode#toCnf()} for all children and, if the current node
	 * is a boolean operator, also casts the children to boolean.
	 */
	private void prepareChildren() {
		if (isBooleanOperator()) {
			// Only operands of boolean operators are cast, so operands of relational operators
			// such as a < b keep their value types.
			children = children.stream()
					.map(IConditionTreeNode::toCnf)
					.map(IConditionTreeNode::castToBoolean)
					.collect(Collectors.toList());
		} else children = children.stream()
								.map(IConditionTreeNode::toCnf)
								.collect(Collectors.toList());
	}

	/**
	 * Returns the negated version of the single child of this node
	 */
	private IConditionTreeNode getNegatedChild() {
		IConditionTreeNode child = getSingleChild();
		return child.negateNode();
	}

	/** 
	 * Converts the given flattened children of an OR node using
	 * {@link ConditionEvaluatorBase#childrenOfConvertOr}, turns this node into
	 * an AND node and simplifies the new children.
	 */
	private void bringChildrenToCNF(Set<IConditionTreeNode> flattenedChildren) {
		Set<IConditionTreeNode> newChildren = conditionEvaluator.childrenOfConvertOr(flattenedChildren);

		// The operator must be switched before simplifying, because the new children are the
		// clauses of an AND.
		operator = conditionEvaluator.getAndOperator();

		children = conditionEvaluator.simplifyAndChildrenSet(newChildren);
	}

	/**
	 * Checks if the operator is one of: !, || or &&
	 */
	private boolean isBooleanOperator() {
		return operator == ConditionEvaluatorBase.getNegationOperator() || operator == conditionEvaluator.getOrOperator() || operator == conditionEvaluator.getAndOperator();
	}

	/**
	 * Flattens the children, by adding the children of all child nodes that have the given operator
	 *
	 * @return a flattened copy (a new set) of the children
	 */
	private Set<IConditionTreeNode> flattenedChildren(ETokenType operator) {
		Set<IConditionTreeNode> flattenedChildren = new LinkedHashSet<>();

		for (IConditionTreeNode child: children) {
			// Only direct children with the same operator are merged, one level deep; they are
			// expected to be flattened already by their own toCnf().
			if (child instanceof ConditionInnerTreeNode && (((ConditionInnerTreeNode) child).operator == operator))
					flattenedChildren.addAll(((ConditionInnerTreeNode) child).children);
			else
				flattenedChildren.add(child);
		}
		return flattenedChildren;
	}

	/**
	 * Simple negates the current node without calling {@link IConditionTreeNode#toCnf()} on the negated node.
	 *
	 * @return the single child for a negation node, otherwise this node, negated in place
	 */
	@Override
	public IConditionTreeNode negateNode() {
		// Double negation: !(!x) gives x. This relies on the negation having exactly one child.
		if (operator == ConditionEvaluatorBase.getNegationOperator()) return getSingleChild();
		// De Morgan: !(a && b) becomes (!a || !b), and OR becomes AND in the same way. The node is
		// changed in place.
		if (operator == conditionEvaluator.getAndOperator()) {
			operator = conditionEvaluator.getOrOperator();
			negateChildren();
		} else if (operator == conditionEvaluator.getOrOperator()) {
			operator = conditionEvaluator.getAndOperator();
			negateChildren();
		} else if (conditionEvaluator.negationsForRelational.containsKey(operator)){
			// A relational node is negated by its operator alone, for example < to >=, and the
			// operands are kept.
			operator = conditionEvaluator.negationsForRelational.get(operator);
		} else throw new IllegalStateException("Unexpected operator: " + operator);
		return this;
	}

	/**
	 * This node is already boolean
	 * 
	 * @return {@code this}
	 */
	@Override
	public IConditionTreeNode castToBoolean() {
		return this;
	}

	/**
	 * Negates each child of this node
	 */
	private void negateChildren() {
		// Produces an unmodifiable list; later changes replace the list rather than adding to it.
		children = children.stream().map(IConditionTreeNode::negateNode).toList();
	}

	/**
	 * Checks if {@code node} is contained in this node.
	 *
	 * @return true if (|| x y).contains(x) or (|| x y).contains(y)
	 *         true if (|| || x y z).contains(|| x y)
	 *         false if (|| a (useLess x y)).contains(|| x y)
	 *         false if (|| x y).contains((|| x y)
	 */
	@Override
	public boolean contains(IConditionTreeNode node) {
		// The children are put into a HashSet so that lookup uses the children's equals/hashCode,
		// which ignore the order of commutative operands.
		if (node instanceof ConditionTreeNodeLeaf) return new HashSet<>(children).contains(node);
		// A node equal to this one is not counted as contained, so contains is strict.
		if (node instanceof ConditionInnerTreeNode) return !this.equals(node) && new HashSet<>(children).containsAll(((ConditionInnerTreeNode) node).children);
		return false;
	}

	/**
	 * Checks if {@code node} is the logical opposite of this node.
	 *
	 * @return true if x.isOpposite(!x)
	 *         true if !x.isOpposite(x)
	 *         true if (< x y).isOpposite(>= x y)
	 *         false if (< x y).isOpposite(< y x)
	 *         false if (< x y).isOpposite(> x y)
	 */
	@Override
	public boolean isOpposite(IConditionTreeNode node) {
		// !x is the opposite of exactly x; nothing else is checked for a negation.
		if (operator == ConditionEvaluatorBase.getNegationOperator()) {
			return getSingleChild().equals(node);
		}

		if (node instanceof ConditionInnerTreeNode) {
			ETokenType otherOperator = ((ConditionInnerTreeNode) node).operator;
			if (otherOperator == ConditionEvaluatorBase.getNegationOperator()) return ((ConditionInnerTreeNode) node).getSingleChild().equals(this);

			List<IConditionTreeNode> otherChildren = ((ConditionInnerTreeNode) node).children;

			if (children.size() == 2 && otherChildren.size() == 2) {
				// The first branch handles direct negation with the same operands, for example (<
				// x y) against (>= x y). The second handles the same relational family with
				// swapped operands and a different operator. Because && binds tighter than ||, the
				// operator check only applies to the second branch.
				return (conditionEvaluator.negationsForRelational.get(operator) != null  && 
						conditionEvaluator.negationsForRelational.get(operator) == conditionEvaluator.relationalSuperSets.get(otherOperator)
						&& children.equals(otherChildren))
						|| conditionEvaluator.relationalSuperSets.get(operator) == conditionEvaluator.relationalSuperSets.get(otherOperator)
						// excluding x == x
						&& operator != otherOperator
						&& children.get(1).equals(otherChildren.get(0))
						&& children.get(0).equals(otherChildren.get(1));
			}
		}
		return false;
	}

	/**
	 * Returns false as this node is an inner node and contains never a single boolean keyword
	 */
	@Override
	public boolean isKeyword() {
		return false;
	}

	/** getter for {@link #operator} */
	@Override
	public ETokenType getOperator() {
		return operator;
	}

	/** Returns the String representation of this node.
	 * A node is printed that all children are arguments of {@link #operator} and surrounded with parentheses.
	 *
	 * @return this node as a string in the binary-operator notation
	 */
	@Override
	public String toString() {
		// A negation is printed as a prefix; every other operator is printed infix between all of
		// its children.
		if (operator == ConditionEvaluatorBase.getNegationOperator()) return "NOT " + getSingleChild();
		StringBuilder sb = new StringBuilder();
		Iterator<IConditionTreeNode> iterator = children.iterator();
		sb.append("(");
		while (iterator.hasNext()) {
			IConditionTreeNode child = iterator.next();
			// Child strings are trimmed so that whitespace kept by leaf expressions does not
			// double the spaces.
			sb.append(child.toString().trim());
			if (iterator.hasNext()) sb.append(" ").append(operator.toString()).append(" ");
		}
		sb.append(")");

		return sb.toString();
	}

	/**
	 * Checks if two children have the same operator and all children are the same.
	 * If operator is commutative, the order is ignored.
	 * 
	 * Nodes whose operators are registered as opposite operators are also equal
	 * if both have two children and the children are swapped.
	 */
	@Override
	public boolean equals(Object other) {
		if (other instanceof ConditionInnerTreeNode && operator == ((ConditionInnerTreeNode) other).operator) {
			List<IConditionTreeNode> otherChildren = ((ConditionInnerTreeNode) other).children;
			// ignore the order if the operator is commutative
			if (conditionEvaluator.getOperatorInformation().isCommutative(operator)) {
				// The size check stops {a, a, b} from equalling {a, b, b} through the two
				// containsAll checks alone, though it still lets them equal each other when the
				// sizes match and the sets agree.
				return otherChildren.size() == children.size() && new HashSet<>(children).containsAll(otherChildren) && new HashSet<>(otherChildren).containsAll(children);
			}
			else {
				return otherChildren.equals(children);
			}

			// opposite operators with swapped operands
		} else if (other instanceof ConditionInnerTreeNode
				&& conditionEvaluator.oppositeOperators.get(operator) == ((ConditionInnerTreeNode) other).operator) {
			List<IConditionTreeNode> otherChildren = ((ConditionInnerTreeNode) other).children;
			return children.size() == 2 && otherChildren.size() == 2 && children.get(0).equals(otherChildren.get(1))
					&& children.get(1).equals(otherChildren.get(0));
		}
		return false;
	}

	@Override
	public int hashCode() {
		// The hash uses only the operator and the child count, because equals ignores order for
		// commutative operators and also matches opposite operators. Opposite-operator pairs
		// therefore end up with different hashes even though they are equal.
		return 13 * operator.ordinal() + children.size();
	}
}
