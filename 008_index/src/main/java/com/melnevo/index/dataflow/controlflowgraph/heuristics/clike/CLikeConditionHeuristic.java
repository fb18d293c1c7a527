package com.melnevo.index.dataflow.controlflowgraph.heuristics.clike;

import static eu.galriro.check.framework.matcher.ITokenMatcher.anyOfType;
import static eu.galriro.check.framework.scanner.ETokenType.*;

import com.google.common.collect.ImmutableSet;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.ConditionHeuristicBase;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.ConditionTreeNode;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.ConditionTreeNode.EOperator;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.IDefUseHeuristic;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.VisibleForTesting;

/**
 * "Heuristic" for condition tokens in a C-like language. Checks if the given tokens can contain an assignment of a
 * one-time usable type using multiple patterns. Does not check if the assignment itself resides within the condition
 * itself.
 */
public class CLikeConditionHeuristic extends ConditionHeuristicBase {

	/**
	 * A pattern that can be used to match casting using "reinterpret_cast", "dynamic_cast", "static_cast" and
	 * "const_cast".
	 */
	private static final TokenPattern CASTING_WITH_CAST_KEYWORDS_PATTERN = TokenPattern.of()
			.sequence(anyOfType(STATIC_CAST, DYNAMIC_CAST, CONST_CAST, REINTERPRET_CAST))
			.skipNested(LT, GT, false);
	/**
	 * Presence of any of these keywords marks a token list as an if or while condition rather than
	 * a for-loop header.
	 */
	private static final ImmutableSet<ETokenType> CONDITIONAL_TOKENS = ImmutableSet.of(IF, ELSEIF, WHILE);

	/**
	 * Static and mutable: operators added by the extended constructor are shared by every instance
	 * and persist afterwards.
	 */
	protected static Set<ETokenType> nullCheckOperators = new HashSet<>(Set.of(EQEQ, EQEQEQ));
	protected static Set<ETokenType> notNullCheckOperators = new HashSet<>(Set.of(NOTEQ, NOTEQEQ));

	/**
	 * Pattern that may occur multiple times within a condition, but of which only the first occurrence is needed. It
	 * consists of several alternatives to match different kind of pattern behaviour.
	 */
	protected static TokenPattern identifierMatchingPatternInGroup(int groupID) {
		// Alternatives are tried in order, so the stricter parenthesized forms come before the
		// looser unparenthesized ones; every alternative captures the variable in the given group.
		return new TokenPattern().alternative(

				// will match pattern like this:
				// (ABC var = (A) (B) xyz.bla()))
				// but not like this:
				// (ABC var = x + y)
				new TokenPattern().sequence(LPAREN).sequence(IDENTIFIER).group(groupID).sequence(EQ)
						.alternative(IDENTIFIER, ETokenClass.LITERAL).skipNested(LPAREN, RPAREN, true)
						.sequence(RPAREN),

				// matches pattern like this:
				// (ABC var = static_cast<int>(x))
				new TokenPattern().sequence(LPAREN).sequence(IDENTIFIER).group(groupID).sequence(EQ)
						.sequence(CASTING_WITH_CAST_KEYWORDS_PATTERN).skipNested(LPAREN, RPAREN, true)
						.sequence(RPAREN),

				// will match patterns like this:
				// (ABC var = xyz.bla())
				// or this:
				// (ABC var = (A) (B) xyz.bla())
				// or this:
				// (ABC *var = xyz.blu.bla)
				// but not like this:
				// (ABC var = x + y)
				// or this:
				// (ABC var = true || null)
				// or this:
				// (ABC *var = xyz.blu.bla + asd)
				// or this:
				// (ABC *var = (*DEF)xyz.blu.bla)
				new TokenPattern().optional(LPAREN)
						.optional(new TokenPattern().sequence(IDENTIFIER, MULT))
						.sequence(IDENTIFIER).group(groupID)
						.sequence(EQ).skipNested(LPAREN, RPAREN, true)
						.sequence(IDENTIFIER).skipNested(LPAREN, RPAREN, true)
						.repeated(new TokenPattern()
								.alternative(DOT, POINTERTO)
								.sequence(IDENTIFIER)
								.skipNested(LPAREN, RPAREN, true))
						.skipNested(LPAREN, RPAREN, true)
						.optional(RPAREN),

				// will match patterns like this:
				// (ABC var = xyz)
				// or this:
				// (static ABC var = (-1))
				// but not like this:
				// (ABC var = (A) (B) xyz.bla())
				// or this:
				// (ABC var = x + y)
				// or this:
				// (ABC *var = true)
				// or this:
				// (ABC var = null != otherThing)
				// or this:
				// (ABC *var = xyz.blu.bla + asd)
				new TokenPattern().optional(new TokenPattern().sequence(IDENTIFIER, MULT)).sequence(IDENTIFIER)
						.group(groupID)
						.sequence(EQ).alternative(IDENTIFIER, ETokenClass.LITERAL, NULLPTR)
						.skipNested(LPAREN, RPAREN, true),

				// will match patterns like this:
				// (var)
				// or this:
				// (((var))
				// or this:
				// ((var))
				new TokenPattern().repeated(LPAREN).sequence(IDENTIFIER).group(groupID)
		).repeated(RPAREN);
	}

