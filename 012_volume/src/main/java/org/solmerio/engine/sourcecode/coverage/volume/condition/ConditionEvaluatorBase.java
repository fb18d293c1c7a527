package org.solmerio.engine.sourcecode.coverage.volume.condition;

import eu.galriro.check.framework.scanner.ETokenType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The base class for all ConditionEvaluators (for different languages).
 */
public abstract class ConditionEvaluatorBase {

	/** 
	 * Initializes some helper datastructures.
	 */
	protected ConditionEvaluatorBase() {
		// The three maps are filled here, so subclasses see them complete only after this
		// constructor has run; a subclass must not read them from code that runs before super()
		// returns.
		initializeNegationsForRelational();
		initializeRelationalSuperSets();
		initializeOppositeOperators();
	}

	/**
	 * Checks if the two conditions are equal on their canonical representation.
	 */
	public boolean conditionEqual(Condition condition1, Condition condition2) {
		// Identical references, including two nulls, are equal without building any tree.
		if (condition1 == condition2) {
			return true;
		}

		if (condition1 == null || condition2 == null) {
			return false;
		}

		return getCanonicalRepresentation(condition1).equals(getCanonicalRepresentation(condition2));
	}
	
	/**
	 * Returns the canonical representation of the condition, cast to boolean. This
	 * is the simplified tree if the condition has at least {@link #MAX_LITERALS}
	 * literals, otherwise its CNF.
	 */
    public IConditionTreeNode getCanonicalRepresentation(Condition condition) {
		/*
		 * Computing the CNF is too expensive for conditions with many literals, so
		 * these are only simplified.
		 */
		IConditionTreeNode tree = getConditionTree(condition);

		// The count stops at MAX_LITERALS, so a huge tree is not fully walked; ten or more
		// literals skip the CNF, whose size can grow exponentially under distribution.
		if (ConditionTreeUtils.countLiterals(tree, MAX_LITERALS) >= MAX_LITERALS) {
			return tree.simplify().castToBoolean();
		}
		return toCnf(tree).castToBoolean();
	}

    /**
     * Gets the {@link IConditionTreeNode} corresponding to the {@link Condition}. For this a {@link ExpressionTreeNode}
     * is build from token-order in the {@link Condition}. Afterwards the InnerNodes can simplify the
     * elements depending on specific language rules.
     *
     * @param condition the condition to be analyzed.
     * @return the tree representing the condition, simplified.
     */
	private IConditionTreeNode getConditionTree(Condition condition) {
		// The tree is built from the raw token order with the language's operator table, so
		// precedence comes entirely from getOperatorInformation().
		ExpressionTreeNode expression = ExpressionTreeBuilder.buildExpressionTree(condition.getTokens(),
				getOperatorInformation(), false, false, true);

		return expandTree(new ConditionTreeNodeLeaf(expression, this));
	}

	/**
	 * The concrete OpeningBracketType, which represents an OpeningBracket.
	 */
    protected abstract ETokenType getOpeningBracketType();

	/**
	 * the concrete ClosingBracketType, which represents a BracketType.
	 */
    protected abstract ETokenType getClosingBracketType();

	/**
	 * mapping of negated relational operations. E:g. LT becomes GE.
	 */
	protected Map<ETokenType, ETokenType> negationsForRelational = new HashMap<>();

	/**
	 * Initialize the {@link #negationsForRelational}-Map.
	 */
	private void initializeNegationsForRelational() {
		negationsForRelational.put(ETokenType.EQEQ, ETokenType.NOTEQ);
		negationsForRelational.put(ETokenType.NOTEQ, ETokenType.EQEQ);
		// Negation flips strictness as well as direction: not (a < b) is a >= b, not a > b.
		negationsForRelational.put(ETokenType.LT, ETokenType.GTEQ);
		negationsForRelational.put(ETokenType.GT, ETokenType.LTEQ);
		negationsForRelational.put(ETokenType.LTEQ, ETokenType.GT);
		negationsForRelational.put(ETokenType.GTEQ, ETokenType.LT);
	}

