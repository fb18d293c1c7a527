package com.melnevo.index.code_clones.normalization;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

/**
 * Normalizer for C-like languages. Besides the {@link GenericNormalizer generic normalization}, it drops the
 * self-qualification {@code this.} of member accesses, so that {@code this.value = value} and {@code value = other}
 * become equal. The conservative normalization keeps the qualification.
 */
class CLikeNormalizer extends GenericNormalizer {

	@Override
	protected int getNumTokensToSkip(List<IToken> tokens, int currentIndex, ITokenReporter tokenReporter) {
		int qualificationLength = getSelfQualificationLength(tokens, currentIndex);
		if (qualificationLength > 0) {
			tokenReporter.skippedTokensForConservative(qualificationLength);
		}
		return qualificationLength;
	}

	/**
	 * Returns the number of tokens of the self-qualification starting at the given index, or 0 if there is none there.
	 */
	protected int getSelfQualificationLength(List<IToken> tokens, int currentIndex) {
		if (isTypeSequence(tokens, currentIndex, ETokenType.THIS, ETokenType.DOT)) {
			return 2;
		}
		return 0;
	}

	/** Returns whether the tokens starting at the given index have the given types. */
	protected static boolean isTypeSequence(List<IToken> tokens, int startIndex, ETokenType... types) {
		if (startIndex + types.length > tokens.size()) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			if (tokens.get(startIndex + i).getType() != types[i]) {
				return false;
			}
		}
		return true;
	}
}
