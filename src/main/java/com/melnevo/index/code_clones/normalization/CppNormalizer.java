package com.melnevo.index.code_clones.normalization;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

/**
 * Normalizer for C and C++. Besides the {@link CLikeNormalizer C-like normalization}, it drops the self-qualification
 * {@code this->} of member accesses.
 */
class CppNormalizer extends CLikeNormalizer {

	@Override
	protected int getSelfQualificationLength(List<IToken> tokens, int currentIndex) {
		if (isTypeSequence(tokens, currentIndex, ETokenType.THIS, ETokenType.POINTERTO)) {
			return 2;
		}
		return super.getSelfQualificationLength(tokens, currentIndex);
	}
}
