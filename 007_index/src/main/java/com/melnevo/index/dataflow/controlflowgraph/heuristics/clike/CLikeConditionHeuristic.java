/*
 * Adapts the shared condition heuristic to C-like languages by handing the base class four things.
 * The first is a null-check pattern that matches an identifier compared with null in either order.
 * The second is an instanceof pattern built from a language-specific keyword. The third is a table
 * from AND, OR, NOT and XOR tokens to condition operators, and the fourth is parentheses as the
 * grouping tokens. Before analysis, filter cuts an if, else-if or while statement down to the
 * tokens between its first opening and last closing parenthesis. Token lists without such keywords
 * pass through whole. A static helper gives subclasses a reusable pattern that captures an
 * identifier in a chosen group, including the target of an assignment written inside a condition.
 */
package com.melnevo.index.dataflow.controlflowgraph.heuristics.clike;

import com.google.common.collect.ImmutableSet;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.ConditionHeuristicBase;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.ConditionTreeNode;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.IDefUseHeuristic;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.VisibleForTesting;

/**
 * {@link IConditionHeuristic} implementation for C-like languages.
 * It covers the following cases:
 *
 * <pre>
 * var  (simplest case)
 * !var (not, extract var)
 * var1 + var2  (multiple variables)
 * a.b.c   (dot notation)
 * instanceof (replace a subtree by the var which is being checked for its type)
 * a->b->c (dot notation)
 * var1 == "" || var1 != null     (nullcheck, this nullcheck does not read anything)
 * (a = b).c (assignment in parenthesis)
 * </pre>
 *
 * and more combinations thereof.
 * The heuristic requires an {@link IDefUseHeuristic} in order to pre-filter the identifiers that are accessed.
 * Only identifiers that are part of the declared variables are actually returned.
 */
public class CLikeConditionHeuristic extends ConditionHeuristicBase {
    /**
     * Matches one of the four C++ cast keywords and then skips a nested LT/GT section, so in
     * static_cast<int>(x) it covers static_cast<int>.
     */
    private static final TokenPattern CASTING_WITH_CAST_KEYWORDS_PATTERN = new TokenPattern()
            .sequence(EnumSet.of(ETokenType.STATIC_CAST, ETokenType.DYNAMIC_CAST, ETokenType.CONST_CAST,
                    ETokenType.REINTERPRET_CAST))
            .skipNested(ETokenType.LT, ETokenType.GT, false);

    /**
     * A token list containing none of these is taken to be a for-loop header rather than a full
     * conditional statement.
     */
    private static final ImmutableSet<ETokenType> CONDITIONAL_TOKENS = ImmutableSet.of(ETokenType.IF,
            ETokenType.ELSEIF, ETokenType.WHILE);
    /**
     * Equality operators that, with NULL or a null literal on the other side, form a null check
     * captured in group 0. The inequality set below captures in group 1.
     */
    protected static Set<ETokenType> nullCheckOperators = new HashSet<>(Set.of(ETokenType.EQEQ, ETokenType.EQEQEQ));
    protected static Set<ETokenType> notNullCheckOperators = new HashSet<>(Set.of(ETokenType.NOTEQ, ETokenType.NOTEQEQ));

