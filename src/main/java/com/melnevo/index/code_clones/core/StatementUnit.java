package com.melnevo.index.code_clones.core;

import java.util.List;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * A {@link Unit} that represents a statement, i.e. a sequence of {@link TokenUnit}s. Its content is built from the
 * contents of the tokens, its position spans from the first to the last token.
 */
public class StatementUnit extends Unit {

	/** Separator between the token contents of the statement. */
	private static final String TOKEN_SEPARATOR = " ";

	/** The tokens of the statement, or null if they were not stored. */
	private final @Nullable List<TokenUnit> tokens;

	/**
	 * Constructor. The given token list is not kept, as callers may reuse it.
	 *
	 * @param tokens
	 *            the (non-empty) tokens of the statement
	 * @param elementUniformPath
	 *            the uniform path of the element containing the statement
	 * @param storeTokens
	 *            whether a copy of the tokens is kept (see {@link #getTokens()})
	 * @param indexInElement
	 *            the index of the statement in the element
	 */
	public StatementUnit(List<TokenUnit> tokens, String elementUniformPath, boolean storeTokens, int indexInElement) {
		super(tokens.getFirst().getFilteredStartOffset(), tokens.getLast().getFilteredEndOffset(),
				joinTokens(tokens, false), joinTokens(tokens, true), elementUniformPath, indexInElement);
		if (storeTokens) {
			this.tokens = List.copyOf(tokens);
		} else {
			this.tokens = null;
		}
	}

	/** Joins the normalized or unnormalized contents of the given tokens. */
	private static String joinTokens(List<TokenUnit> tokens, boolean unnormalized) {
		return tokens.stream().map(token -> unnormalized ? token.getUnnormalizedContent() : token.getContent())
				.collect(Collectors.joining(TOKEN_SEPARATOR));
	}

	/** Returns the tokens of the statement, or null if they were not stored. */
	public @Nullable List<TokenUnit> getTokens() {
		return tokens;
	}
}
