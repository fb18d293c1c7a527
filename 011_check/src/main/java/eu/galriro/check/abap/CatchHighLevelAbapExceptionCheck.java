/*
 * Reports CATCH clauses that catch a generic exception class. The XPath selects statements of
 * subtype catch, and processEntity checks the single token that follows the CATCH keyword with
 * isGenericExceptionClass.
 */
package eu.galriro.check.abap;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.List;

import org.solmerio.lib.commons.markup.MarkupUtils;

@Check(id = "cqse-catch-high-level-abap-exception", languages = { ELanguage.ABAP }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class CatchHighLevelAbapExceptionCheck extends EntityCheckBase {

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT[subtype('catch')]";
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		List<IToken> tokens = entity.includedTokens();
		// Gives the index of the first CATCH token in the statement, or -1 if there is none.
		int catchIndex = TokenStreamUtils.firstTokenMatching(tokens, ETokenType.CATCH);
		// Also returns when CATCH is the last token, since there is no exception name to read.
		if (catchIndex == -1 || tokens.size() <= catchIndex + 1) {
			return;
		}
		IToken exceptionToken = tokens.get(catchIndex + 1);
		// Only the token directly after CATCH is tested. In `CATCH cx_a cx_b` only cx_a is
		// inspected, and the finding is placed on that token.
		if (exceptionToken != null && LanguageFeatureParser.ABAP.isGenericExceptionClass(exceptionToken.getText())) {
			buildFinding("Catch clause catches generic exception %s".formatted(MarkupUtils.formatAsSourceCode(exceptionToken.getText())),
					buildLocation().forToken(exceptionToken)).createAndStore();
		}
	}
}
