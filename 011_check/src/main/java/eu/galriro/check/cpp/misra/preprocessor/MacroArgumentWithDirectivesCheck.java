/*
 * Reports calls of function-like macros whose argument list contains a token the scanner
 * classified as a preprocessor directive. Macro names come from #define directives in the same
 * file. Each identifier followed by '(' is then matched against them, and its argument list is
 * bounded by the matching ')'. The first directive inside gives one finding spanning the call's
 * lines.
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
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Check(id = "cqse-macro-argument-with-directives", languages = { ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C, }, 
parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class MacroArgumentWithDirectivesCheck extends CheckImplementationBase {

	/**
	 * Matches the start of a macro definition with parameters: <br>
	 * <code>
	 * #define MACRO( 
	 * </code>
	 */
	private static final Pattern MACRO_MATCHING_PATTERN = Pattern.compile("#\\s*define\\s+(\\w+)\\(.*",
			Pattern.CASE_INSENSITIVE);

	@Override
	public void execute() throws CheckException {
		List<IToken> fileTokens = context.getTokens(ECodeViewOption.FILTERED);
		Set<String> macrosWithParameters = findMacrosWithParameters(fileTokens);

		// Each index points at an identifier directly followed by an opening parenthesis.
		for (int identifierIndex : TokenStreamUtils.allStartingIndicesOfTypeSequence(fileTokens, 0, fileTokens.size(),
				ETokenType.IDENTIFIER, ETokenType.LPAREN)) {
			// Calls of functions, or of macros not defined with parameters in this file, are
			// skipped.
			if (!macrosWithParameters.contains(fileTokens.get(identifierIndex).getText())) {
				continue;
			}
			// The search starts just past the opening parenthesis at identifierIndex + 1.
			int closingIndex = TokenStreamUtils.findMatchingClosingToken(fileTokens, identifierIndex + 2,
					ETokenType.LPAREN, ETokenType.RPAREN);
			// An unbalanced call has no end and is skipped rather than reported.
			if (closingIndex == -1) {
				continue;
			}

			// Only the first directive in the call is named in the message, even when there are
			// several.
			int foundIndex = TokenStreamUtils.firstTokenMatching(fileTokens, identifierIndex, closingIndex,
					ETokenType.PREPROCESSOR_DIRECTIVE);
			if (foundIndex == -1) {
				continue;
			}

			buildFinding("Token `" + fileTokens.get(foundIndex).getText() + "` in macro argument looks like preprocessor directive",
					buildLocation().betweenLines(fileTokens.get(identifierIndex).getLineNumber(),
							fileTokens.get(closingIndex).getLineNumber())).createAndStore();
		}
	}

	/**
	 * Returns the {@link Set} with the names of #define macros with parameters.
	 * 
	 * @param fileTokens The {@link IToken}s which are scanned for #define with
	 *                   parameters.
	 */
	private static Set<String> findMacrosWithParameters(List<IToken> fileTokens) {
		Set<String> macroNames = new HashSet<>();
		for (IToken preprocessorDirectiveToken : TokenStreamUtils.findAllTokens(fileTokens,
				ETokenType.PREPROCESSOR_DIRECTIVE)) {

			String directiveText = preprocessorDirectiveToken.getText();
			// Backslash-newline continuations become spaces, so a definition written as "#define
			// \" with FOO(x) on the next line still matches the pattern.
			directiveText = directiveText.replaceAll("\\\\\n", " ");
			Matcher matcher = MACRO_MATCHING_PATTERN.matcher(directiveText);
			// find() needs '(' right after the name, so #define FOO (x), an object-like macro, is
			// not collected.
			if (matcher.find()) {
				macroNames.add(matcher.group(1));
			}
		}

		return macroNames;
	}

}
