package com.melnevo.index.code_clones.normalization;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

/**
 * Normalizer for ABAP. Besides the {@link GenericNormalizer generic normalization}, it ignores the colon of chained
 * statements (so {@code WRITE: a.} equals {@code WRITE a.}) and drops the self-qualification {@code me->} of member
 * accesses, which the conservative normalization keeps.
 */
class AbapNormalizer extends GenericNormalizer {

	/** The name of the self reference in ABAP. */
	private static final String SELF_REFERENCE = "me";

	@Override
	protected boolean isSkippedTokenType(ETokenType tokenType) {
		return tokenType == ETokenType.COLON || super.isSkippedTokenType(tokenType);
	}

	@Override
	protected int getNumTokensToSkip(List<IToken> tokens, int currentIndex, ITokenReporter tokenReporter) {
		if (currentIndex + 1 < tokens.size() && tokens.get(currentIndex).getType() == ETokenType.IDENTIFIER
				&& tokens.get(currentIndex).getText().equalsIgnoreCase(SELF_REFERENCE)
				&& tokens.get(currentIndex + 1).getType() == ETokenType.ARROW) {
			tokenReporter.skippedTokensForConservative(2);
			return 2;
		}
		return 0;
	}
}
