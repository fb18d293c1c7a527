package com.melnevo.index.dataflow.controlflowgraph.heuristics.cs;

import com.melnevo.index.dataflow.controlflowgraph.Condition;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.ConditionTreeNode;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.ConditionTreeNode.EOperator;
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
import java.util.stream.Stream;

import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.NonNull;

/**
 * Heuristic that determines which variables a condition guards.
 */
public class CsConditionHeuristic extends CLikeConditionHeuristic {

	/**
	 * A null-conditional operator is either a member access (~ {@code ?.}) or an indexer
	 * access (~ {@code ?[}). Successive member accesses are allowed to cover {@code a?.b.c}.
	 */
	private static final TokenPattern NULL_CONDITIONAL_MEMBER_ACCESS = TokenPattern.of()
			.sequence(ETokenType.SAFECALL_OPERATOR, ETokenType.IDENTIFIER).repeated(
					TokenPattern.of()
							.alternative(TokenPattern.of()
									.sequence(ETokenType.SAFECALL_OPERATOR, ETokenType.IDENTIFIER), TokenPattern.of()
									.sequence(ETokenType.DOT, ETokenType.IDENTIFIER)));

	/**
	 * A "?" followed by a bracketed index, skipping nested brackets, covers "a?[i]" and
	 * "a?[b[i]]".
	 */
	private static final TokenPattern NULL_CONDITIONAL_INDEX_ACCESS = TokenPattern.of()
			.sequence(ETokenType.QUESTION).skipNested(ETokenType.LBRACK, ETokenType.RBRACK, false);

	private static final TokenPattern NULL_CONDITIONAL_OPERATOR_PATTERN = TokenPattern.of()
			.alternative(NULL_CONDITIONAL_MEMBER_ACCESS, NULL_CONDITIONAL_INDEX_ACCESS);

	/**
	 * Pattern to find C# null conditional operator checks such as {@code var?.field == null}.
	 * </p>
	 * The captured group is the variable name <strong>before</strong> the equality check sign.
	 */
	private static final TokenPattern NULL_CONDITIONAL_BEFORE_EQUALS = TokenPattern.of()
			.sequence(ETokenType.IDENTIFIER).group(0).sequence(NULL_CONDITIONAL_OPERATOR_PATTERN)
			.sequence(nullCheckOperators, ETokenType.NULL_LITERAL);

	/**
	 * Pattern to find C# null conditional operator checks such as {@code null == var?.field}.
	 * </p>
	 * The captured group is the variable name <strong>after</strong> the equality check sign.
	 */
	private static final TokenPattern NULL_CONDITIONAL_AFTER_EQUALS = TokenPattern.of()
			.sequence(ETokenType.NULL_LITERAL, nullCheckOperators).sequence(ETokenType.IDENTIFIER).group(0)
			.sequence(NULL_CONDITIONAL_OPERATOR_PATTERN);

	/**
	 * Pattern to find C# null conditional operator checks such as {@code var?.field is not null}.
	 * </p>
	 * The captured group is the variable name <strong>before</strong> the non-equality check.
	 */
	private static final TokenPattern NULL_CONDITIONAL_BEFORE_NOT_EQUALS = TokenPattern.of()
			.sequence(ETokenType.IDENTIFIER).group(1).sequence(NULL_CONDITIONAL_OPERATOR_PATTERN)
			.alternative(notNullCheckOperators, TokenPattern.of().sequence(ETokenType.IS, ETokenType.NOT))
			.sequence(ETokenType.NULL_LITERAL);

	/**
	 * An optional leading minus lets "-1" match as one numeric operand.
	 */
	private static final TokenPattern NUMERIC_LITERAL = TokenPattern.of().optional(ETokenType.MINUS)
			.alternative(ETokenType.INTEGER_LITERAL, ETokenType.FLOATING_POINT_LITERAL);

	private static final TokenPattern NON_NULL_LITERAL_OPERAND = TokenPattern.of()
			.alternative(NUMERIC_LITERAL, ETokenType.BOOLEAN_LITERAL, ETokenType.STRING_LITERAL,
					ETokenType.CHARACTER_LITERAL);

	private static final TokenPattern NON_NULL_CONSTANT_OPERAND = TokenPattern.of()
			.alternative(NON_NULL_LITERAL_OPERAND, TokenPattern.of().sequence(ETokenType.IDENTIFIER)
					.repeated(TokenPattern.of().sequence(ETokenType.DOT, ETokenType.IDENTIFIER)));