    /** Pattern for an identifier that is matched in a given group. */
    protected static TokenPattern identifierMatchingPatternInGroup(int group) {
        // The alternatives run from the most specific assignment forms down to a bare identifier,
        // and all of them capture the identifier in the given group. In (x = y), the first
        // alternative captures x. In ((a, the last one captures a after the repeated opening
        // parentheses. Any closing parentheses that follow are consumed by the trailing
        // repetition.
        return new TokenPattern()
                .alternative(
                        // handle assignment in condition
                        new TokenPattern()
                                .sequence(ETokenType.LPAREN)
                                .sequence(ETokenType.IDENTIFIER).group(group)
                                .sequence(ETokenType.EQ)
                                .alternative(ETokenType.IDENTIFIER, ETokenType.ETokenClass.LITERAL)
                                .skipNested(ETokenType.LPAREN, ETokenType.RPAREN, true)
                                .sequence(ETokenType.RPAREN),
                        // handle assignment of a cast keyword expression in condition
                        new TokenPattern()
                                .sequence(ETokenType.LPAREN)
                                .sequence(ETokenType.IDENTIFIER).group(group)
                                .sequence(ETokenType.EQ)
                                .sequence(CASTING_WITH_CAST_KEYWORDS_PATTERN)
                                .skipNested(ETokenType.LPAREN, ETokenType.RPAREN, true)
                                .sequence(ETokenType.RPAREN),
                        /*
                         * find assignments with active casting (using regular java casts) e.g., in conditions like
                         * (tokens=(List<String>) (object)).contains(tok2): match (tokens=(List<String>) (object)
                         */
                        new TokenPattern().optional(ETokenType.LPAREN).sequence(ETokenType.IDENTIFIER).group(group)
                                .sequence(ETokenType.EQ)
                                .skipNested(ETokenType.LPAREN, ETokenType.RPAREN, true).sequence(ETokenType.IDENTIFIER)
                                .skipNested(ETokenType.LPAREN, ETokenType.RPAREN, true)

                                .repeated(new TokenPattern().alternative(ETokenType.DOT, ETokenType.POINTERTO)
                                        .sequence(ETokenType.IDENTIFIER)
                                        .skipNested(ETokenType.LPAREN, ETokenType.RPAREN, true))
                                .skipNested(ETokenType.LPAREN, ETokenType.RPAREN, true)
                                .optional(ETokenType.RPAREN),
                        // match any assignment e.g. contains(thisvar = {1,2,3})
                        new TokenPattern()
                                .sequence(ETokenType.IDENTIFIER).group(group)
                                .sequence(ETokenType.EQ)
                                .alternative(ETokenType.IDENTIFIER, ETokenType.ETokenClass.LITERAL)
                                .skipNested(ETokenType.LPAREN, ETokenType.RPAREN, true),
                        // match any identifier
                        new TokenPattern()
                                .repeated(ETokenType.LPAREN).sequence(ETokenType.IDENTIFIER).group(group)
                )
                .repeated(ETokenType.RPAREN);
    }

    /** Patterns for null checks. */
    private static final TokenPattern NULL_CHECK_PATTERN = new TokenPattern()
            .beginningOfStream()
            .alternative(
                    new TokenPattern()
                            .sequence(ETokenType.IDENTIFIER).group(0)
                            .sequence(nullCheckOperators)
                            .alternative(ETokenType.NULL, ETokenType.NULL_LITERAL),
                    new TokenPattern()
                            .sequence(ETokenType.IDENTIFIER).group(1)
                            .sequence(notNullCheckOperators)
                            .alternative(ETokenType.NULL, ETokenType.NULL_LITERAL),
                    new TokenPattern()
                            .alternative(ETokenType.NULL, ETokenType.NULL_LITERAL)
                            .sequence(nullCheckOperators)
                            .sequence(ETokenType.IDENTIFIER).group(0),
                    new TokenPattern()
                            .alternative(ETokenType.NULL, ETokenType.NULL_LITERAL)
                            .sequence(notNullCheckOperators)
                            .sequence(ETokenType.IDENTIFIER).group(1)
            ).endOfStream();

    /** Maps operator tokens to the condition operators they represent. */
    @VisibleForTesting
    private static final Map<ETokenType, ConditionTreeNode.EOperator> OPERATOR_TOKENS = new EnumMap<>(ETokenType.class);

    static {
        // Bitwise and logical forms map to the same operator, so & and && (and likewise | and ||)
        // are not told apart in the condition tree.
        OPERATOR_TOKENS.put(ETokenType.AND, ConditionTreeNode.EOperator.AND);
        OPERATOR_TOKENS.put(ETokenType.ANDAND, ConditionTreeNode.EOperator.AND);
        OPERATOR_TOKENS.put(ETokenType.OR, ConditionTreeNode.EOperator.OR);
        OPERATOR_TOKENS.put(ETokenType.OROR, ConditionTreeNode.EOperator.OR);
        OPERATOR_TOKENS.put(ETokenType.NOT, ConditionTreeNode.EOperator.NOT);
        OPERATOR_TOKENS.put(ETokenType.XOR, ConditionTreeNode.EOperator.XOR);
    }

