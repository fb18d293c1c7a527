package com.melnevo.index.code_clones.core;

import org.jspecify.annotations.Nullable;

/**
 * A unit is the atomic element of clone detection, e.g. a normalized token or a normalized statement of an element.
 * Two units are considered equal for clone detection if their (normalized) content is equal. Besides the content,
 * a unit knows its original text, its position in the filtered text of its element and its index in the sequence of
 * units of the element.
 */
public class Unit {

	/** Start offset of the unit in the filtered text of the element (inclusive). */
	private final int filteredStartOffset;

	/** End offset of the unit in the filtered text of the element (inclusive). */
	private final int filteredEndOffset;

	/** The normalized content that is compared during clone detection. */
	private final String content;

	/** The original text of the unit. */
	private final String unnormalizedContent;

	/** The uniform path of the element the unit belongs to, if known. */
	private final @Nullable String elementUniformPath;

	/** The index of the unit in the sequence of units of its element. */
	private int indexInElement;

	/** Constructor for a unit without a known element. */
	public Unit(int filteredStartOffset, int filteredEndOffset, String content, String unnormalizedContent,
			int indexInElement) {
		this(filteredStartOffset, filteredEndOffset, content, unnormalizedContent, null, indexInElement);
	}

	/** Constructor. */
	public Unit(int filteredStartOffset, int filteredEndOffset, String content, String unnormalizedContent,
			@Nullable String elementUniformPath, int indexInElement) {
		this.filteredStartOffset = filteredStartOffset;
		this.filteredEndOffset = filteredEndOffset;
		this.content = content;
		this.unnormalizedContent = unnormalizedContent;
		this.elementUniformPath = elementUniformPath;
		this.indexInElement = indexInElement;
	}

	/** Returns the start offset of the unit in the filtered text of its element (inclusive). */
	public int getFilteredStartOffset() {
		return filteredStartOffset;
	}

	/** Returns the end offset of the unit in the filtered text of its element (inclusive). */
	public int getFilteredEndOffset() {
		return filteredEndOffset;
	}

	/** Returns the normalized content that is compared during clone detection. */
	public String getContent() {
		return content;
	}

	/** Returns the original text of the unit. */
	public String getUnnormalizedContent() {
		return unnormalizedContent;
	}

	/** Returns the uniform path of the element the unit belongs to, or null if unknown. */
	public @Nullable String getElementUniformPath() {
		return elementUniformPath;
	}

	/** Returns the index of the unit in the sequence of units of its element. */
	public int getIndexInElement() {
		return indexInElement;
	}

	/** Sets the index of the unit in the sequence of units of its element (e.g. after units were removed). */
	public void setIndexInElement(int indexInElement) {
		this.indexInElement = indexInElement;
	}

	/**
	 * Returns whether this unit was created by the normalization instead of representing code. Synthetic units never
	 * take part in a clone.
	 */
	public boolean isSynthetic() {
		return false;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + indexInElement + ": '" + content + "' ('" + unnormalizedContent
				+ "') " + filteredStartOffset + "-" + filteredEndOffset + "]";
	}
}