	/**
	 * A relational pattern such as "> 0" or a non-null constant after "is" can only match a
	 * non-null value.
	 */
	private static final TokenPattern NON_NULL_IS_PATTERN_OPERAND = TokenPattern.of()
			.alternative(TokenPattern.of()
					.alternative(ETokenType.GT, ETokenType.LT, ETokenType.GTEQ, ETokenType.LTEQ)
					.sequence(NUMERIC_LITERAL), NON_NULL_CONSTANT_OPERAND);

	private static final TokenPattern AFFIRMATIVE_OPERATORS = TokenPattern.of()
			.alternative(nullCheckOperators, ETokenType.GT, ETokenType.LT, ETokenType.GTEQ, ETokenType.LTEQ,
					ETokenType.IS);

	private static final TokenPattern NEGATED_OPERATORS = TokenPattern.of()
			.alternative(notNullCheckOperators, TokenPattern.of().sequence(ETokenType.IS, ETokenType.NOT));

	/**
	 * For "a?.b == 5" or "a?.b is > 0", a true result requires a to be non-null, so group 1
	 * records the fact for the yes branch.
	 */
	private static final TokenPattern NULL_CONDITIONAL_AFFIRMATIVE = TokenPattern.of()
			.sequence(ETokenType.IDENTIFIER).group(1).sequence(NULL_CONDITIONAL_OPERATOR_PATTERN)
			.sequence(AFFIRMATIVE_OPERATORS).sequence(NON_NULL_IS_PATTERN_OPERAND);

	/**
	 * For "a?.b != 5", a null a also makes the result true, so a is known to be non-null only in
	 * the no branch, which is why group 0 is used.
	 */
	private static final TokenPattern NULL_CONDITIONAL_NEGATED = TokenPattern.of()
			.sequence(ETokenType.IDENTIFIER).group(0).sequence(NULL_CONDITIONAL_OPERATOR_PATTERN)
			.sequence(NEGATED_OPERATORS).sequence(NON_NULL_IS_PATTERN_OPERAND);

	/**
	 * Operands are swapped, as in "5 == a?.b", and the result is the same as in the non-reversed
	 * form.
	 */
	private static final TokenPattern NULL_CONDITIONAL_AFFIRMATIVE_REVERSED = TokenPattern.of()
			.sequence(NON_NULL_LITERAL_OPERAND).alternative(nullCheckOperators, ETokenType.GT, ETokenType.LT,
					ETokenType.GTEQ, ETokenType.LTEQ).sequence(ETokenType.IDENTIFIER).group(1)
			.sequence(NULL_CONDITIONAL_OPERATOR_PATTERN);

	private static final TokenPattern NULL_CONDITIONAL_NEGATED_REVERSED = TokenPattern.of()
			.sequence(NON_NULL_LITERAL_OPERAND).sequence(notNullCheckOperators).sequence(ETokenType.IDENTIFIER)
			.group(0).sequence(NULL_CONDITIONAL_OPERATOR_PATTERN);

	private static final TokenPattern NULL_CONDITIONAL_AFTER_NOT_EQUALS = TokenPattern.of()
			.sequence(ETokenType.NULL_LITERAL).alternative(notNullCheckOperators,
					TokenPattern.of().sequence(ETokenType.IS, ETokenType.NOT))
			.sequence(ETokenType.IDENTIFIER).group(1).sequence(NULL_CONDITIONAL_OPERATOR_PATTERN);

	private static final TokenPattern NULL_CONDITIONAL_CHECK_PATTERN = TokenPattern.of()
			.alternative(NULL_CONDITIONAL_BEFORE_EQUALS, NULL_CONDITIONAL_AFTER_EQUALS,
					NULL_CONDITIONAL_BEFORE_NOT_EQUALS, NULL_CONDITIONAL_AFTER_NOT_EQUALS,
					NULL_CONDITIONAL_NEGATED, NULL_CONDITIONAL_NEGATED_REVERSED, NULL_CONDITIONAL_AFFIRMATIVE,
					NULL_CONDITIONAL_AFFIRMATIVE_REVERSED);

	/**
	 * "x is not null" and "null is not x" make x non-null in the yes branch.
	 */
	private static final TokenPattern IS_NOT_NULL_CHECK_PATTERN = TokenPattern.of()
			.alternative(
					TokenPattern.of().sequence(ETokenType.IDENTIFIER).group(1)
							.sequence(ETokenType.IS, ETokenType.NOT, ETokenType.NULL_LITERAL),
					TokenPattern.of().sequence(ETokenType.NULL_LITERAL, ETokenType.IS, ETokenType.NOT)
							.sequence(ETokenType.IDENTIFIER).group(1));