	/**
	 * Helper map of opposite operators. Contains mapping between two
	 * operators, which can be reduced to true or false, if the condition in between
	 * has the same variable.
	 */
	protected Map<ETokenType, ETokenType> oppositeOperators = new HashMap<>();

	/**
	 * Initialize the {@link #oppositeOperators} - Map.
	 */
	private void initializeOppositeOperators() {
		oppositeOperators.put(ETokenType.EQEQ, ETokenType.NOTEQ);
		oppositeOperators.put(ETokenType.NOTEQ, ETokenType.EQEQ);
		// Only the strict operators are paired here; LTEQ and GTEQ have no entry, so a <= b and a
		// >= b are never reported as opposites.
		oppositeOperators.put(ETokenType.LT, ETokenType.GT);
		oppositeOperators.put(ETokenType.GT, ETokenType.LT);
		oppositeOperators.put(ETokenType.IS, ETokenType.IS_NOT);
		oppositeOperators.put(ETokenType.IN, ETokenType.NOT_IN);
	}

	/**
	 * The map, which contains the superset-relation for relational values.
	 */
	protected Map<ETokenType, ETokenType> relationalSuperSets = new HashMap<>();

	/**
	 * initializes the {@link #relationalSuperSets}-Map.
	 */
	private void initializeRelationalSuperSets() {
		relationalSuperSets.put(ETokenType.LT, ETokenType.LTEQ);
		// Non-strict operators map to themselves, so looking up either LT or LTEQ yields LTEQ as
		// the common superset.
		relationalSuperSets.put(ETokenType.LTEQ, ETokenType.LTEQ);
		relationalSuperSets.put(ETokenType.GT, ETokenType.GTEQ);
		relationalSuperSets.put(ETokenType.GTEQ, ETokenType.GTEQ);
	}

	/**
	 * sets the maximum literal size for a condition to create the cnf.
	 */
	private static final short MAX_LITERALS = 10;

	/**
	 * Returns the negation operator. This basically is a simple !.
	 */
	public static ETokenType getNegationOperator() {
		return ETokenType.NOT;
	}

    /**
     * The concrete conditionToken, which is And.
     */
    protected abstract ETokenType getAndOperator();

    /**
     * The concrete conditionToken, which is Or.
     */
    protected abstract ETokenType getOrOperator();

	/**
	 * returns whether the given ConditionToken describes an Equal-operator. E:g.
	 * ETokenType.EQ_EQ needs to describe a tokentype, which is the equal-operator.
	 */
    protected abstract boolean isEqualOperator(ETokenType token);

	/**
	 * returns whether the given ConditionToken describes an NotEqual-operator. E:g.
	 * ETokenType.NOTEQ needs to describe a tokentype, which is the not-equal-operator.
	 */
    protected abstract boolean isNotEqualOperator(ETokenType token);

	/**
	 * returns the set ConditionTokens, which representate boolean expressions such
	 * as 'And', 'Or', 'Not', etc.
	 */
    public abstract Set<ETokenType> getBooleanOperators();

	/**
	 * Expands the given condition tree.
	 */
	private static IConditionTreeNode expandTree(IConditionTreeNode node) {
		return node.expand();
	}

	/**
	 * Converts the given condition tree to cnf.
	 */
	private static IConditionTreeNode toCnf(IConditionTreeNode node) {
		return node.toCnf();
	}

	/**
	 * Adds a not-Operator to the node.
	 */
	public IConditionTreeNode addNegation(IConditionTreeNode node) {
		return new ConditionInnerTreeNode(getNegationOperator(), node, this);
	}

	/**
	 * Returns, whether the children contains simply a false.
	 */
	public static boolean childrenContainFalse(Collection<IConditionTreeNode> children) {
		return children.stream().anyMatch(child -> child instanceof ConditionTreeNodeFalse);
	}

	/**
	 * returns, whether the children contains a simple true.
	 */
	public static boolean childrenContainTrue(Collection<IConditionTreeNode> children) {
		return children.stream().anyMatch(child -> child instanceof ConditionTreeNodeTrue);
	}

