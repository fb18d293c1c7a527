package eu.galriro.check.objc;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternBase;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * ObjC assertion checks to ensure usage of assertions that are specific to
 * comparison operators instead of a general boolean assertion check.
 *
 */
@Check(id = "cqse-objc-comparison-assertion-check", languages = { ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP }, parameters = {
        ECheckParameter.ABSTRACT_SYNTAX_TREE })

public class ObjcComparisonAssertionCheck extends CheckImplementationBase {

    /**
     * A sequence of tokens which represents an XCTAssert, XCTAssertTrue or
     * XCTAssertFalse
     */
    private static final TokenPatternBase[] BOOLEAN_ASSERTIONS = new TokenPatternBase[] {
            TokenPattern.text("XCTAssert"),
            TokenPattern.text("XCTAssertTrue"),
            TokenPattern.text("XCTAssertFalse") };

    /**
     * A representation of an operand in a comparison operator in an assertion
     * expression
     */
    private static final TokenPattern[] COMPARISON_OPERANDS_PATTERN = new TokenPattern[] {
            new TokenPattern()
                    .sequence(ETokenType.IDENTIFIER).repeated(ETokenType.DOT, ETokenType.IDENTIFIER)
                    .notFollowedBy(ETokenType.DOT).notFollowedBy(ETokenType.LPAREN),

            new TokenPattern()
                    .sequence(ETokenType.IDENTIFIER).repeated(ETokenType.DOT, ETokenType.IDENTIFIER)
                    .notFollowedBy(ETokenType.DOT)
                    .sequence(ETokenType.LPAREN).skipTo(ETokenType.RPAREN)
                    .notFollowedBy(ETokenType.DOT),

            new TokenPattern()
                    .alternative(ETokenType.INTEGER_LITERAL,
                            ETokenType.FLOATING_POINT_LITERAL) };

    /**
     * Set of comparison operators in ObjC
     */
    private static final EnumSet<ETokenType> COMPARISON_OPERATORS = EnumSet.of(
            ETokenType.EQEQ,
            ETokenType.NOTEQ,
            ETokenType.LT,
            ETokenType.LTEQ,
            ETokenType.GT,
            ETokenType.GTEQ);

    /**
     * A sequence of tokens which represents the comparison expression in a simple
     * boolean assertion
     */
    private static final TokenPattern BOOLEAN_ASSERTION_COMPARISON_EXPRESSION_PATTERN = new TokenPattern()
            .alternative(BOOLEAN_ASSERTIONS)
            .sequence(ETokenType.LPAREN)
            .alternative(COMPARISON_OPERANDS_PATTERN)
            .alternative(COMPARISON_OPERATORS)
            .alternative(COMPARISON_OPERANDS_PATTERN)
            .skipTo(ETokenType.RPAREN);

    /**
     * Target assertion functions that the check will be focusing towards to
     * identify if the expression should be replaced with a comparison assert method
     */
    private static final Set<String> TARGET_FUNCTION_NAMES = Set.of("XCTAssert", "XCTAssertTrue", "XCTAssertFalse");

    /** {@inheritDoc} */
    @Override
    public void execute() throws CheckException {
        List<ShallowEntity> allStatements = ShallowEntityTraversalUtils.listEntitiesOfType(
                context.getAbstractSyntaxTree(getCodeViewOption()),
                EShallowEntityType.STATEMENT);

        for (ShallowEntity statement : allStatements) {
            // The statement name must be exactly one of the three boolean assertions; other
            // XCTAssert variants are never examined.
            if (statement.getName() != null && TARGET_FUNCTION_NAMES.contains(statement.getName())) {
                processEntity(statement);
            }
        }
    }

    /**
     * Generate a finding with name of the check if the statement, which in this
     * case should be a function call, contains a boolean assertion containing a
     * comparison operator as its top level operator
     */
    private void processEntity(ShallowEntity entity) throws CheckException {
        List<IToken> assertExpressionTokens = entity.ownStartTokens();
        // The pattern may match anywhere in the start tokens, so the assertion name need not be
        // the first token.
        if (isComparableAssertionExpression(assertExpressionTokens)) {
            buildFinding(
                    "Assertion that is specific to a comparison operator should be used instead of a boolean assertion.",
                    buildLocation().forEntity(entity)).createAndStore();
        }
    }

    /**
     * Check if the current expression, as represented by the assertExpressionTokens
     * list, is a boolean assertion with a comparison operator as its top level
     * operator
     */
    private static boolean isComparableAssertionExpression(List<IToken> assertExpressionTokens) {
        // Only a simple comparison of two operands is matched. An operand is a dotted identifier
        // chain, a dotted call ending in parentheses, or a numeric literal, and the notFollowedBy
        // guards keep a longer chain such as "a.b().c" from matching as one operand. For example,
        // XCTAssertTrue(a.count == 3) matches, while XCTAssertTrue(a + 1 == 3) does not, because
        // "+" is not a comparison operator after the first operand.
        return BOOLEAN_ASSERTION_COMPARISON_EXPRESSION_PATTERN.matchesAnywhere(assertExpressionTokens);
    }

}
