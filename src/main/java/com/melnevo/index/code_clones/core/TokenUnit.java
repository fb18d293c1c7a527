package com.melnevo.index.code_clones.core;

import eu.galriro.check.framework.scanner.ETokenType;

/** A {@link Unit} that represents a single (normalized) token. */
public class TokenUnit extends Unit {

	/** The type of the underlying token. */
	private final ETokenType type;

	/**
	 * Constructor.
	 *
	 * @param content
	 *            the normalized representation of the token
	 * @param unnormalizedContent
	 *            the original text of the token
	 * @param filteredStartOffset
	 *            the start offset of the token in the filtered text (inclusive)
	 * @param filteredEndOffset
	 *            the end offset of the token in the filtered text (inclusive)
	 * @param elementUniformPath
	 *            the uniform path of the element containing the token
	 * @param type
	 *            the type of the token
	 * @param indexInElement
	 *            the index of the token in the element
	 */
	public TokenUnit(String content, String unnormalizedContent, int filteredStartOffset, int filteredEndOffset,
			String elementUniformPath, ETokenType type, int indexInElement) {
		super(filteredStartOffset, filteredEndOffset, content, unnormalizedContent, elementUniformPath,
				indexInElement);
		this.type = type;
	}

	/** Returns the type of the underlying token. */
	public ETokenType getType() {
		return type;
	}
}