	/**
	 * Converts an OR node into conjunctive normal form by applying the distribution law.
	 * e.g (A && B) || C becomes (A || C) && (B || C). The necessary applications of
	 * the law are performed automatically by recursively applying the procedure as
	 * long as And clauses are there.
	 */
	Set<IConditionTreeNode> childrenOfConvertOr(Set<IConditionTreeNode> currentChildren) {
		// The set is copied into a list so each child has a fixed position for the recursion
		// below.
		List<IConditionTreeNode> list = currentChildren.stream().toList();

		Set<IConditionTreeNode> newChildren = new LinkedHashSet<>();
		// Starting at position 0 with no partial clause; an empty set would fail here because
		// get(0) has no element.
		childrenOfConvertOr(newChildren, list, 0, null);
        return newChildren;
	}

	/**
	 * Recursive helper method for {@link #childrenOfConvertOr}, which processes
	 * the child at the given position.
	 */
	private void childrenOfConvertOr(Set<IConditionTreeNode> newChildren, List<IConditionTreeNode> currentChildren,
			int position, ConditionInnerTreeNode orSubClause) {
		IConditionTreeNode child = currentChildren.get(position);
		// Only an AND child fans out; each of its operands starts a separate branch. With children
		// (A && B) and C the branches are A then C, and B then C, giving (A || C) and (B || C).
		if ((child instanceof ConditionInnerTreeNode) && (child.getOperator() == getAndOperator())) {
			for (IConditionTreeNode grandChild : child.getChildren()) {
				expandAndBy(newChildren, currentChildren, position, orSubClause, grandChild);
			}
		} else {
			expandAndBy(newChildren, currentChildren, position, orSubClause, child);
		}
	}

	/**
	 * Helper method for {@link #childrenOfConvertOr}, which expand
	 * the given currentChildren set and adds all these children to newChildren.
	 */
	private void expandAndBy(Set<IConditionTreeNode> newChildren, List<IConditionTreeNode> currentChildren, int position,
			ConditionInnerTreeNode orSubClause, IConditionTreeNode expandBy) {
		if (orSubClause == null) {
			orSubClause = new ConditionInnerTreeNode(getOrOperator(), this);
		}
		// A fresh OR node is built per branch so siblings in the for loop above do not share and
		// append to the same child collection.
		ConditionInnerTreeNode finalOrSubClause = new ConditionInnerTreeNode(getOrOperator(),
				orSubClause.getChildren(), this);
		finalOrSubClause.getChildren().add(expandBy);

		// The last position completes one clause; the number of clauses is the product of the AND
		// widths, e.g. 2 x 3 = 6.
		if (position >= currentChildren.size() - 1) {
			newChildren.add(finalOrSubClause);
		} else {
			childrenOfConvertOr(newChildren, currentChildren, position + 1, finalOrSubClause);
		}
	}

	/**
	 * Simplifies the children set of an And node. Therefore it checks every child
	 * if it is an orNode and simplifies the children of this or node recursively.
	 * 
	 */
	public List<IConditionTreeNode> simplifyAndChildrenSet(Set<IConditionTreeNode> children) {
		// first simplify all Or Nodes
		List<IConditionTreeNode> result = new ArrayList<>();
		for (IConditionTreeNode child : children) {
			if (child instanceof ConditionInnerTreeNode) {
				result.add(simplifyOrNode((ConditionInnerTreeNode) child));
			} else {
				result.add(child);
			}
		}
		// Duplicates are dropped while keeping first-seen order, since simplifying two different
		// OR nodes can give equal results.
		result = new ArrayList<>(new LinkedHashSet<>(result));

		// One false conjunct makes the whole AND false.
		if (childrenContainFalse(result)) {
			return List.of(new ConditionTreeNodeFalse());
		}

		List<IConditionTreeNode> finalChildren = result;
		// The outer loop walks the original children while the inner one walks the simplified
		// list, so an OR that collapsed to a leaf can still meet its opposite.
		if (children.stream().anyMatch(
				c1 -> finalChildren.stream().anyMatch(c2 -> c1 != c2 && c2.isOpposite(c1)))) {
			// if we contain a var with two opposite elements than we return false
			return List.of(new ConditionTreeNodeFalse());
		} else {
		    // eliminate or-nodes containing one of the children
			result = result.stream()
					.filter(c1 -> c1.getOperator() != getOrOperator()
							|| finalChildren.stream().noneMatch(c1::contains))
					.toList();

			/* now remove the true entities */
			if (result.size() > 1) {
				// True conjuncts are dropped only when something else remains, so an AND of only
				// true still returns a single true.
				result = result.stream().filter(c1 -> !(c1 instanceof ConditionTreeNodeTrue)).toList();
			}
			return result;
		}
	}

