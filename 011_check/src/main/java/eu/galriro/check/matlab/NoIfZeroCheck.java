/*
 * Reports each if statement whose condition is exactly the integer literal 0, ended directly by a
 * line end, semicolon or comma. execute selects the statements of subtype "if" from the syntax
 * tree. processEntity then inspects the start tokens by position, with the keyword at index 0, the
 * condition at index 1 and the separator at index 2.
 */
package eu.galriro.check.matlab;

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

import java.util.EnumSet;
import java.util.List;

/**
 * Matlab check that checks for any uses of if blocks with a conditional expression of 0.
 * 
 */
@Check(id = "cqse-no-if-zero", languages = ELanguage.MATLAB, parameters = {
        ECheckParameter.ABSTRACT_SYNTAX_TREE
})

public class NoIfZeroCheck extends CheckImplementationBase {

    // Only these three token types count as closing the condition, so "if 0 && x" is not reported
    // because an operator sits at index 2.
    private static final EnumSet<ETokenType> STATEMENT_SEPARATORS = EnumSet.of(ETokenType.EOL, ETokenType.SEMICOLON,
            ETokenType.COMMA);

    /** {@inheritDoc} */
    @Override
    public void execute() throws CheckException {

        List<ShallowEntity> allStatements = ShallowEntityTraversalUtils.listEntitiesOfType(
                context.getAbstractSyntaxTree(getCodeViewOption()),
                EShallowEntityType.STATEMENT);

        for (ShallowEntity statement : allStatements) {

            if ("if".equals(statement.getSubtype())) {
                processEntity(statement);
            }

        }

    }

    private void processEntity(ShallowEntity entity) throws CheckException {

        List<IToken> entityTokens = entity.ownStartTokens();

        // A finding is created if the token after 'if' is the literal 0 and is
        // directly followed by a statement separator
        if (entityTokens.size() <= 3) {
            // Headers of three or fewer tokens stop here, so indices 1 and 2 are read only when at
            // least four tokens exist.
            return;
        }
        IToken token = entityTokens.get(1);
        // Both the type and the exact text must match, so "0.0" (a floating-point literal) and
        // "00" are not reported.
        if (token.getType() != ETokenType.INTEGER_LITERAL || !token.getText().equals("0")) {
            return;
        }

        token = entityTokens.get(2);
        // For "if 0, disp(x)" the tokens are if, 0, COMMA and more, so this passes; for "if 0 + 1"
        // the plus sign ends the check here.
        if (!STATEMENT_SEPARATORS.contains(token.getType())) {
            return;
        }

        // At most one finding per statement, placed on the whole entity.
        buildFinding("The conditional expression if 0 should be avoided",
                buildLocation().forEntity(entity)).createAndStore();

    }

}
