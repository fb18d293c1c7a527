package eu.galriro.check.matlab;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

/**
 * Matlab check that verifies every switch statement contains an otherwise clause.
 * 
 */
@Check(id = "cqse-no-switch-without-otherwise", languages = ELanguage.MATLAB, parameters = {
        ECheckParameter.ABSTRACT_SYNTAX_TREE
})

public class NoSwitchWithoutOtherwiseCheck extends CheckImplementationBase {

    /** {@inheritDoc} */
    @Override
    public void execute() throws CheckException {

        List<ShallowEntity> allStatements = ShallowEntityTraversalUtils.listEntitiesOfType(
                context.getAbstractSyntaxTree(getCodeViewOption()),
                EShallowEntityType.STATEMENT);

        for (ShallowEntity statement : allStatements) {

            if ("switch".equals(statement.getSubtype())) {
                processEntity(statement);
            }

        }

    }

    private void processEntity(ShallowEntity entity) throws CheckException {

        // The otherwise clause is expected among the direct children of the switch, each being a
        // case or otherwise branch whose start tokens are searched.
        for (ShallowEntity child : entity.getChildren()) {

            List<IToken> childTokens = child.ownStartTokens();
            int indexOfOtherwiseToken = TokenStreamUtils.firstTokenMatching(childTokens, ETokenType.OTHERWISE);

            // If the token otherwise is found, we do not want to call a finding
            // since every switch statement should use otherwise
            if (indexOfOtherwiseToken != -1) {
                // A single otherwise anywhere among the children suppresses the finding for the
                // whole switch.
                return;
            }
        }

        // Only create a finding if the otherwise token could not be found
        buildFinding("A switch statement should include the otherwise condition",
                buildLocation().forEntity(entity)).createAndStore();

    }
}
