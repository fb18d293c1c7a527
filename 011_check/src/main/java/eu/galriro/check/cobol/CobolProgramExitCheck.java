/*
 * Reports STOP RUN and EXIT PROGRAM statements. The inherited execute scans the filtered tokens
 * for each two-token sequence separately, so all STOP RUN hits are reported before any EXIT
 * PROGRAM hits.
 */
package eu.galriro.check.cobol;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;

import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.markup.MarkupUtils;

/**
 * Checks for usages of the 'EXIT PROGRAM' and 'STOP RUN' statements.
 */
@Check(id = "cqse-cobol-program-exit", languages = ELanguage.COBOL, parameters = {})
public class CobolProgramExitCheck extends CobolAvoidDiscouragedStatementsCheckBase {

    /**
     * Initializes the discouraged statements.
     */
    public CobolProgramExitCheck() {
        // Each array is one discouraged statement. Its token types must follow each other directly
        // in the filtered token stream.
        super(Arrays.asList(
                new ETokenType[] { ETokenType.STOP, ETokenType.RUN },
                new ETokenType[] { ETokenType.EXIT, ETokenType.PROGRAM }));
    }

    @Override
    protected void createDiscouragedStatementFinding(List<IToken> statementTokens) throws CheckException {
        // The matched token texts are joined with spaces and escaped for Markdown before being
        // added to the message, for example "Discouraged exit statement STOP RUN". The location
        // spans both tokens.
        buildFinding("Discouraged exit statement "
        		+ MarkupUtils.escapeMarkdownRelevantSymbols(TokenStreamTextUtils.concatTokenTexts(statementTokens, " ")),
                buildLocation().betweenTokens(statementTokens.get(0), CollectionUtils.getLast(statementTokens))).createAndStore();
    }
}
