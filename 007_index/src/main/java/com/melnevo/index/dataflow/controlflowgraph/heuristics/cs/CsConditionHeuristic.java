package com.melnevo.index.dataflow.controlflowgraph.heuristics.cs;

import com.melnevo.index.dataflow.controlflowgraph.Condition;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.ConditionTreeNode;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.IDefUseHeuristic;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.clike.CLikeConditionHeuristic;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.NestingAwareTokenIterator;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.NonNull;

/** Condition heuristic for C#. */
public class CsConditionHeuristic extends CLikeConditionHeuristic {

	/** A ?.identifier access, followed by further ?.identifier or .identifier accesses. */
	private static final TokenPattern NULL_CONDITIONAL_OPERATOR_PATTERN = TokenPattern.of().sequence(
			ETokenType.SAFECALL_OPERATOR, ETokenType.IDENTIFIER).repeated(
					TokenPattern.of().alternative(
							TokenPattern.of().sequence(ETokenType.SAFECALL_OPERATOR, ETokenType.IDENTIFIER),
							TokenPattern.of().sequence(ETokenType.DOT, ETokenType.IDENTIFIER)));

	/**
	 * Group 0 marks the identifier as null in the no branch, as in "a?.b == null"; group 1 marks
	 * it as null-checked in the yes branch.
	 */
	private static final TokenPattern NULL_CONDITIONAL_BEFORE_EQUALS = TokenPattern.of()
			.sequence(ETokenType.IDENTIFIER).group(0)
			.sequence(NULL_CONDITIONAL_OPERATOR_PATTERN).sequence(nullCheckOperators)
			.alternative(ETokenType.NULL,ETokenType.NULL_LITERAL);

	/**
	 * Mirror of the pattern above, with null on the left, as in "null == a?.b".
	 */
	private static final TokenPattern NULL_CONDITIONAL_AFTER_EQUALS = TokenPattern.of()
			.sequence(ETokenType.NULL,ETokenType.NULL_LITERAL).sequence(nullCheckOperators).sequence(ETokenType.IDENTIFIER).group(0)
			.sequence(NULL_CONDITIONAL_OPERATOR_PATTERN);

	/**
	 * A "!= null" or "is not null" test on a ?. chain only passes when the first identifier is not
	 * null, so group 1 is used.
	 */
	private static final TokenPattern NULL_CONDITIONAL_BEFORE_NOT_EQUALS = TokenPattern.of()
			.sequence(ETokenType.IDENTIFIER).group(1)
			.sequence(NULL_CONDITIONAL_OPERATOR_PATTERN)
			.alternative(
					notNullCheckOperators,
					TokenPattern.of().sequence(ETokenType.IS, ETokenType.NOT)
			)
			.alternative(ETokenType.NULL,ETokenType.NULL_LITERAL);

	/**
	 * "a?.b is > 0" cannot be true when a is null, so the identifier counts as non-null in the yes
	 * branch.
	 */
	private static final TokenPattern IS_FOLLOWED_BY_RELATIONAL_OPERATOR = TokenPattern.of()
			.sequence(ETokenType.IDENTIFIER).group(1)
			.sequence(NULL_CONDITIONAL_OPERATOR_PATTERN)
			.sequence(ETokenType.IS)
			.alternative(ETokenType.GT, ETokenType.LT, ETokenType.GTEQ, ETokenType.LTEQ)
			.sequence(ETokenType.INTEGER_LITERAL);

	/**
	 * "a?.b is not > 0" is true when a is null, so only the no branch, through group 0, tells that
	 * a is non-null.
	 */
	private static final TokenPattern IS_NOT_FOLLOWED_BY_RELATIONAL_OPERATOR = TokenPattern.of()
			.sequence(ETokenType.IDENTIFIER).group(0)
			.sequence(NULL_CONDITIONAL_OPERATOR_PATTERN)
			.sequence(ETokenType.IS, ETokenType.NOT)
			.alternative(ETokenType.GT, ETokenType.LT, ETokenType.GTEQ, ETokenType.LTEQ)
			.sequence(ETokenType.INTEGER_LITERAL);

