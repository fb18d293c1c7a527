package eu.galriro.check.abap;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Reports conditions that compare with character constants instead of the <code>abap_bool</code> constants.
 */
@Check(id = "cqse-abap-constant-boolean-comparison", languages = ELanguage.ABAP, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class AbapConstantBooleanComparisonCheck extends AbapConditionalStatementsCheckBase {
    /**
     * Character literals that are used as boolean values instead of the <code>abap_bool</code> constants.
     */
    private static final Set<String> FORBIDDEN_COMPARISON_CHARACTERS = Set.of("' '", "'X'");
    /**
     * The predefined ABAP constant space holds a blank, so it counts like the literal ' '.
     */
    private static final String SPACE = "space";

    /**
     * A single token is a bare operand such as "CHECK 'X'." or "CASE space."; longer conditions
     * are only reported through an EQ or NEQ comparison.
     */
    @Override
    boolean checkCondition(List<IToken> conditionTokens) {
        if (conditionTokens.size() == 1) {
            return isForbiddenToken(conditionTokens.get(0));
        }

        // look for EQ/NEQ comparisons whose left or right operand is a forbidden token
        for (int i = 1; i < conditionTokens.size() - 1; ++i) {
            IToken token = conditionTokens.get(i);
            if ((token.getType() == ETokenType.EQ || token.getType() == ETokenType.NEQ)) {
                IToken left = conditionTokens.get(i - 1);
                IToken right = conditionTokens.get(i+1);
                if (isForbiddenToken(left) || (isForbiddenToken(right))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Test if the <code>token</code> is character literal token with forbidden text or <code>space</code> identifier.
     */
    private static boolean isForbiddenToken(IToken token) {
        // The literal test is exact and case-sensitive, so 'x' in lower case is not reported,
        // while the space identifier is matched exactly as lower-case text.
        return token.getType() == ETokenType.CHARACTER_LITERAL && FORBIDDEN_COMPARISON_CHARACTERS.contains(token.getText())
                || token.getType() == ETokenType.IDENTIFIER && Objects.equals(token.getText(), SPACE);
    }

    @Override
    void buildFinding(List<IToken> tokens) {
        buildFinding("Boolean comparison should use `abap_bool` constants", buildLocation().forTokens(tokens)).createAndStore();
    }
}