	/**
	 * Simplifies the given OrNode. Means it checks, if one child of this or node is
	 * a true statement, than the node will simplify to true, if the true-entity was
	 * filtered.
	 * 
	 */
	public IConditionTreeNode simplifyOrNode(ConditionInnerTreeNode node) {
		if (node.getOperator() != getOrOperator()) {
			return node;
		}
		// Duplicates are removed first so a repeated child is never compared with a copy of itself
		// as its own opposite.
		List<IConditionTreeNode> children = new ArrayList<>(new LinkedHashSet<>(node.getChildren()));

		/* if you have a or node, which contains a true entry becomes true */
		if (childrenContainTrue(children)) {
			return new ConditionTreeNodeTrue();
		}
		/* false entries of an or node are removed */
		children = children.stream().filter(child -> !(child instanceof ConditionTreeNodeFalse)).toList();

		/*
		 * if a variable in an OR node is connected
		 * with two opposite operators we can also return a true.
		 */
		List<IConditionTreeNode> finalChildren = children;
		if (children.stream().anyMatch(
				c1 -> finalChildren.stream().anyMatch(c2 -> c2.isOpposite(c1)))) {
			return new ConditionTreeNodeTrue();
		}
		if (children.size() == 1) {
			// A one-element OR is replaced by that element; an OR left with no children after
			// removing false is kept as an empty node.
			return children.stream().findFirst().get();
		}
		// The node is changed in place and returned, so callers holding it see the reduced
		// children.
		node.setChildren(children);
		return node;

	}

	/**
	 * Splits the given Condition into its sub conditions at the or-operator. If
	 * this is not possible, it is split at the and-operator instead. If neither
	 * works, a list containing only the given condition is returned.
	 */
    public List<Condition> splitConditionWithOperatorPrecedence(Condition condition) {
		if (condition == null) {
			return Collections.emptyList();
		}

		List<Condition> split = SubConditionParserBase.splitCondition(condition, getOrOperator(), getOpeningBracketType(),
                getClosingBracketType());
		// Could not split with || so try splitting with && instead
		if (split.isEmpty() || split.get(0).equals(condition)) {
			split = SubConditionParserBase.splitCondition(condition, getAndOperator(), getOpeningBracketType(),
                    getClosingBracketType());
		}

		// A condition that contains neither operator at top level comes back as a one-element
		// list, never empty.
		if (split.isEmpty() || split.get(0).equals(condition)) {
			return List.of(condition);
		}

		return split;
	}

	/**
	 * Splits each condition in the List of conditions by calling
	 * {@link #splitConditionWithOperatorPrecedence} on every condition and adding the result to a list of lists.
	 *
	 */
	public List<List<Condition>> splitConditionsWithOperatorPrecedence(List<Condition> conditions) {
		// The outer list keeps the order of the input; a null input condition gives an empty inner
		// list.
		return conditions.stream().map(this::splitConditionWithOperatorPrecedence).collect(Collectors.toList());
	}

	/**
	 * casts the {@link IConditionTreeNode} to a {@link ConditionTreeNodeLeaf} with
	 * boolean expression. For this it creates a {@link ExpressionTreeNode} with the boolean value and, on
	 * which all tokens are, which are matching the {@link ExpressionTreeNode} given to this method (they are the
	 * inner expressions of this tree).
	 */
    public abstract IConditionTreeNode castToBoolean(IConditionTreeNode node, ExpressionTreeNode expression);

	/**
	 * returns true, if the condition evaluator supports the implicit cast to boolean.
	 *
	 * @return true, if the language supports implicit cast to boolean.
	 */
    public abstract boolean supportsImplicitBooleanCast();

	/**
	 * Returns the operator-information about the specific conditional language.
	 */
    public abstract IOperatorInformation getOperatorInformation();
}