	/**
	 * A comparison with an integer or boolean literal only succeeds when the ?. chain did not
	 * yield null, so group 1 is used.
	 */
	private static final TokenPattern NULL_CONDITIONAL_WITH_RELATIONAL_OPERATOR = TokenPattern.of()
			.sequence(ETokenType.IDENTIFIER).group(1).sequence(NULL_CONDITIONAL_OPERATOR_PATTERN)
			.alternative(ETokenType.GT, ETokenType.LT, ETokenType.GTEQ, ETokenType.LTEQ, ETokenType.EQEQ, ETokenType.NEQ)
			.alternative(ETokenType.INTEGER_LITERAL, ETokenType.TRUE, ETokenType.FALSE);

	private static final TokenPattern NULL_CONDITIONAL_WITH_RELATIONAL_OPERATOR_REVERSED = TokenPattern.of()
			.alternative(ETokenType.INTEGER_LITERAL, ETokenType.TRUE, ETokenType.FALSE)
			.alternative(ETokenType.GT, ETokenType.LT, ETokenType.GTEQ, ETokenType.LTEQ, ETokenType.EQEQ, ETokenType.NEQ)
			.sequence(ETokenType.IDENTIFIER).group(1).sequence(NULL_CONDITIONAL_OPERATOR_PATTERN);

	private static final TokenPattern NULL_CONDITIONAL_AFTER_NOT_EQUALS = TokenPattern.of()
			.alternative(ETokenType.NULL,ETokenType.NULL_LITERAL)
			.alternative(
					notNullCheckOperators,
					TokenPattern.of().sequence(ETokenType.IS, ETokenType.NOT)
			)
			.sequence(ETokenType.IDENTIFIER).group(1)
			.sequence(NULL_CONDITIONAL_OPERATOR_PATTERN);

	/** Additional null check pattern used for C#. */
	private static final TokenPattern NULL_CONDITIONAL_CHECK_PATTERN = TokenPattern.of().alternative(
			NULL_CONDITIONAL_BEFORE_EQUALS,
			NULL_CONDITIONAL_AFTER_EQUALS,
			NULL_CONDITIONAL_BEFORE_NOT_EQUALS,
			NULL_CONDITIONAL_AFTER_NOT_EQUALS,
			IS_NOT_FOLLOWED_BY_RELATIONAL_OPERATOR,
			IS_FOLLOWED_BY_RELATIONAL_OPERATOR,
			NULL_CONDITIONAL_WITH_RELATIONAL_OPERATOR,
			NULL_CONDITIONAL_WITH_RELATIONAL_OPERATOR_REVERSED
	);

	/**
	 * Unlike the patterns above, these match a plain identifier with no ?. chain after it.
	 */
	private static final TokenPattern IS_NOT_NULL_CHECK_PATTERN = TokenPattern.of().alternative(
			TokenPattern.of().sequence(ETokenType.IDENTIFIER).group(1).sequence( ETokenType.IS, ETokenType.NOT ).alternative( ETokenType.NULL,ETokenType.NULL_LITERAL ),
			TokenPattern.of().alternative( ETokenType.NULL, ETokenType.NULL_LITERAL ).sequence( ETokenType.IS, ETokenType.NOT ).sequence( ETokenType.IDENTIFIER ).group(1)
	);

	/** Pattern combining all C#-specific null-checks. */
	private static final TokenPattern CS_SPECIFIC_NULL_CHECK_PATTERN = TokenPattern.of()
			.alternative(
					NULL_CONDITIONAL_CHECK_PATTERN,
					IS_NOT_NULL_CHECK_PATTERN
			);

	/**
	 * Pattern for detecting property access patterns like obj.prop, where neither the identifier nor the dot is
	 * preceded by a question mark.
	 */
	private static final TokenPattern PROPERTY_ACCESS_PATTERN = TokenPattern.of()
			.notPrecededBy(ETokenType.QUESTION)
			.sequence(ETokenType.IDENTIFIER).group(0)
			.sequence(ETokenType.DOT)
			.notPrecededBy(ETokenType.QUESTION)
			.sequence(ETokenType.IDENTIFIER);

	/**
	 * "is" is passed as the C#-specific check keyword alongside the inherited handling; the empty
	 * set is a fresh mutable instance.
	 */
	public CsConditionHeuristic(IDefUseHeuristic defUseHeuristic) {
		super(defUseHeuristic, ETokenType.IS, Set.of(ETokenType.IS), new HashSet<>());
	}

