package com.melnevo.index.code_clones.normalization;

import eu.galriro.check.framework.scanner.ETokenType;

/**
 * Normalizer for C#. Besides the {@link CLikeNormalizer C-like normalization}, it ignores preprocessor directives
 * (such as {@code #region} and {@code #endregion}), which structure the code for the editor and would otherwise become
 * part of the following statement.
 */
class CsNormalizer extends CLikeNormalizer {

	@Override
	protected boolean isSkippedTokenType(ETokenType tokenType) {
		return tokenType == ETokenType.PREPROCESSOR_DIRECTIVE || super.isSkippedTokenType(tokenType);
	}
}
