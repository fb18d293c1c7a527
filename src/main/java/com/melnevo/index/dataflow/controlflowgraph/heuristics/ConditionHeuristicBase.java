package com.melnevo.index.dataflow.controlflowgraph.heuristics;

import com.melnevo.index.dataflow.controlflowgraph.Condition;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.ConditionTreeNode.EOperator;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.NestingAwareTokenIterator;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.NonNull;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base of the condition heuristics: splits a condition into its operator tree (see {@link ConditionTreeNode}) at the
 * top-level boolean operators, finds null checks and type checks in the leaves with the patterns of the language and
 * combines the nullness information of the leaves along the operators. Null check patterns put the checked variable
 * in group 0 if the condition holds when the variable is null (<code>a == null</code>), in group 1 if it holds when the
 * variable is not null (<code>a != null</code>); type check patterns put the checked variable in group 0. Only
 * variables known to the def-use heuristic are reported.
 */
public abstract class ConditionHeuristicBase implements IConditionHeuristic {

	/** The def-use heuristic that tells the known variables. */
	private final IDefUseHeuristic defUseHeuristic;

	/** The pattern of null checks. */
	private final TokenPattern nullCheckPattern;

	/** The pattern of type checks, which imply that the variable is not null. */
	private final TokenPattern instanceOfPattern;

	/** The tokens of boolean operators with their operators. */
	private final Map<ETokenType, EOperator> operatorTokens;

	/** The opening parenthesis. */
	private final ETokenType openingParenthesis;

	/** The closing parenthesis. */
	private final ETokenType closingParenthesis;

	/** Constructor. */
	protected ConditionHeuristicBase(IDefUseHeuristic defUseHeuristic, TokenPattern nullCheckPattern,
			TokenPattern instanceOfPattern, Map<ETokenType, EOperator> operatorTokens, ETokenType openingParenthesis,
			ETokenType closingParenthesis) {
		this.defUseHeuristic = defUseHeuristic;
		this.nullCheckPattern = nullCheckPattern;
		this.instanceOfPattern = instanceOfPattern;
		this.operatorTokens = operatorTokens;
		this.openingParenthesis = openingParenthesis;
		this.closingParenthesis = closingParenthesis;
	}

	@Override
	public Condition createCondition(List<IToken> tokens) {
		return createCondition(parse(filter(tokens)));
	}

	/**
	 * Reduces the tokens of a statement to the condition itself (e.g. drops the keyword and the parentheses around
	 * the condition). Returns the tokens unchanged by default.
	 */
	protected List<IToken> filter(List<IToken> tokens) {
		return tokens;
	}

	/**
	 * Returns the precedence of the operator at the token the iterator just returned: the smaller the value, the
	 * looser the operator binds, so the condition is split at the operators of the smallest value first. Returns -1
	 * for tokens that do not split the condition (no binary operator, nested in parentheses, negation).
	 */
	public int getPrecedence(NestingAwareTokenIterator iterator, EOperator operator, IToken token) {
		if (operator == null || !iterator.isTopLevel() || operator == EOperator.NOT) {
			return -1;
		}
		switch (token.getType()) {
		case OROR:
			return 1;
		case ANDAND:
			return 2;
		case OR:
			return 3;
		case XOR:
			return 4;
		default:
			return 5;
		}
	}

	/** Builds the operator tree of the condition tokens. */
	private ConditionTreeNode parse(List<IToken> tokens) {
		tokens = stripEnclosingParentheses(tokens);
		NestingAwareTokenIterator iterator = new NestingAwareTokenIterator(tokens, 0, List.of(openingParenthesis),
				List.of(closingParenthesis));
		int lowestPrecedence = Integer.MAX_VALUE;
		EOperator splitOperator = null;
		List<Integer> splitIndices = new ArrayList<>();
		int index = 0;
		while (iterator.hasNext()) {
			IToken token = iterator.next();
			EOperator operator = operatorTokens.get(token.getType());
			int precedence = getPrecedence(iterator, operator, token);
			// a token at the start cannot be a binary operator
			if (precedence >= 0 && index > 0) {
				if (precedence < lowestPrecedence) {
					lowestPrecedence = precedence;
					splitOperator = operator;
					splitIndices.clear();
				}
				if (precedence == lowestPrecedence) {
					splitIndices.add(index);
				}
			}
			index++;
		}
		if (splitOperator != null) {
			List<ConditionTreeNode> children = new ArrayList<>();
			int start = 0;
			for (int splitIndex : splitIndices) {
				children.add(parse(tokens.subList(start, splitIndex)));
				start = splitIndex + 1;
			}
			children.add(parse(tokens.subList(start, tokens.size())));
			return new ConditionTreeNode(splitOperator, tokens, children);
		}
		if (!tokens.isEmpty() && operatorTokens.get(tokens.get(0).getType()) == EOperator.NOT) {
			return new ConditionTreeNode(EOperator.NOT, tokens, List.of(parse(tokens.subList(1, tokens.size()))));
		}
		return new ConditionTreeNode(null, tokens, List.of());
	}

	/** Removes parentheses that enclose the whole token list. */
	private List<IToken> stripEnclosingParentheses(List<IToken> tokens) {
		while (tokens.size() >= 2 && tokens.get(0).getType() == openingParenthesis
				&& TokenStreamUtils.findMatchingClosingToken(tokens, 1, openingParenthesis,
						closingParenthesis) == tokens.size() - 1) {
			tokens = tokens.subList(1, tokens.size() - 1);
		}
		return tokens;
	}