	@Override
	protected void addSpecialNullCheckInformation(ConditionTreeNode node, Condition condition) {
		// Only the first match is used, so a condition with several C#-specific null checks
		// records just one variable.
		TokenPatternMatch match = CS_SPECIFIC_NULL_CHECK_PATTERN.findFirstMatch(node.getTokens());
		if (match == null) {
			// Without an explicit null check, ?. and member accesses still tell which identifiers
			// cannot be null.
			processNullConditionalOperators(node.getTokens(), condition);
			processPropertyAccessPatterns(node.getTokens(), condition);
			return;
		}
		String variableName;
		PairList<String, Boolean> relevantBranchInfo;
		// Group 0 means the variable is known non-null when the condition is false, and group 1
		// when it is true.
		if(match.hasGroup(0)){
			variableName = match.groupString(0);
			relevantBranchInfo = condition.getNoBranchInfo();
		}else{
			variableName = match.groupString(1);
			relevantBranchInfo = condition.getYesBranchInfo();
		}

		if (isUnknown(variableName)) {
			return;
		}

		// false in the branch info means the variable is not null on that branch.
		relevantBranchInfo.add(variableName,false);

		condition.getNullCheckedVariables().add(variableName);
	}

	/**
	 * Handles identifiers followed by the null conditional operator ?. as possible null derefs.
	 * All identifiers followed by the operator are taken as variables that were null-checked
	 * through a null conditional operator.
	 */
	private void processNullConditionalOperators(List<IToken> tokens, Condition condition) {
		// Every "identifier ?." in the tokens counts, including ones inside a longer chain such as
		// "a?.b?.c", where both a and b are recorded.
		TokenPattern identifierWithSafecall = TokenPattern.of().sequence(ETokenType.IDENTIFIER).group(0).sequence(ETokenType.SAFECALL_OPERATOR);
		identifierWithSafecall.findAll(tokens).stream()
				.map(match -> match.groupTokens(0).getFirst().getText())
				.filter(variableName -> !isUnknown(variableName))
				// Don't add safecall results if the expression is compared with null via ==, unless it is also compared via !=
				.forEach(variableName -> {
					// Under "a?.b == null" the true branch is also taken when a is null, so
					// nothing is recorded unless a "!= null" also occurs somewhere in the tokens.
					if (!isComparedWithNull(tokens, ETokenType.EQEQ) || isComparedWithNull(tokens, ETokenType.NEQ)) {
						condition.getYesBranchInfo().add(variableName, false);
						condition.getNullCheckedVariables().add(variableName);
					}
		});
	}

	/**
	 * Return if the tokens contain a comparison with null using the given operator.
	 * @param conjunction Either EQEQ or NEQ to match the comparison.
	 */
	private static boolean isComparedWithNull(List<IToken> tokens, ETokenType conjunction) {
		// Only NULL_LITERAL is matched here, not NULL, unlike the patterns above, and a match
		// anywhere in the list is enough.
		TokenPattern postPattern = TokenPattern.of().sequence(conjunction, ETokenType.NULL_LITERAL);
		TokenPattern prePattern = TokenPattern.of().sequence(ETokenType.NULL_LITERAL, conjunction);
		return postPattern.matchesAnywhere(tokens) || prePattern.matchesAnywhere(tokens);
	}

	/**
	 * Handles member access patterns like obj.prop.
	 * Extracts identifiers before . with exclusions.
	 */
	private void processPropertyAccessPatterns(List<IToken> tokens, Condition condition) {
		// Without a ?, dereferencing obj.prop throws when obj is null, so obj is non-null on both
		// branches.
		PROPERTY_ACCESS_PATTERN.findAll(tokens).stream()
				.map(match -> match.groupTokens(0).getFirst().getText())
				.filter(variableName -> !isUnknown(variableName))
				.filter(variableName -> !variableName.equals("string"))
				.filter(variableName -> !variableName.equals("String"))
				.forEach(
						variableName -> {
							condition.getYesBranchInfo().add(variableName, false);
							condition.getNoBranchInfo().add(variableName, false);
						}
				);
	}

