/*
 * Reports every #include that comes after a token judged to be code, walking the filtered tokens
 * once in order. hadCode stays set once any code is seen, so every later include is reported.
 * lastIncludeToken lets tokens on the same line as the latest include count as part of it.
 */
package eu.galriro.check.cpp.misra.preprocessor;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.cpp.CppCheckUtils;

import java.util.List;

@Check(id = "cqse-include-directives-should-not-be-preceded-by-code", languages = {ELanguage.CPP,
		ELanguage.CPP_MS_CLI, ELanguage.C},
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class IncludeDirectivesShouldNotBePrecededByCodeCheck extends CheckImplementationBase {

	@Override
	public void execute() throws CheckException {
		List<IToken> tokens = context.getTokens(ECodeViewOption.FILTERED);
		IToken lastIncludeToken = null;
		boolean hadCode = false;
		for (IToken token : tokens) {
			// A template token in a header file ends the check without any further findings.
			if (token.getType() == ETokenType.TEMPLATE && CppCheckUtils.isHeaderFile(context.getUniformPath())) {
				return;
			}

			// Code tokens only set the flag; such a token is never itself an include.
			if (isCodeToken(token, lastIncludeToken)) {
				hadCode = true;
				continue;
			}

			if (hadCode && token.getType() == ETokenType.PREPROCESSOR_INCLUDE) {
				buildFinding("Includes shall only be preceded by preprocessor statements or comments",
						buildLocation().forToken(token)).createAndStore();
			}
			if (token.getType() == ETokenType.PREPROCESSOR_INCLUDE) {
				lastIncludeToken = token;
			}
		}
	}

	private static boolean isCodeToken(IToken token, IToken lastIncludeToken) {
		// Identifiers, literals, parentheses and commas on the include's own line are its
		// operands, as in #include NAME(a, b), not code.
		if (lastIncludeToken != null && token.getLineNumber() == lastIncludeToken.getLineNumber()) {
			if (token.getType() == ETokenType.IDENTIFIER
					|| token.getType().getTokenClass() == ETokenType.ETokenClass.LITERAL
					|| token.getType() == ETokenType.LPAREN || token.getType() == ETokenType.RPAREN
					|| token.getType() == ETokenType.COMMA) {
				return false;
			}
		}
		String text = token.getText();
		// Directives, comments (text starting with /), names starting with __, braces, extern and
		// the literal "C" may precede includes, so an extern "C" { block does not count as code.
		return !(text.startsWith("#") || text.startsWith("/") || text.startsWith("__")
				|| token.getType() == ETokenType.LBRACE || token.getType() == ETokenType.RBRACE
				|| token.getType() == ETokenType.EXTERN || text.equals("\"C\""));
	}
}
