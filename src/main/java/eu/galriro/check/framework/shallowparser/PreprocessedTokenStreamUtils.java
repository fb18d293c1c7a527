package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.preprocessor.c.CPreprocessor;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods for relating preprocessed token streams to the token streams before
 * preprocessing. Tokens of the preprocessed stream keep the offsets of the code they stem from
 * (tokens from a macro expansion the offset of the macro call), so both streams are related by
 * offset.
 */
public class PreprocessedTokenStreamUtils {

	/** Constructor. */
	private PreprocessedTokenStreamUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the tokens before preprocessing that correspond to the preprocessed tokens from the
	 * start index (inclusive) to the end index (exclusive): the unpreprocessed tokens from the
	 * offset of the first to the offset of the last of these preprocessed tokens. Returns an empty
	 * list for an empty range.
	 */
	public static List<IToken> mapTokensToUnpreprocessed(int preprocessedStartIndex, int preprocessedEndIndex,
			List<IToken> preprocessedTokens, List<IToken> unpreprocessedTokens) {
		if (preprocessedStartIndex >= preprocessedEndIndex) {
			return List.of();
		}
		int startOffset = preprocessedTokens.get(preprocessedStartIndex).getOffset();
		int lastOffset = preprocessedTokens.get(preprocessedEndIndex - 1).getOffset();
		int start = TokenStreamUtils.indexOfByOffset(unpreprocessedTokens, startOffset);
		if (start == -1) {
			return List.of();
		}
		int end = TokenStreamUtils.indexOfByOffset(unpreprocessedTokens, lastOffset);
		if (end == -1) {
			end = unpreprocessedTokens.size();
		} else if (unpreprocessedTokens.get(end).getOffset() == lastOffset) {
			end++;
		}
		return unpreprocessedTokens.subList(start, Math.max(start, end));
	}

	/** Returns whether the given (preprocessed) token was created by a macro expansion. */
	public static boolean isTokenMacroExpanded(IToken token) {
		return CPreprocessor.IS_MACRO_TOKEN.test(token);
	}

	/** Returns whether any of the given (preprocessed) tokens was created by a macro expansion. */
	public static boolean containsMacroExpandedContent(List<IToken> tokens) {
		return tokens.stream().anyMatch(CPreprocessor.IS_MACRO_TOKEN);
	}

	/**
	 * Returns whether the first of the given (preprocessed) tokens that has one of the given types
	 * was created by a macro expansion. Returns false if there is no token of these types.
	 */
	public static boolean firstTokenOfTypeIsFromMacro(List<IToken> tokens, Set<ETokenType> types) {
		for (IToken token : tokens) {
			if (types.contains(token.getType())) {
				return isTokenMacroExpanded(token);
			}
		}
		return false;
	}
}
