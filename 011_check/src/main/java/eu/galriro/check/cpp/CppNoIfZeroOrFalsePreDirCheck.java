/*
 * Reports each preprocessor directive token in the filtered token stream of a C or C++ file whose
 * text, once every whitespace run is collapsed to one space, is exactly "#ifdef 0" or "#ifdef
 * false".
 */
package eu.galriro.check.cpp;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

/**
 * Reports #ifdef preprocessor directives whose condition is 0 or false.
 */
@Check(id = "cqse-cpp-no-if-zero-or-false-pre-dir", languages = { ELanguage.CPP, ELanguage.CPP_MS_CLI,
		ELanguage.C }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class CppNoIfZeroOrFalsePreDirCheck extends CheckImplementationBase {

	/** main execute method */
	@Override
	public void execute() throws CheckException {
		List<IToken> tokens = context.getTokens(ECodeViewOption.FILTERED);
		for (IToken token : tokens) {
			if (isPreprocessorDefinition(token)) {
				// Collapsing whitespace lets "#ifdef\t\t0" become "#ifdef 0" and match, but the
				// comparison is exact, so a directive with any further text after the condition is
				// not reported.
				boolean isIfFalse = token.getText().replaceAll("\\s+", " ").equals("#ifdef false");
				boolean isIfZero = token.getText().replaceAll("\\s+", " ").equals("#ifdef 0");
				// The prefix test alone ignores the token type, so a token of any other type whose
				// text begins with "#ifdef" is skipped here.
				if (token.getType() == ETokenType.PREPROCESSOR_DIRECTIVE) {
					if (isIfFalse || isIfZero) {
						buildFinding("The conditional expression of preprocessor directive #ifdef (0 or false)"
								+ " should be avoided",
								buildLocation().forToken(token)).createAndStore();
					}
				}
			}
		}
	}

	/**
	 * Returns true if the token text starts with an #ifdef directive.
	 */
	private static boolean isPreprocessorDefinition(IToken token) {
		// This is a plain prefix test, so "#if 0" or "# ifdef 0" (space after the hash) never
		// reach the comparison in execute.
		return token.getText().startsWith("#ifdef");
	}
}
