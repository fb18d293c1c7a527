package com.melnevo.service.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Container for previous and next sibling at the same hierarchical level, as well as the current position and the total
 * number of elements at the current level.
 */
public class PreviousNextSiblings {

	/** The previous sibling, if any. */
	@JsonProperty("previous")
	public final @Nullable String previous;

	/**
	 * The next sibling, if any; null when this element is the last at its level.
	 */
	@JsonProperty("next")
	public final @Nullable String next;

	/** The index in the total array that this element has. */
	@JsonProperty("index")
	public final int index;

	/** The total number of elements in the array. */
	@JsonProperty("total")
	public final int total;

	/** Creates an instance without index and total (both set to -1). */
	public PreviousNextSiblings(String previous, String next) {
		// Uses -1 for index and total to mark that the position is unknown.
		this(previous, next, -1, -1);
	}

	/**
	 * Jackson builds instances through this constructor, since the fields are final and have no
	 * setters.
	 */
	@JsonCreator
	public PreviousNextSiblings(@JsonProperty("previous") @Nullable String previous,
								@JsonProperty("next") @Nullable String next,
								@JsonProperty("index") int index,
								@JsonProperty("total") int total
	) {
		this.previous = previous;
		this.next = next;
		this.index = index;
		this.total = total;
	}
}
