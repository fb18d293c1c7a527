package com.melnevo.index.tracking.algorithm;

import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Smallest entity for which tracking can happen. This is supposed to be tokens or parts of tokens (e.g. in comments).
 */
public class TrackedUnit {

	private final int startOffset;
	private final int endOffset;
	private final String content;
	private final @Nullable List<String> contentFragments;

	public TrackedUnit(List<IToken> tokens) {
		CCSMAssert.isFalse(tokens.isEmpty(), "Must provide non-empty token list.");
		startOffset = tokens.get(0).getOffset();
		endOffset = CollectionUtils.getLast(tokens).getEndOffset();
		// Fragments are kept only for multi-token units; a single token stores just its text.
		if (tokens.size() > 1) {
			contentFragments = new ArrayList<>();
			StringBuilder builder = new StringBuilder();
			for(IToken token : tokens) {
				builder.append(token.getText());
				contentFragments.add(token.getText());
			}
			content = builder.toString();
		} else {
			contentFragments = null;
			content = tokens.get(0).getText();
		}
	}

	/** Constructor to directly create a unit for comment units. */
	TrackedUnit(String commentText, int startOffset, int endOffset) {
		this.content = commentText;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.contentFragments = null;
	}

	/**
	 * Returns the start offset within the file of the start of the first token in this unit.
	 */
	public int getStartOffset() {
		return startOffset;
	}

	/**
	 * Returns the end offset within the file of the end of the last token in this unit.
	 */
	public int getEndOffset() {
		return endOffset;
	}

	/** The concatenation of token contents. */
	public String getContent() {
		return content;
	}

	/** Each contained token's text, or null for single-token and comment units. */
	@Nullable List<String> getContentFragments() {
		return contentFragments;
	}

	@Override
	public boolean equals(Object other) {
		// Equality and hash use content only, not offsets, so equal text at different positions
		// matches.
		return other instanceof TrackedUnit
				&& content.equals(((TrackedUnit) other).content);
	}

	@Override
	public int hashCode() {
		return content.hashCode();
	}

	@Override
	public String toString() {
		return startOffset + "-" + endOffset + ": " + content;
	}
}
