package eu.galriro.check.cpp;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.PreprocessedTokenStreamUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.markup.MarkupUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * The LongStringCheck detects in C, C++ and Objective-C code all string literals whose length (without
 * the bounding characters) exceeds the maximum value provided in the configuration of the check.
 */
@Check(id = "cqse-long-string", languages = { ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP }, parameters = {
        ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class LongStringCheck extends CheckImplementationBase {

	@VisibleForTesting
	/* package */ static final String MACRO_OR_FUNCTION_NAME_FINDING_PROPERTY_NAME = "Macro or Function Name";
	@VisibleForTesting
	/* package */ static final String CHAR_LENGTH_FINDING_PROPERTY_NAME = "Char Length";

	@CheckOption(name = "Maximum String Length", description = "The maximum string length allowed.")
	private int maxStringLength = 40;

	@CheckOption(name = "Function/Macro Names", description = "Comma-separated list of function/macro names. If this field is used, Melnevo will look for string parameters only in calls for the listed functions/macros. We consider only macro names called in the original source code, not intermediary macros evaluated inside other macros. If left empty, all string parameters in all functions/macro calls and outside of function calls will be checked.")
	private Set<Object> consideredFunctionAndMacroNames = Collections.emptySet();

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {

		for (ShallowEntity entity : ShallowEntityTraversalUtils.listEntitiesOfTypes(
				context.getAbstractSyntaxTree(ECodeViewOption.FILTERED_PREPROCESSED),
				EnumSet.of(EShallowEntityType.STATEMENT, EShallowEntityType.ATTRIBUTE))) {
			List<IToken> tokens = entity.includedTokens();
			int longestLiteralIndex = findLongestLiteralIndex(entity);
			if (-1 == longestLiteralIndex) {
				continue;
			}
			IToken longLiteral = tokens.get(longestLiteralIndex);
			// The name is looked up even without a filter, because it is also reported as a
			// finding property.
			String macroOrFunctionName = determineCalledFunctionOrMacroName(tokens, longestLiteralIndex);
			// An empty name set disables filtering, so every long literal is reported.
			if (!consideredFunctionAndMacroNames.isEmpty()) {
				if (!consideredFunctionAndMacroNames.contains(macroOrFunctionName)) {
					continue;
				}
			}
			String literalText = determineTextForAdjacentString(longestLiteralIndex, tokens);
			FindingPropertyList properties = new FindingPropertyList();
			properties.addProperty(MACRO_OR_FUNCTION_NAME_FINDING_PROPERTY_NAME, macroOrFunctionName);
			properties.addProperty(CHAR_LENGTH_FINDING_PROPERTY_NAME, literalText.length());
			IToken targetToken = determineFindingTargetToken(longLiteral);
			buildFinding(buildFindingMessage(literalText), buildLocation().forToken(targetToken)).addFindingProperties(properties).createAndStore();
		}

	}

	/**
	 * Return the index of the candidate token for the called Macro in the tokens.
	 * This method assumes that the token is from a macro.
	 */
	private static int findCalledMacroTokenInCodeBeforePreprocessing(IToken preprocessorGeneratedToken, List<IToken> tokensBeforePreprocessing) {
		return TokenStreamUtils.indexOfByOffset(tokensBeforePreprocessing, preprocessorGeneratedToken.getOffset());
	}

	/**
	 * Determine and return the name of the called function or macro that either produces the long literal or at whose call the
	 * long literal is passed as a parameter.
	 */
	private String determineCalledFunctionOrMacroName(List<IToken> tokens, int longestLiteralIndex) throws CheckException {
		IToken longLiteral = tokens.get(longestLiteralIndex);
		// For macro-expanded literals the name comes from the unpreprocessed tokens, since the
		// expansion no longer shows the macro call.
		if (PreprocessedTokenStreamUtils.isTokenMacroExpanded(longLiteral)) {
			return determineNameOfCalledMacroIfExpanded(longLiteral);
		}
		return determineNameOfCalledFunction(tokens, longestLiteralIndex);
	}

	/**
	 * Returns the name of the macro that was expanded to produce the token, or an empty string if the token is not macro
	 * expanded or the macro cannot be found.
	 */
	private String determineNameOfCalledMacroIfExpanded(IToken longLiteral) throws CheckException {
		if (!PreprocessedTokenStreamUtils.isTokenMacroExpanded(longLiteral)) {
			return "";
		}
		// The preprocessed token's offset points at the macro call in the original code, which
		// lets the called name be recovered.
		List<IToken> tokensBeforePreprocessing = context.getTokens(ECodeViewOption.FILTERED);
		int indexOfCalledMacroToken = findCalledMacroTokenInCodeBeforePreprocessing(longLiteral, tokensBeforePreprocessing);
		if (indexOfCalledMacroToken != -1) {
			return tokensBeforePreprocessing.get(indexOfCalledMacroToken).getText();
		}
		return "";
	}

	/**
	 * Determine the name of the called function that contains longLiteral. The tokens must be the tokens from the normal
	 * token stream.
	 */
	private static String determineNameOfCalledFunction(List<IToken> tokens, int longestLiteralIndex) {
		int lparenIndex = findPreviousTopLevelOpenParen(tokens, longestLiteralIndex);
		// The token before the parenthesis must be an identifier. Otherwise, as with a cast or
		// grouping parenthesis, no name is reported.
		if (lparenIndex != -1 && lparenIndex != 0 && tokens.get(lparenIndex - 1).getType() == ETokenType.IDENTIFIER) {
			return tokens.get(lparenIndex - 1).getText();
		}
		return "";
	}

	/**
	 * Returns the index of the enclosing opening parenthesis before the given start index, or -1 if there is none.
	 */
	@VisibleForTesting
	/* package */ static int findPreviousTopLevelOpenParen(List<IToken> tokens, int startTokenIndex) {
		// Walking the reversed list lets the forward-only top-level search run backwards. A
		// closing parenthesis then opens a nesting level and an opening one closes it.
		List<IToken> reverseTokens = tokens.reversed();
		// Reversed index of the token just before the start. Example: with 10 tokens and start 4,
		// index 3 maps to 10 - 3 - 1 = 6, which equals 10 - 4.
		int reversedStart = tokens.size() - startTokenIndex;

		int reversedResult = TokenStreamUtils.findFirstTopLevel(reverseTokens, reversedStart, ETokenType.LPAREN,
				List.of(ETokenType.RPAREN), List.of(ETokenType.LPAREN));
		if (reversedResult == -1) {
			return -1;
		}

		// Maps a reversed index back to the forward index. Example: reversed 8 of 10 tokens is
		// forward 1.
		return tokens.size() - reversedResult - 1;

	}

	/**
	 * Searches the string literal with the longest length in the given {@code entity}
	 * If no string literal is longer than the configure length, then (-1) is returned.
	 * Otherwise the index of the string literal with the longest length greater than the configured length is returned.
	 */
	private int findLongestLiteralIndex(ShallowEntity entity) {
		IToken longestLiteralToken = null;
		int longestLiteralLength = 0;
		for (List<IToken> tokenSegment : entity.ownTokens()) {
			for (int i = 0; i < tokenSegment.size(); i++) {
				IToken token = tokenSegment.get(i);
				// A literal that directly follows another literal was already counted in its
				// predecessor's concatenated text, so it is skipped to avoid a second, shorter
				// candidate.
				if (i > 0 && tokenSegment.get(i - 1).getType() == ETokenType.STRING_LITERAL) {
					/** if they are adjacent, the started string literal token will be saved with the final total text */
					continue;
				}
				if (token.getType() != ETokenType.STRING_LITERAL) {
					continue;
				}
				String text = determineTextForAdjacentString(i, tokenSegment);
				// Only strings strictly longer than the limit qualify. On equal lengths the first
				// literal found is kept.
				if (text.length() > maxStringLength && text.length() > longestLiteralLength) {
					longestLiteralToken = token;
					longestLiteralLength = text.length();
				}
			}
		}
		if (longestLiteralToken == null) {
			return -1;
		}
		// The search runs over own tokens, but callers index into the included tokens, so the
		// position is translated here.
		return entity.includedTokens().indexOf(longestLiteralToken);
	}

	/**
	 * Append the texts of the string literal at index 'startStringLiteralIndex' and all directly following adjacent string
	 * literals, without the bounding quotation marks. In C and C++, adjacent string literals are concatenated into one string.
	 * 
	 * @return String that accumulates the text of the start string literal and the following adjacent string literals.
	 */
	private static String determineTextForAdjacentString(int startStringLiteralIndex, List<IToken> tokens) {
		String initialTokenText = tokens.get(startStringLiteralIndex).getText();
		// Objective-C literals begin with @" and need two leading characters removed; plain
		// literals need one. This assumes the first token has at least its two bounding quotes.
		StringBuilder literalText = initialTokenText.startsWith("@\"") ? new StringBuilder(initialTokenText.substring(2, initialTokenText.length() - 1))
				: new StringBuilder(initialTokenText.substring(1, initialTokenText.length() - 1));
		for (int i = startStringLiteralIndex + 1; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			// Comments between adjacent literals do not break the concatenation.
			if (token.getType().getTokenClass() == ETokenType.ETokenClass.COMMENT) {
				continue;
			}
			if (token.getType() != ETokenType.STRING_LITERAL) {
				break;
			}
			String tokenText = tokens.get(i).getText();
			// The length guards skip tokens too short to hold both quotes instead of letting
			// substring fail. Other literal forms that pass the type test add no text.
			if (tokenText.startsWith("\"") && tokenText.length() >= 2) {
				literalText.append(tokenText, 1, tokenText.length() - 1);
			} else if (tokenText.startsWith("@\"") && tokenText.length() >= 3) {
				literalText.append(tokenText, 2, tokenText.length() - 1);
			}
		}
		return literalText.toString();
	}

	/**
	 * Returns the token the finding is attached to. For macro-expanded literals this is the matching literal in the macro
	 * parameters of the original code, or else the called macro token.
	 */
	private IToken determineFindingTargetToken(IToken longLiteral) throws CheckException {
		if (!PreprocessedTokenStreamUtils.isTokenMacroExpanded(longLiteral)) {
			return longLiteral;
		}
		List<IToken> tokensBeforePreprocessing = context.getTokens(ECodeViewOption.FILTERED);
		int calledMacroTokenIndex = findCalledMacroTokenInCodeBeforePreprocessing(longLiteral, tokensBeforePreprocessing);
		// When a parenthesized argument list follows the macro name, the finding is placed on the
		// identical literal among the arguments. Otherwise it falls back to the macro name itself.
		if (calledMacroTokenIndex + 1 < tokensBeforePreprocessing.size() &&
				tokensBeforePreprocessing.get(calledMacroTokenIndex + 1).getType() == ETokenType.LPAREN) {
			for (IToken tokenInMacroParameters : TokenStreamUtils.tokensBetweenWithNesting(tokensBeforePreprocessing, calledMacroTokenIndex + 1, ETokenType.LPAREN,
					ETokenType.RPAREN)) {
				// The first argument token with the same type and text wins, so duplicate literals
				// all map to the first one.
				if (tokenInMacroParameters.getType() == longLiteral.getType() && tokenInMacroParameters.getText().equals(longLiteral.getText())) {
					return tokenInMacroParameters;
				}
			}
			return tokensBeforePreprocessing.get(calledMacroTokenIndex);
		}
		return tokensBeforePreprocessing.get(calledMacroTokenIndex);
	}

	private String buildFindingMessage(String literalWithoutQuotes) {
		// At most six characters of the literal are quoted in the message. Shorter literals are
		// shown in full.
		int maxStrLiteralIndexForMsg = 6;
		// An empty literal can appear here only when the configured maximum is negative.
		if (literalWithoutQuotes.isEmpty()) {
			return "String \"\" above the maximum length of " + maxStringLength;
		}
		if (literalWithoutQuotes.length() < maxStrLiteralIndexForMsg) {
			String formattedAsCode = MarkupUtils.formatAsSourceCode("\"" + literalWithoutQuotes + "\"");
			return "String " + formattedAsCode + " above the maximum length of " + maxStringLength;
		}
		String formattedAsCode = MarkupUtils.formatAsSourceCode("\"" + literalWithoutQuotes.substring(0, maxStrLiteralIndexForMsg) + "\"");
		return "String starting with " + formattedAsCode + " above the maximum length of " + maxStringLength;
	}

}
