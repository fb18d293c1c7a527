/*
 * Adapts the generic multiple-statements-per-line check to ABAP by deciding which pairs of
 * consecutive statements are exempt. A pair is exempt when the first statement is empty or its
 * tokens have no language, as for comments and annotations. It is also exempt when
 * AbapPreprocessor marks the second statement as generated from a colon-chained (Kettensatz)
 * statement and that statement begins with a configured keyword.
 */
package eu.galriro.check.abap;

import eu.galriro.check.formatting.MultipleStatementsPerLineCheck;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.preprocessor.abap.AbapPreprocessor;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.solmerio.lib.commons.collections.UnmodifiableList;

@Check(id = "cqse-abap-multiple-statements-per-line", languages = ELanguage.ABAP, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class AbapMultipleStatementsPerLineCheck extends MultipleStatementsPerLineCheck {
    /**
     * Matched case-insensitively against the first own start token of the second statement only.
     */
    @CheckOption(name = "Ignored ABAP statements", description = "Comma-separated, case-insensitive list of ignored ABAP statements. Statements starting with one of "
            + "the ABAP keywords defined in this list will not create findings if they are used with the <b><i>Kettensatz</i></b> syntax. <br><h2>For example</h2>"
            + "`DATA: lv_vehicle TYPE string, lv_car TYPE string.`"
            + "<br><br>Will not create findings for `lv_vehicle` and `lv_car` if `DATA` (case-insensitive) "
            + "is in the list.")
    private Set<String> ignoredAbapStatements = Set.of("write", "clear", "refresh", "free");

    @Override
    protected boolean ignoreConsecutiveStatements(ShallowEntity statement1, ShallowEntity statement2) {
        if (statement1.isEmpty()) {
            return true;
        }
        UnmodifiableList<IToken> includedTokens1 = statement1.includedTokens();

        // The language is taken from the first statement's tokens alone. A null result means no
        // language could be found, so the pair is skipped.
        ELanguage language = TokenStreamUtils.getLanguage(includedTokens1);
        if (language == null) {
            // ignore statements of comments, annotations etc.
            return true;
        } else if (language != ELanguage.ABAP) {
            // A non-ABAP file is logged and the pair is not ignored, so the base check still
            // reports it.
            LogManager.getLogger().error(
                    "AbapMultipleStatementsPerLineCheck was called for non-ABAP file " + context.getUniformPath());
            return false;
        }
        UnmodifiableList<IToken> includedTokens2 = statement2.includedTokens();
        UnmodifiableList<IToken> statement2Tokens = statement2.ownStartTokens();
        // The empty check must run before get(0) to avoid an index error. With the defaults,
        // CLEAR: a, b. is ignored, while DATA: a TYPE i, b TYPE i. is still reported because DATA
        // is not listed.
        return AbapPreprocessor.isGeneratedFromAbapKettensatzStatement(includedTokens2) && !statement2Tokens.isEmpty()
                && ignoredAbapStatements.stream().anyMatch(keyword -> statement2Tokens.get(0).getText().equalsIgnoreCase(keyword));
    }
}
