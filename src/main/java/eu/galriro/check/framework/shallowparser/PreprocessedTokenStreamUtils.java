package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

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
}
