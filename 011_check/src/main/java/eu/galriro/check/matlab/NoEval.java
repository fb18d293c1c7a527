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

import java.util.List;
import java.util.ListIterator;

/**
 * Check that identifies illegal usages of the 'eval' statement.
 */
@Check(id = "cqse-no-eval", languages = ELanguage.MATLAB, parameters = {
        ECheckParameter.ABSTRACT_SYNTAX_TREE
})

public class NoEval extends CheckImplementationBase {

    private static final String CHECK_NAME = "Avoid use of eval when possible";

    /** {@inheritDoc} */
    @Override
    public void execute() throws CheckException {

        List<ShallowEntity> allStatements = ShallowEntityTraversalUtils.listEntitiesOfType(
                context.getAbstractSyntaxTree(getCodeViewOption()),
                EShallowEntityType.STATEMENT);

        for (ShallowEntity statement : allStatements) {
            processEntity(statement);
        }

    }

    /**
     * Process the entity, which in this case is meant to be a statement, to identify any eval usages
     */
    private void processEntity(ShallowEntity entity) throws CheckException {

        // Only the statement's own start tokens are scanned, so eval calls inside nested child
        // entities are seen only when those children are visited as statements themselves.
        ListIterator<IToken> tokens = entity.ownStartTokens().listIterator();

        while (tokens.hasNext()) {

            IToken token = tokens.next();
            // A bare identifier named eval is just a candidate; only a following opening
            // parenthesis makes it a reported usage.
            boolean evalUsageCandidate = (token.getType() == ETokenType.IDENTIFIER) && token.getText().equals("eval");

            if (!evalUsageCandidate) {
                continue;
            }

            // if we have reached the last token, we can just return since eval will be unused
            if (!tokens.hasNext()) {
                // An eval that is the final token cannot be followed by a parenthesis, so nothing
                // remains to report in this statement.
                return;
            }

            // Consuming the next token here means "eval eval(" reports nothing for the second
            // eval, because that eval is skipped as the successor of the first.
            token = tokens.next();

            // process any usage of 'eval(' as potential usages as target for finding
            if (token.getType() == ETokenType.LPAREN) {
                // Each "eval(" adds a finding at the whole statement, so two calls in one
                // statement give two findings at the same location.
                buildFinding(CHECK_NAME, buildLocation().forEntity(entity)).createAndStore();
            }
        }

    }

}
