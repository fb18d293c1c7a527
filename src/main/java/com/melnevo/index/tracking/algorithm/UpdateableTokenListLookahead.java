package com.melnevo.index.tracking.algorithm;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.ILookahead;
import org.solmerio.lib.commons.error.NeverThrownRuntimeException;

/**
 * Lookahead over a list of tokens whose current position can be moved, so that one instance serves a whole pass over
 * the list. Looking ahead by a length returns the token that many positions after the current one (length 0 is the
 * current token), or null beyond the end of the list.
 */
public class UpdateableTokenListLookahead implements ILookahead<IToken, NeverThrownRuntimeException> {

	/** The tokens looked ahead in. */
	private final List<IToken> tokens;

	/** Index of the current token. */
	private int currentIndex;

	/** Constructor. */
	public UpdateableTokenListLookahead(List<IToken> tokens, int currentIndex) {
		this.tokens = tokens;
		this.currentIndex = currentIndex;
	}

	/** Sets the index of the current token. */
	public void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
	}

	@Override
	public @Nullable IToken lookahead(int length) {
		int index = currentIndex + length;
		if (index < 0 || index >= tokens.size()) {
			return null;
		}
		return tokens.get(index);
	}
}
