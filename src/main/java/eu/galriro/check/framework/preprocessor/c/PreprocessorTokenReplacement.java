package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.IToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A replacement done by the preprocessor: the unpreprocessed tokens from a start index (inclusive)
 * to an end index (exclusive) are replaced by the replacement tokens, e.g. the tokens of an
 * inactive conditional branch by nothing. Applying all replacements of a file to its
 * unpreprocessed tokens yields the preprocessed tokens (see
 * {@link CPreprocessingUtils#applyReplacements(List, List)}).
 */
public class PreprocessorTokenReplacement implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The index of the first replaced token in the unpreprocessed tokens. */
	public final int originalTokensStartIndex;

	/** The index after the last replaced token in the unpreprocessed tokens. */
	public final int originalTokensEndIndex;

	/** The tokens replacing the original tokens. */
	private final ArrayList<IToken> replacementTokens;

	/** The message of an error that occurred while preprocessing the replaced tokens, or null. */
	public final @Nullable String errorMessage;

	/** The macros and includes used for this replacement. */
	public final CPreprocessor.PreprocessorUsageInformation preprocessorUsageInformation;

	/** Constructor. */
	public PreprocessorTokenReplacement(int originalTokensStartIndex, int originalTokensEndIndex,
			List<IToken> replacementTokens, @Nullable String errorMessage,
			CPreprocessor.PreprocessorUsageInformation preprocessorUsageInformation) {
		this.originalTokensStartIndex = originalTokensStartIndex;
		this.originalTokensEndIndex = originalTokensEndIndex;
		this.replacementTokens = new ArrayList<>(replacementTokens);
		this.errorMessage = errorMessage;
		this.preprocessorUsageInformation = preprocessorUsageInformation;
	}

	/** Returns the tokens replacing the original tokens. */
	public UnmodifiableList<IToken> getReplacementTokens() {
		return CollectionUtils.asUnmodifiable(replacementTokens);
	}

	/** Returns whether the original token with the given index is replaced by this replacement. */
	public boolean replacesOriginalTokenIndex(int originalTokenIndex) {
		return originalTokenIndex >= originalTokensStartIndex && originalTokenIndex < originalTokensEndIndex;
	}

	/**
	 * Returns the location of the replaced tokens in the given unpreprocessed tokens of the file
	 * with the given uniform path: from the start of the first to the end of the last replaced
	 * token (1-based lines).
	 */
	public TextRegionLocation buildLocationForReplacedTokens(List<IToken> originalTokens, String uniformPath) {
		IToken first = originalTokens.get(originalTokensStartIndex);
		IToken last = originalTokens.get(Math.max(originalTokensStartIndex, originalTokensEndIndex - 1));
		return new TextRegionLocation(uniformPath, first.getOffset(), last.getEndOffset() + 1,
				first.getLineNumber() + 1, last.getLineNumber() + StringUtils.countLines(last.getText()));
	}

	/** Returns a debug representation. */
	@Override
	public String toString() {
		return getClass().getSimpleName() + " [" + originalTokensStartIndex + ", " + originalTokensEndIndex + ") -> "
				+ replacementTokens.size() + " tokens" + (errorMessage == null ? "" : ", error: " + errorMessage);
	}
}