	private static final TokenPattern CS_SPECIFIC_NULL_CHECK_PATTERN = TokenPattern.of()
			.alternative(NULL_CONDITIONAL_CHECK_PATTERN, IS_NOT_NULL_CHECK_PATTERN);

	/**
	 * Pattern for typical property access in C#. We only match one level to avoid confusing namespaces and variables.
	 * Given the expression {@code type.Namespace.Variable.Namespace}, these are the matches we get:
	 * </p>
	 * <ul>
	 * <li>{@code type.Namespace}</li>
	 * <li>{@code Variable.Namespace}</li>
	 * </ul>
	 */
	private static final TokenPattern PROPERTY_ACCESS_PATTERN = TokenPattern.of()
			.notPrecededBy(ETokenType.QUESTION).sequence(ETokenType.IDENTIFIER).group(0)
			.sequence(ETokenType.DOT).notPrecededBy(ETokenType.QUESTION).sequence(ETokenType.IDENTIFIER);

	/**
	 * Matches expressions of the form {@code == null} or {@code null ==}.
	 */
	private static final TokenPattern EQUALS_NULL_PATTERN = TokenPattern.of().alternative(
			TokenPattern.of().sequence(ETokenType.EQEQ, ETokenType.NULL_LITERAL),
			TokenPattern.of().sequence(ETokenType.NULL_LITERAL, ETokenType.EQEQ));

	/**
	 * Create the heuristic using the given def-use heuristic.
	 */
	public CsConditionHeuristic(IDefUseHeuristic defUseHeuristic) {
		// In C# "is" is the keyword used in type and pattern checks such as "x is not null".
		super(defUseHeuristic, ETokenType.IS, Set.of(ETokenType.IS), new HashSet<>());
	}

	/**
	 * @inheritDoc
	 */
	@Override
	protected void addSpecialNullCheckInformation(ConditionTreeNode node, Condition condition) {
		// Only the first match is used, so a condition with several null checks records just one
		// variable here.
		TokenPatternMatch match = CS_SPECIFIC_NULL_CHECK_PATTERN.findFirstMatch(node.getTokens());
		// Without an explicit C# null check, safe calls and property accesses still imply uses
		// that cannot see null in some branch.
		if (match == null) {
			processNullConditionalOperators(node.getTokens(), condition);
			processPropertyAccessPatterns(node.getTokens(), condition);
			return;
		}

		final String variableName;
		final PairList<String, Boolean> relevantBranchInfo;

		// handle the case where the pattern is `... == null` or `... is null`, which is the `if check not null`, hence we use the no branch info
		if (match.hasGroup(0)) {
			variableName = match.groupString(0);
			relevantBranchInfo = condition.getNoBranchInfo();
		}
		// handle the case where the pattern is `... != null` or `... is not null`, which is the `if check is null`, hence we use the yes branch info
		else {
			variableName = match.groupString(1);
			relevantBranchInfo = condition.getYesBranchInfo();
		}

		if (isUnknown(variableName)) {
			return;
		}

		relevantBranchInfo.add(variableName, false);
		condition.getNullCheckedVariables().add(variableName);
	}

	private void processNullConditionalOperators(List<IToken> tokens, Condition condition) {
		TokenPattern identifierWithSafecall = TokenPattern.of().sequence(ETokenType.IDENTIFIER).group(0)
				.sequence(ETokenType.SAFECALL_OPERATOR);
		TokenPattern identifierWithNullIndexer = TokenPattern.of().sequence(ETokenType.IDENTIFIER).group(0)
				.sequence(ETokenType.QUESTION, ETokenType.LBRACK);

		Stream.concat(identifierWithSafecall.findAll(tokens).stream(),
				identifierWithNullIndexer.findAll(tokens).stream())
				.map(match -> match.groupTokens(0).getFirst().getText())
				.filter(variableName -> !isUnknown(variableName) && !isComparedWithNull(tokens))
				.forEach(variableName -> {
					// In the true branch, the variable is definitely not null
					condition.getYesBranchInfo().add(variableName, false);
					condition.getNullCheckedVariables().add(variableName);
				});
	}

	/**
	 * If the condition explicitly checks for null, then we can't be certain whether the variable definitely used.
	 */
	private static boolean isComparedWithNull(List<IToken> tokens) {
		return EQUALS_NULL_PATTERN.matchesAnywhere(tokens);
	}

