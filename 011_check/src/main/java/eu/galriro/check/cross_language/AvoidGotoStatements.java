/*
 * Reports every statement in the file's syntax tree whose subtype or name is "goto", one finding
 * per statement, through the entity handling inherited from EntityFirstLineFindingCheckBase.
 */
package eu.galriro.check.cross_language;

import eu.galriro.check.base.EntityFirstLineFindingCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

/**
 * <p>
 * Detects usage of the `goto` statement. The number of `goto` statements and the variable used to jump to is not taken
 * into account.
 * </p>
 */
@Check(id = "cqse-go-to", languages = {
        ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C, ELanguage.CS, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP,
        ELanguage.PLSQL },
        parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class AvoidGotoStatements extends EntityFirstLineFindingCheckBase {

    @Override
    public void execute() throws CheckException {

        List<ShallowEntity> statements = ShallowEntityTraversalUtils
                .listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);

        for (ShallowEntity statement : statements) {
            // A match on either the subtype or the name is enough. Calling equals on the literal
            // keeps a null subtype or name from throwing.
            if (!"goto".equals(statement.getSubtype()) && !"goto".equals(statement.getName())) {
                continue;
            }
            processEntity(statement);
        }
    }

    @Override
    protected String getFindingMessage(ShallowEntity entity) {
        // The text is fixed, so every goto gets the same message and the entity argument is not
        // read.
        return "Statement `goto` should not be used";
    }
}
