/*
 * Reports #include directives whose header name is not wrapped in <...> or "...". Besides the
 * scanner's include tokens, it rebuilds includes that appear as generic directive tokens. Every
 * #define with a value goes into a name-to-value map, each word after #include is replaced through
 * that map, and the result becomes a new include token. The tokens field is set at the start of
 * execute and read by getTokensByType, so the helpers work only after execute has begun.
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

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@Check(id = "cqse-include-filename-delimiter", languages = { ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C, },
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class IncludeFilenameDelimiterCheck extends CheckImplementationBase {

	private List<IToken> tokens;

	@Override
	public void execute() throws CheckException {
		tokens = context.getTokens(ECodeViewOption.FILTERED);
		List<IToken> preprocessedIncludeTokens = getPreprocessedIncludeTokens();

		for (IToken token : preprocessedIncludeTokens) {
			// Splits at the end of the directive word, so "#include <a.h>" gives "<a.h>" as the
			// second part; a directive without an argument is skipped.
			String[] parts = token.getText().split("[^#\\s]\\s", 2);
			if (parts.length < 2) {
				continue;
			}

			String includeFileName = parts[1].trim();
			// The whole trimmed name must be one delimited form: "a.h" and <a.h> pass, while
			// inc/a.h or <a.h" are reported.
			if (!includeFileName.matches("<[^>]*>") && !includeFileName.matches("\"[^\"]*\"")) {
				buildFinding("Included header names should be delimited by `<...>` or `\"...\"`",
						buildLocation().forLine(token.getLineNumber() + 1)).createAndStore();
			}
		}
	}

	private List<IToken> getPreprocessedIncludeTokens() {
		List<IToken> includeTokens = getTokensByType(ETokenType.PREPROCESSOR_INCLUDE);
		List<IToken> directiveTokens = getTokensByType(ETokenType.PREPROCESSOR_DIRECTIVE);
		// Rebuilt include tokens are appended after the scanner's include tokens.
		includeTokens.addAll(findAndPreprocessIncludeTokens(directiveTokens));
		return includeTokens;
	}

	private List<IToken> getTokensByType(ETokenType type) {
		// findAll yields token indices, which are turned back into tokens through the tokens
		// field.
		return TokenStreamUtils.findAll(tokens, type).stream().map(this::mapIndexToToken).collect(Collectors.toList());
	}

	private IToken mapIndexToToken(int index) {
		return tokens.get(index);
	}

	private static List<IToken> findAndPreprocessIncludeTokens(List<IToken> directiveTokens) {
		// All defines are collected before any include is expanded, so a macro defined later in
		// the file still applies.
		List<IToken> defineTokens = filterTokensByBeginning(directiveTokens, "#define");
		Map<String, String> macroMapping = processDefineTokens(defineTokens);
		List<IToken> includeTokens = filterTokensByBeginning(directiveTokens, "#include");
		return applyMacros(includeTokens, macroMapping);
	}

	private static List<IToken> filterTokensByBeginning(List<IToken> directiveTokens, String prefix) {
		// Whitespace is removed before the prefix test, so "# define" also counts as #define.
		return directiveTokens.stream().filter(token -> token.getText().replaceAll("\\s", "").startsWith(prefix))
				.collect(Collectors.toList());
	}

	private static Map<String, String> processDefineTokens(List<IToken> defineTokens) {
		Map<String, String> macroMapping = new Hashtable<>();
		for (IToken token : defineTokens) {
			// Splits on single spaces into at most three parts: "#define HDR <a.h>" maps HDR to
			// <a.h>. A define without a value has fewer parts and is skipped, and a repeated name
			// keeps its last value.
			String[] parts = token.getText().split(" ", 3);
			if (parts.length == 3) {
				macroMapping.put(parts[1], parts[2].trim());
			}
		}
		return macroMapping;
	}

	private static List<IToken> applyMacros(List<IToken> includeTokens, Map<String, String> macroMapping) {
		List<IToken> processedIncludeTokens = new ArrayList<>();

		for (IToken token : includeTokens) {
			String[] wordsInToken = token.getText().split(" ");
			// More than one word after #include means the parts are joined. For #include DIR FILE
			// with DIR as "inc/" and FILE as "a.h", the result is #include inc/a.h, which execute
			// then reports for lacking delimiters.
			boolean getsConcatenated = wordsInToken.length > 2;
			StringBuilder processedFileName = new StringBuilder();

			for (int i = 1; i < wordsInToken.length; i++) {
				// Words with no macro mapping are kept as they are.
				String replacement = macroMapping.getOrDefault(wordsInToken[i], wordsInToken[i]);
				processedFileName.append(removeDoubleQuotesIfNecessary(replacement, getsConcatenated));
			}

			// An include with no words after the keyword produces an empty name and no token.
			if (!processedFileName.isEmpty()) {
				// The new token keeps the original offset, line and origin, so findings point at
				// the source directive.
				processedIncludeTokens.add(token.newToken(ETokenType.PREPROCESSOR_INCLUDE, token.getOffset(),
						token.getLineNumber(), "#include " + processedFileName, token.getOriginId()));
			}
		}

		return processedIncludeTokens;
	}

	private static String removeDoubleQuotesIfNecessary(String replacement, boolean getsConcatenated) {
		// Quotes are stripped only when parts are joined and both ends are quotes, so #include HDR
		// with HDR mapped to "a.h" keeps its delimiters and stays valid.
		if (getsConcatenated && replacement.startsWith("\"") && replacement.endsWith("\"")) {
			replacement = replacement.substring(1, replacement.length() - 1);
		}
		return replacement;
	}
}
