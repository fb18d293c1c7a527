/*
 * Reports each MATLAB if statement whose own start tokens reach a fixed count, using token count
 * as the measure of how complex the condition is. execute takes every statement entity from the
 * syntax tree in the selected code view and passes only those of subtype "if" to processEntity,
 * which compares the count to the limit.
 */
package eu.galriro.check.matlab;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

/**
 * Matlab check that verifies that conditional expressions are not too complex or too long.
 * 
 */
@Check(id = "cqse-no-if-complex", languages = ELanguage.MATLAB, parameters = {
        ECheckParameter.ABSTRACT_SYNTAX_TREE
})

public class NoIfComplexCheck extends CheckImplementationBase {

    // The limit is inclusive: a header of 30 tokens is reported, one of 29 is not.
    private static final int COMPLEX_TOKEN_LENGTH = 30;

    /** {@inheritDoc} */
    @Override
    public void execute() throws CheckException {

        List<ShallowEntity> allStatements = ShallowEntityTraversalUtils.listEntitiesOfType(
                context.getAbstractSyntaxTree(getCodeViewOption()),
                EShallowEntityType.STATEMENT);

        for (ShallowEntity statement : allStatements) {

            // Calling equals on the constant means a statement with a null subtype is simply
            // skipped.
            if ("if".equals(statement.getSubtype())) {
                processEntity(statement);
            }

        }

    }

    private void processEntity(ShallowEntity entity) throws CheckException {

        // The count includes the leading if keyword, not just the condition.
        List<IToken> entityTokens = entity.ownStartTokens();

        if (entityTokens.size() >= COMPLEX_TOKEN_LENGTH) {
            buildFinding("Complex conditional expressions should be avoided",
                    buildLocation().forEntity(entity)).createAndStore();
        }

    }

}