    /**
     * Uses the default null-check pattern with only the equality and inequality operators declared
     * above.
     */
    public CLikeConditionHeuristic(IDefUseHeuristic defUseHeuristic, ETokenType instanceOfKeyword) {
        super(defUseHeuristic, NULL_CHECK_PATTERN, createInstanceOfPattern(instanceOfKeyword), OPERATOR_TOKENS,
                ETokenType.LPAREN, ETokenType.RPAREN);
    }

    public CLikeConditionHeuristic(IDefUseHeuristic defUseHeuristic, ETokenType instanceOfKeyword,
                               Set<ETokenType> additionalEqualsOperators, Set<ETokenType> additionalNotEqualsOperators) {
        super(defUseHeuristic, NULL_CHECK_PATTERN, createInstanceOfPattern(instanceOfKeyword), OPERATOR_TOKENS,
                ETokenType.LPAREN, ETokenType.RPAREN);
        // These sets are static fields, so the added operators are shared by every instance of the
        // class and are not removed again.
        nullCheckOperators.addAll(additionalEqualsOperators);
        notNullCheckOperators.addAll(additionalNotEqualsOperators);
    }

    /** Sub-class constructor for simple extension of this heuristic. */
    protected CLikeConditionHeuristic(IDefUseHeuristic defUseHeuristic, TokenPattern nullCheckPattern,
                                     ETokenType instanceOfKeyword) {
        // Subclasses replace only the null-check pattern. The instanceof pattern, the operator
        // table and the parenthesis tokens stay the same.
        super(defUseHeuristic, nullCheckPattern, createInstanceOfPattern(instanceOfKeyword), OPERATOR_TOKENS,
                ETokenType.LPAREN, ETokenType.RPAREN);
    }

    /**
     * Because of the beginning and end anchors, only a whole condition of the form identifier,
     * keyword, dotted type name matches. For obj instanceof java.util.List, obj is captured in
     * group 0, while obj instanceof List && x does not match.
     */
    private static TokenPattern createInstanceOfPattern(ETokenType instanceOfKeyword) {
        return new TokenPattern()
                .beginningOfStream()
                .sequence(ETokenType.IDENTIFIER).group(0)
                .sequence(instanceOfKeyword, ETokenType.IDENTIFIER)
                .repeated(ETokenType.DOT, ETokenType.IDENTIFIER)
                .endOfStream();
    }

    /**
     * noneMatch is true for an empty list, so an empty token list also counts as a for-loop
     * condition and comes back unchanged from filter.
     */
    private static boolean isLikelyForLoopCondition(List<IToken> tokens) {
        return tokens.stream().noneMatch(token -> CONDITIONAL_TOKENS.contains(token.getType()));
    }

    @Override
    protected List<IToken> filter(List<IToken> tokens) {
        // A for-loop header has no surrounding keyword and parentheses to strip, so its tokens are
        // kept as they are.
        if (isLikelyForLoopCondition(tokens)) {
            return tokens;
        }

        // The condition is cut out between the first LPAREN and the last RPAREN. For if ( a == b
        // ), start becomes 1 + 1 = 2 and end is 5, giving [a, ==, b]. Inner parentheses survive,
        // because the first and last ones are used.
        int start = TokenStreamUtils.firstTokenMatching(tokens, ETokenType.LPAREN);
        // Moving one past the opening parenthesis keeps the parenthesis itself out of the result.
        start++;
        if (start == -1) {
            start = 0;
        }
        // If there is no closing parenthesis, end becomes the list size and everything after start
        // is kept.
        int end = TokenStreamUtils.lastTokenMatching(tokens, ETokenType.RPAREN);
        if (end == -1) {
            end = tokens.size();
        }
        // subList returns a view backed by the given token list, not a copy.
        return tokens.subList(start, end);
    }


}