	/**
	 * Anchored at both ends, so only a whole condition consisting of a single comparison with null
	 * matches; group 0 captures a null-equality variable, group 1 a not-null one.
	 */
	private static final TokenPattern NULL_CHECK_PATTERN = new TokenPattern()
			.beginningOfStream()
			.alternative(
					// will match this: var == null or var === null
					new TokenPattern().sequence(IDENTIFIER).group(0)
							.sequence(nullCheckOperators)
							.alternative(NULL, NULL_LITERAL),
					// will match this: var != null or var !== null
					new TokenPattern().sequence(IDENTIFIER).group(1)
							.sequence(notNullCheckOperators)
							.alternative(NULL, NULL_LITERAL),
					// will match this: null == var || null === var
					new TokenPattern().alternative(NULL, NULL_LITERAL)
							.sequence(nullCheckOperators)
							.sequence(IDENTIFIER).group(0),
					// will match this: null != var || null !== var
					new TokenPattern().alternative(NULL, NULL_LITERAL)
							.sequence(notNullCheckOperators)
							.sequence(IDENTIFIER).group(1))
			.endOfStream();

	/** Maps operator token types to the corresponding {@link ConditionTreeNode} operators. */
	@VisibleForTesting
	private static final Map<ETokenType, EOperator> OPERATOR_TOKENS = new EnumMap<>(ETokenType.class);

	static {
		// Both the bitwise and the logical forms map to the same operator, so "&" and "&&" build
		// the same condition tree.
		OPERATOR_TOKENS.put(AND, EOperator.AND);
		OPERATOR_TOKENS.put(ANDAND, EOperator.AND);

		OPERATOR_TOKENS.put(OR, EOperator.OR);
		OPERATOR_TOKENS.put(OROR, EOperator.OR);

		OPERATOR_TOKENS.put(NOT, EOperator.NOT);

		OPERATOR_TOKENS.put(XOR, EOperator.XOR);
	}

	/** Constructor. */
	public CLikeConditionHeuristic(IDefUseHeuristic defUseHeuristic, ETokenType instanceOfKeyword) {
		super(defUseHeuristic, NULL_CHECK_PATTERN, createInstanceOfPattern(instanceOfKeyword), OPERATOR_TOKENS,
				LPAREN, RPAREN);
	}

	/**
	 * Constructor for a subclasses of {@link CLikeConditionHeuristic} that have additional null checks in if
	 * statements (with the same syntax as C++).
	 */
	public CLikeConditionHeuristic(IDefUseHeuristic defUseHeuristic, ETokenType instanceOfKeyword,
								   Set<ETokenType> additionalEqualsOperators,
								   Set<ETokenType> additionalNotEqualsOperators) {
		super(defUseHeuristic, NULL_CHECK_PATTERN, createInstanceOfPattern(instanceOfKeyword), OPERATOR_TOKENS, LPAREN,
				RPAREN);

		// Widens the shared static operator sets, which affects all instances, including those
		// created earlier and those of the base class.
		nullCheckOperators.addAll(additionalEqualsOperators);
		notNullCheckOperators.addAll(additionalNotEqualsOperators);
	}

	/**
	 * Constructor for subclasses with additional logic for identifiers within conditions.
	 */
	protected CLikeConditionHeuristic(IDefUseHeuristic defUseHeuristic, TokenPattern nullCheckPattern,
									  ETokenType instanceOfKeyword) {
		super(defUseHeuristic, nullCheckPattern, createInstanceOfPattern(instanceOfKeyword), OPERATOR_TOKENS, LPAREN,
				RPAREN);
	}

	/** Creates a token pattern of an {@code instanceof} style check. */
	private static TokenPattern createInstanceOfPattern(ETokenType instanceOfKeyword) {
		// Matches only a whole condition of the form "var instanceof Type" with an optional dotted
		// type name such as "a.b.C"; group 0 captures the variable.
		return new TokenPattern()
				.beginningOfStream()
				.sequence(IDENTIFIER).group(0)
				.sequence(instanceOfKeyword, IDENTIFIER)
				.repeated(DOT, IDENTIFIER)
				.endOfStream();
	}

	/**
	 * Determines if the given token list likely represents a for-loop condition, i.e. if it contains none of the
	 * {@link #CONDITIONAL_TOKENS}.
	 *
	 * @param tokens The list of tokens to analyze.
	 */
	private static boolean isLikelyForLoopCondition(List<IToken> tokens) {
		return tokens.stream().noneMatch(token -> CONDITIONAL_TOKENS.contains(token.getType()));
	}

	/**
	 * Returns likely for-loop conditions as-is. Otherwise, returns the tokens between the first opening and the last
	 * closing parenthesis.
	 */
	@Override
	protected List<IToken> filter(List<IToken> tokens) {
		if (isLikelyForLoopCondition(tokens)) {
			return tokens;
		} else {
			// The +1 is applied before the -1 check, so a missing opening parenthesis gives 0, not
			// -1; the check below never fires and the start still falls back to 0.
			int startIndex = TokenStreamUtils.firstTokenMatching(tokens, LPAREN) + 1;
			if (startIndex == -1) {
				startIndex = 0;
			}

			// Stops before the last closing parenthesis, so for "if (x != null)" the result is "x
			// != null".
			int endIndex = TokenStreamUtils.lastTokenMatching(tokens, RPAREN);
			if (endIndex == -1) {
				// Without a closing parenthesis, everything up to the end of the list is kept.
				endIndex = tokens.size();
			}
			return tokens.subList(startIndex, endIndex);
		}
	}
}
