/*
 * Reports ABAP method declarations whose RAISING section names more than one exception type, using
 * the filtered, preprocessed syntax tree. Each declaration's own start tokens are searched for
 * RAISING, the section is cut off at the next section keyword or the closing dot, and the
 * identifiers inside it are counted.
 */
package eu.galriro.check.abap;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Reports method declarations whose <code>RAISING</code> section lists more than one exception type.
 */
@Check(id = "cqse-abap-only-one-exception", languages = ELanguage.ABAP, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class AbapOnlyOneExceptionCheck extends CheckImplementationBase {

    /**
     * Any of these tokens ends a RAISING section: another parameter section keyword, TESTING, a
     * second RAISING, or the statement's dot.
     */
    private static final ITokenMatcher METHODS_DECLARATION_SECTION_TOKENS = ITokenMatcher.anyOfType(
        ETokenType.USING, ETokenType.CHANGING, ETokenType.IMPORTING, ETokenType.EXPORTING, ETokenType.RETURNING,
        ETokenType.TABLES, ETokenType.TESTING, ETokenType.RAISING, ETokenType.DOT);

    @Override
    protected ECodeViewOption getCodeViewOption() {
        return ECodeViewOption.FILTERED_PREPROCESSED;
    }

    @Override
    public void execute() throws CheckException {
        List<ShallowEntity> entities = context.getAbstractSyntaxTree(getCodeViewOption());
        List<ShallowEntity> methods = ShallowEntityTraversalUtils.listEntitiesOfType(entities, EShallowEntityType.METHOD);

        for (ShallowEntity method : methods) {
            // Method implementations share the METHOD type but are skipped, because only
            // declarations carry a RAISING list.
            if (!method.getSubtype().equals("method declaration")) {
                continue;
            }
            if (methodCanRaiseMultipleExceptions(method)) {
                buildFinding("Method can throw multiple exception types", buildLocation().forEntity(method))
                    .createAndStore();
            }
        }
    }

    /**
     * returns true if a method declaration contains a 'raising' section that lists more than one exception
     */
    private static boolean methodCanRaiseMultipleExceptions(ShallowEntity methodDeclaration) {
        UnmodifiableList<IToken> declarationStartTokens = methodDeclaration.ownStartTokens();

        int raisingIndex = TokenStreamUtils.firstTokenMatching(declarationStartTokens, ETokenType.RAISING);
        // A result of -1 means the declaration has no RAISING, so there is nothing to count.
        if (raisingIndex == -1 || raisingIndex == declarationStartTokens.size()) {
            return false;
        }
        
        // The search starts after RAISING, since RAISING is itself in the matcher and would
        // otherwise end the section at once.
        int raisingSectionEnd = TokenStreamUtils.firstTokenMatching(declarationStartTokens, raisingIndex + 1,
            declarationStartTokens.size(), METHODS_DECLARATION_SECTION_TOKENS);
        // Without a closing token the section's extent is unknown, so no finding is made even if
        // several exceptions follow.
        if (raisingSectionEnd == -1) {
            // no end of the raising section found
            return false;
        }

        // The sublist begins at the RAISING token, which is not an IDENTIFIER and so is not
        // counted.
        List<IToken> raisingSectionTokens = declarationStartTokens.subList(raisingIndex, raisingSectionEnd);
        List<IToken> raisedExceptionTypes = TokenStreamUtils.findAllTokens(raisingSectionTokens, ETokenType.IDENTIFIER);
        // For METHODS m RAISING cx_a cx_b. the section holds the identifiers cx_a and cx_b, so the
        // count is 2 and a finding is created. A single cx_a gives 1 and no finding.
        return raisedExceptionTypes.size() > 1;
    }
}