	/** Creates the condition of the given (sub) tree. */
	protected @NonNull Condition createCondition(ConditionTreeNode node) {
		if (node.isLeaf()) {
			return createLeafCondition(node);
		}
		switch (node.getOperator()) {
		case AND:
			return mergeAndCondition(node);
		case OR:
			return mergeOrCondition(node);
		case NOT:
			return negate(createCondition(node.getChildren().get(0)));
		default:
			// an exclusive or tells nothing about the branches
			Condition condition = new Condition();
			for (Condition child : createConditions(node.getChildren())) {
				condition.getNullCheckedVariables().addAll(child.getNullCheckedVariables());
			}
			return condition;
		}
	}

	/** Creates the conditions of the given (sub) trees. */
	protected List<Condition> createConditions(List<ConditionTreeNode> nodes) {
		List<Condition> conditions = new ArrayList<>();
		for (ConditionTreeNode node : nodes) {
			conditions.add(createCondition(node));
		}
		return conditions;
	}

	/**
	 * Combines the operands of a conjunction: when it holds, all operands hold; when it does not hold, only what all
	 * operands tell for their no branch is known.
	 */
	protected @NonNull Condition mergeAndCondition(ConditionTreeNode node) {
		List<Condition> children = createConditions(node.getChildren());
		Condition merged = merge(children);
		keepCommonEntries(children, merged.getNoBranchInfo(), false);
		return merged;
	}

	/**
	 * Combines the operands of a disjunction: when it does not hold, no operand holds; when it holds, only what all
	 * operands tell for their yes branch is known.
	 */
	protected @NonNull Condition mergeOrCondition(ConditionTreeNode node) {
		List<Condition> children = createConditions(node.getChildren());
		Condition merged = merge(children);
		keepCommonEntries(children, merged.getYesBranchInfo(), true);
		return merged;
	}

	/** Returns a condition with the branch information and null-checked variables of all given conditions. */
	protected Condition merge(List<Condition> conditions) {
		Condition merged = new Condition();
		for (Condition condition : conditions) {
			merged.getYesBranchInfo().addAll(condition.getYesBranchInfo());
			merged.getNoBranchInfo().addAll(condition.getNoBranchInfo());
			merged.getNullCheckedVariables().addAll(condition.getNullCheckedVariables());
		}
		return merged;
	}

	/** Reduces the branch information to the entries every child condition has in the same branch. */
	private static void keepCommonEntries(List<Condition> children, PairList<String, Boolean> branchInfo,
			boolean yesBranch) {
		PairList<String, Boolean> common = new PairList<>();
		Set<String> seen = new HashSet<>();
		for (int i = 0; i < branchInfo.size(); i++) {
			String variable = branchInfo.getFirst(i);
			Boolean isNull = branchInfo.getSecond(i);
			if (seen.add(variable + isNull) && children.stream().allMatch(child -> contains(
					yesBranch ? child.getYesBranchInfo() : child.getNoBranchInfo(), variable, isNull))) {
				common.add(variable, isNull);
			}
		}
		branchInfo.clear();
		branchInfo.addAll(common);
	}

	/** Returns whether the branch information holds the pair. */
	private static boolean contains(PairList<String, Boolean> branchInfo, String variable, Boolean isNull) {
		for (int i = 0; i < branchInfo.size(); i++) {
			if (branchInfo.getFirst(i).equals(variable) && branchInfo.getSecond(i).equals(isNull)) {
				return true;
			}
		}
		return false;
	}

	/** Returns the condition with the yes and no branch swapped. */
	private static Condition negate(Condition condition) {
		Condition negated = new Condition();
		negated.getYesBranchInfo().addAll(condition.getNoBranchInfo());
		negated.getNoBranchInfo().addAll(condition.getYesBranchInfo());
		negated.getNullCheckedVariables().addAll(condition.getNullCheckedVariables());
		return negated;
	}

	/** Creates the condition of an atomic sub condition from the null check and type check patterns. */
	private Condition createLeafCondition(ConditionTreeNode node) {
		Condition condition = new Condition();
		List<IToken> tokens = node.getTokens();
		TokenPatternMatch nullCheck = nullCheckPattern.findFirstMatch(tokens);
		if (nullCheck != null) {
			boolean nullWhenHolds = nullCheck.hasGroup(0);
			String variable = nullWhenHolds ? nullCheck.groupString(0) : nullCheck.groupString(1);
			if (!isUnknown(variable)) {
				condition.getYesBranchInfo().add(variable, nullWhenHolds);
				condition.getNoBranchInfo().add(variable, !nullWhenHolds);
				condition.getNullCheckedVariables().add(variable);
			}
		}
		TokenPatternMatch typeCheck = instanceOfPattern.findFirstMatch(tokens);
		if (typeCheck != null && typeCheck.hasGroup(0) && !isUnknown(typeCheck.groupString(0))) {
			// a successful type check implies that the variable is not null
			condition.getYesBranchInfo().add(typeCheck.groupString(0), false);
		}
		addSpecialNullCheckInformation(node, condition);
		return condition;
	}

	/** Adds the null checks of the language that the patterns do not cover. Does nothing by default. */
	protected void addSpecialNullCheckInformation(ConditionTreeNode node, Condition condition) {
		// no special null checks by default
	}

	/** Returns whether the variable is not known to the def-use heuristic. */
	protected boolean isUnknown(String variable) {
		return variable == null || variable.isEmpty() || !defUseHeuristic.isKnownVariableName(variable);
	}
}
