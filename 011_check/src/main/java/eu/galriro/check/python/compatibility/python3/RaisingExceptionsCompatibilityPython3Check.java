/*
 * Flags Python 2 style `raise Class, data` statements. It lists every statement of the file's
 * shallow syntax tree and scans the statement's own start tokens and own end tokens separately.
 * Each time the keyword `raise` is followed directly by an identifier and a comma, it stores one
 * finding at the tokens of pattern group 0. For example, `raise ValueError, "bad"` matches. `raise
 * ValueError("bad")` does not match, because a parenthesis follows the identifier.
 */
package eu.galriro.check.python.compatibility.python3;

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
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;

/**
 * An incompatibility check that detects statements like {@code raise
 * exceptionClass, exceptionData}, which are not compatible with Python 3.
 */
@Check(id = "cqse-raising-exceptions-compatibility-python3", languages = ELanguage.PYTHON, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class RaisingExceptionsCompatibilityPython3Check extends CheckImplementationBase {

    /** {@inheritDoc} */
    @Override
    public void execute() throws CheckException {
        // Only STATEMENT entities are visited, taken from the tree for the check's current code
        // view.
        List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);
        for (ShallowEntity statement : statements) {
            // Start and end token lists are matched one at a time, so a sequence that crosses from
            // one list into the other is not found.
            processTokens(statement.ownStartTokens());
            processTokens(statement.ownEndTokens());
        }
    }

    /** Detect invalid constructs indicated by the given list of tokens. */
    private void processTokens(List<IToken> tokens) throws CheckException {
        // A dotted name such as `raise errors.Bad, x` has a dot after the first identifier, so it
        // does not fit this pattern.
        TokenPattern pattern = new TokenPattern().sequence(ETokenType.RAISE).group(0).sequence(ETokenType.IDENTIFIER, ETokenType.COMMA);
        for (TokenPatternMatch match : pattern.findAll(tokens)) {
            List<IToken> matchedTokens = match.groupTokens(0);
            String message = "Raising exceptions is used in an incompatible way";
            // One finding is stored for each match, so a token list holding two such raises gives
            // two findings.
            buildFinding(message, buildLocation().forTokens(matchedTokens)).createAndStore();
        }
    }

}
