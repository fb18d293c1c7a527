package com.melnevo.index.code_clones.normalization;

/**
 * Receives the normalized representations of the tokens of a statement from an {@link ITokenNormalizer}. Besides the
 * normal representation, a normalizer may report a more conservative one (closer to the original text), which is used
 * for the regions of repetitive code.
 */
public interface ITokenReporter {

	/** Reports a token with the same representation for the normal and the conservative normalization. */
	void report(String representation);

	/** Reports a token with different representations for the normal and the conservative normalization. */
	void report(String representation, String representationForRepetitions);

	/**
	 * Reports that the given number of tokens, starting at the current one, are skipped by the normal normalization
	 * but kept (unnormalized) by the conservative normalization.
	 */
	void skippedTokensForConservative(int numberSkippedTokens);
}