	/**
	 * Handles cases such as {@code type.Namespace.Variable.Namespace}. Here, {@code type.Namespace} and
	 * {@code Variable.Namespace} should only produce uses but never nulls.
	 */
	private void processPropertyAccessPatterns(List<IToken> tokens, Condition condition) {
		// Only the identifier before the first dot of each one-level access is taken, and accesses
		// after "?" are excluded because they are handled as null-conditional.
		PROPERTY_ACCESS_PATTERN.findAll(tokens).stream()
				.map(match -> match.groupTokens(0).getFirst().getText())
				.filter(variableName -> !isUnknown(variableName) && !variableName.equals("string") && !variableName.equals("String"))
				.forEach(variableName -> {
					// Dereferencing the variable in the condition runs before either branch, so it
					// is non-null in both.
					condition.getYesBranchInfo().add(variableName, false);
					condition.getNoBranchInfo().add(variableName, false);
				});
	}

	/**
	 * @inheritDoc
	 */
	@Override
	protected @NonNull Condition mergeAndCondition(ConditionTreeNode node) {
		List<Condition> childrenConditions = createConditions(node.getChildren());
		Condition mergedCondition = merge(childrenConditions);
		// For "a && b" the no branch is taken when any one child fails, so only facts common to
		// all children hold there, while the yes branch keeps the union of all child facts.
		extractCommonInformation(childrenConditions, mergedCondition.getNoBranchInfo());
		removeDuplicateEntries(mergedCondition.getYesBranchInfo());
		return mergedCondition;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	protected @NonNull Condition mergeOrCondition(ConditionTreeNode node) {
		List<Condition> childrenConditions = createConditions(node.getChildren());
		Condition mergedCondition = merge(childrenConditions);
		// For "a || b" the yes branch is taken when any one child holds, so only facts common to
		// all children hold there, while the no branch keeps the union.
		extractCommonInformation(childrenConditions, mergedCondition.getYesBranchInfo());
		removeDuplicateEntries(mergedCondition.getNoBranchInfo());
		return mergedCondition;
	}

	private static void extractCommonInformation(List<Condition> childrenConditions,
			PairList<String, Boolean> branchInfo) {
		// Counting per variable and per boolean value keeps "v,false" and "v,true" apart, so each
		// value must reach the child count on its own.
		Map<String, Map<Boolean, Long>> counts = branchInfo.stream()
				.collect(Collectors.groupingBy(ImmutablePair::getFirst,
						Collectors.groupingBy(ImmutablePair::getSecond, Collectors.counting())));
		branchInfo.clear();
		counts.forEach((variableName, valueMap) -> valueMap.forEach((value, count) -> {
			// A pair survives only if its count equals the number of children, so it must be
			// reported by every child; a child that contributes the same pair twice can also reach
			// the count, and with no children every entry is dropped.
			if (count == childrenConditions.size()) {
				branchInfo.add(variableName, value);
			}
		}));
	}

	private static void removeDuplicateEntries(PairList<String, Boolean> branchInfo) {
		// Collecting into a set drops repeated pairs but does not keep the original order of the
		// entries.
		Set<Pair<String, Boolean>> uniqueEntries = branchInfo.stream().collect(Collectors.toSet());
		branchInfo.clear();
		uniqueEntries.forEach(branchInfo::add);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public int getPrecedence(NestingAwareTokenIterator iterator, ConditionTreeNode.EOperator operator, IToken token) {
		// Negation and anything nested inside parentheses never split the condition here, so -1 is
		// returned; only top-level binary operators get a positive precedence.
		if (operator == null || !iterator.isTopLevel() || operator == EOperator.NOT) {
			return -1;
		}

		// C# pattern combinators "or" and "and" bind tighter than "||" and "&&", so they get 3 and
		// 4 against 1 and 2; "x is 1 or 2 && y" therefore groups as "(x is 1 or 2) && y".
		if (isOrPatternCombinator(operator, token)) {
			return 3;
		} else if (isAndPatternCombinator(operator, token)) {
			return 4;
		} else if (operator == EOperator.OR) {
			return 1;
		} else {
			return 2;
		}
	}

	private static boolean isOrPatternCombinator(EOperator operator, IToken token) {
		return operator == EOperator.OR && "or".equals(token.getText());
	}

	private static boolean isAndPatternCombinator(EOperator operator, IToken token) {
		return operator == EOperator.AND && "and".equals(token.getText());
	}
}
