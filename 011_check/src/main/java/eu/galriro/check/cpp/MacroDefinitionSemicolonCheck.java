/*
 * Supplies TokenFilterCheckBase with a validity test that rejects only macro definition tokens
 * whose text ends in a semicolon, together with one fixed message used for every such token.
 */
package eu.galriro.check.cpp;

import eu.galriro.check.cpp.misra.TokenFilterCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.preprocessor.c.MacroDefinition;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;

/**
 * This check searches all macro definitions for definitions that end with a semicolon.
 */
@Check(id = "cqse-cpp-macro-semicolon", languages = { ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C, ELanguage.OBJECTIVE_C,
		ELanguage.OBJECTIVE_CPP }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class MacroDefinitionSemicolonCheck extends TokenFilterCheckBase {

	private static final String FINDING_MESSAGE = "Macro definitions should not end with a semicolon";

	@Override
	protected String getFindingMessage(IToken token) {
		return FINDING_MESSAGE;
	}

	@Override
	protected boolean isValidToken(IToken token) {
		// Tokens that are not macro definitions always pass; a definition fails only when ";" is
		// the very last character of its token text, so anything after the semicolon in that text
		// lets it pass.
		return !MacroDefinition.isMacroDefinition(token) || !token.getText().endsWith(";");
	}

}
