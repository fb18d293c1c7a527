/*
 * Supplies the C-style tokens that ConditionEvaluatorBase uses to evaluate conditions: && and ||
 * as connectives, parentheses as brackets, and == and != as equality tests. castToBoolean turns a
 * condition made of a single literal token into a constant true or false node. The class also
 * reports whether implicit boolean casts are allowed, and it provides a precedence table of C-like
 * operators for the expression parser.
 */
package org.solmerio.engine.sourcecode.coverage.volume.condition;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;
import java.util.Set;

public class CLikeConditionEvaluator extends ConditionEvaluatorBase {

    /** Regex representation of zero. */
    private static final String ZERO_REPRESENTATION = "-?(0|0.0(f|d|l|F|D|L|df|dd|dl|DF|DD|DL)?|0e0)";
    private final ELanguage language;

    /**
     * The language is stored only for supportsImplicitBooleanCast; every other method behaves the
     * same for all languages.
     */
    public CLikeConditionEvaluator(ELanguage language) {
        this.language = language;
    }

    @Override
    protected ETokenType getAndOperator() {
        return ETokenType.ANDAND;
    }

    @Override
    protected ETokenType getOrOperator() {
        return ETokenType.OROR;
    }

    @Override
    protected ETokenType getClosingBracketType() {
        return ETokenType.RPAREN;
    }

    @Override
    protected ETokenType getOpeningBracketType() {
        return ETokenType.LPAREN;
    }

    @Override
    protected boolean isEqualOperator(ETokenType operator) {
        return operator == ETokenType.EQEQ;
    }

    @Override
    protected boolean isNotEqualOperator(ETokenType operator) {
        return operator == ETokenType.NOTEQ;
    }

    @Override
    public Set<ETokenType> getBooleanOperators() {
        // Returns the negation operator, both connectives, and the equality and range comparisons,
        // so these make a boolean result; bitwise and arithmetic operators are left out.
        return Set.of(getNegationOperator(), getAndOperator(), getOrOperator(), ETokenType.EQEQ, ETokenType.NOTEQ,
                ETokenType.LT, ETokenType.LTEQ, ETokenType.GT, ETokenType.GTEQ);
    }

    @Override
    public IConditionTreeNode castToBoolean(IConditionTreeNode originalNode, ExpressionTreeNode expression) {
        // Only a lone literal token is folded, so "(0)" or "x + 1" has more than one token and is
        // returned unchanged as originalNode.
        if (expression.isLiteral() && expression.getExpression().size() == 1) {
            IToken literalToken = expression.getExpression().get(0);
            ETokenType tokenType = literalToken.getType();
            switch (tokenType) {
            case NULL:
            case NULLPTR:
                // null literals are 'falsey'
                return new ConditionTreeNodeFalse();

                // Mind that character literals are NOT 0 (they must be cast
                // explicitly using int to be treated like 0)
            case FLOATING_POINT_LITERAL:
            // Floating-point and integer literals share one zero check because the floating-point
            // case falls through to this one.
            case INTEGER_LITERAL:
                // matches needs the whole token text to fit the pattern, so "0", "-0" and "0.0f"
                // give false, while "1" or "-5" gives true.
                if (literalToken.getText().matches(ZERO_REPRESENTATION)) {
                    return new ConditionTreeNodeFalse();
                }
                return new ConditionTreeNodeTrue();
            default:
                // Any other literal class, such as strings or characters, counts as true; a token
                // that is not a literal, such as an identifier, is returned as the original node.
                if (tokenType.getTokenClass() == ETokenType.ETokenClass.LITERAL) {
                    // Other literals (e.g. strings) are always 'truthy'
                    return new ConditionTreeNodeTrue();
                }
                return originalNode;
            }
        }
        return originalNode;
    }

    @Override
    public boolean supportsImplicitBooleanCast() {
        // Only Java is reported as lacking implicit casts, so a bare literal condition is not
        // coerced there.
        return language != ELanguage.JAVA;
    }

    @Override
    public IOperatorInformation getOperatorInformation() {
        // A new wrapper is built on each call around the shared static table, whose list position
        // gives precedence, from the assignment group (lowest) to POWER (highest).
        return new IOperatorInformationFactory.SimpleOperatorInformation(CLIKE_OPERATORS);
    }

    /** Operators of clike languages, ordered by precedence. */
    private static final List<Set<ETokenType>> CLIKE_OPERATORS = List.of(
            /* assignment operators */
            Set.of(ETokenType.EQ, ETokenType.PLUSEQ, ETokenType.MINUSEQ, ETokenType.MULTEQ, ETokenType.DIVEQ,
                    ETokenType.MODEQ, ETokenType.LSHIFTEQ, ETokenType.RSHIFTEQ, ETokenType.ANDEQ, ETokenType.XOREQ,
                    ETokenType.OREQ),
            /* ternary conditional */
            Set.of(),
            /* logical or */
            Set.of(ETokenType.OROR),
            /* logical and */
            Set.of(ETokenType.ANDAND),
            /* bitwise or */
            Set.of(ETokenType.OR),
            /* bitwise xor */
            Set.of(ETokenType.XOR),
            /* bitwise and */
            Set.of(ETokenType.AND),
            /* equality relations */
            Set.of(ETokenType.EQEQ, ETokenType.NOTEQ),
            /* range relations */
            Set.of(ETokenType.LT, ETokenType.LTEQ, ETokenType.GT, ETokenType.GTEQ),
            /* bit-shifting */
            Set.of(ETokenType.LSHIFT, ETokenType.RSHIFT, ETokenType.URSHIFT),
            /* plus minus */
            Set.of(ETokenType.PLUS, ETokenType.MINUS),
            /* mult div mod */
            Set.of(ETokenType.MULT, ETokenType.DIV, ETokenType.MOD),
            /* prefix expressions */
            Set.of(ETokenType.NOT, ETokenType.COMP, ETokenType.PLUS, ETokenType.MINUS),
            /* exponentiation operators, highest precedence */
            Set.of(ETokenType.POWER));
}