	@Override
	protected @NonNull Condition mergeAndCondition(ConditionTreeNode node) {
		List<Condition> childrenConditions = createConditions(node.getChildren());

		Condition mergedCondition = merge(childrenConditions);

		// In cases like x && y, only the information common to all subconditions
		// is kept for the false case of the full expression.
		extractCommonInformation(childrenConditions, mergedCondition.getNoBranchInfo());

		// Remove duplicates
		removeDuplicateEntries(mergedCondition.getYesBranchInfo());

		return mergedCondition;
	}

	@Override
	protected @NonNull Condition mergeOrCondition(ConditionTreeNode node) {
		List<Condition> childrenConditions = createConditions(node.getChildren());
		Condition mergedCondition = merge(childrenConditions);

		// This addresses the opposite case than in AndConditions: for x || y, only the
		// information common to all subconditions is kept for the true case.
		extractCommonInformation(childrenConditions, mergedCondition.getYesBranchInfo());

		// Remove duplicates
		removeDuplicateEntries(mergedCondition.getNoBranchInfo());

		return mergedCondition;
	}

	/**
	 * In an expression of several children conditions, only information in the given branch info that holds for all
	 * children should be kept.
     */
	private static void extractCommonInformation(List<Condition> childrenConditions, PairList<String, Boolean> branchInfo) {
		// This only keeps entries that were present in all children for the relevant info. To do this, we count occurrences
		// of variable-value pairs and only keep those where the count equals the number of conditions.
		Map<String, Map<Boolean, Long>> counts = branchInfo.stream()
				.collect(Collectors.groupingBy(
						ImmutablePair::getFirst,
						Collectors.groupingBy(
								ImmutablePair::getSecond,
								Collectors.counting()
						)
				));
		// The list is rebuilt from the counts, so the original order of entries is lost.
		branchInfo.clear();
		counts.forEach(
				(variableName, valueMap) ->
						valueMap.forEach(
								(value, count) -> {
									// A pair survives only if every child contributed it; a pair
									// repeated inside one child could also reach the count.
									if (count == childrenConditions.size()) {
										branchInfo.add(variableName, value);
									}
								}
				)
		);
	}

	/**
	 * Removes duplicate entries, as a condition can contain the same (variable, value) pair twice, for example in "x || x".
	 * @param branchInfo List that contains the pairs we want duplicates removed from.
	 */
	private static void removeDuplicateEntries(PairList<String, Boolean> branchInfo) {
		// Collecting to a set drops the order as well as the duplicates.
		Set<Pair<String, Boolean>> uniqueEntries = branchInfo.stream()
				.collect(Collectors.toSet());

		branchInfo.clear();
		uniqueEntries.forEach(branchInfo::add);
	}

	@Override
	public int getPrecedence(NestingAwareTokenIterator iterator, ConditionTreeNode.EOperator operator, IToken token) {
		// -1 means the token does not split the condition: there is no binary operator, it is
		// nested in parentheses, or it is a negation.
		if (operator == null || !iterator.isTopLevel() || operator == ConditionTreeNode.EOperator.NOT) {
			return -1;
		}

		// The keywords "or" and "and" of C# patterns bind tighter than "||" and "&&", so "x is A
		// or B || y" splits at "||" first.
		if (isOrPatternCombinator(operator, token)) {
			// or pattern: higher precedence than ||
			return 3;
		}
		if (isAndPatternCombinator(operator, token)) {
			// and pattern: higher precedence than or patterns
			return 4;
		}

		// || has lower precedence
		if (operator == ConditionTreeNode.EOperator.OR) {
			// A lower value binds more loosely, so "||" (1) splits before "&&" (2), which splits
			// before "or" (3) and "and" (4).
			return 1;
		}

		// && has higher precedence
		return 2;
	}

	/**
	 * Determines if we are in an or-pattern where the operator token must have a higher precedence than the or. CS
	 * or-patterns look like (x is A or B or C), therefore we need to treat this infix operator in a special way.
	 */
	private static boolean isOrPatternCombinator(ConditionTreeNode.EOperator operator, IToken token) {
		return operator == ConditionTreeNode.EOperator.OR && "or".equals(token.getText());
	}

	/**
	 * Determines if we are in an and-pattern where the operator token must have a higher precedence than the ands,
	 * similar to the or-pattern.
	 */
	private static boolean isAndPatternCombinator(ConditionTreeNode.EOperator operator, IToken token) {
		return operator == ConditionTreeNode.EOperator.AND && "and".equals(token.getText());
	}
}
