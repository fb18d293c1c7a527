package com.melnevo.service.resource.compare;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Describes the input of a diff: the locations of the left (older) and the right (newer) file that are compared,
 * e.g. the file before and at the commit that introduced or removed a finding.
 */
public class DiffInputDescription {

	/** The location of the left side of the diff. */
	@JsonProperty("left")
	private final DiffInputLocation left;

	/** The location of the right side of the diff. */
	@JsonProperty("right")
	private final DiffInputLocation right;

	/** Constructor. */
	public DiffInputDescription(DiffInputLocation left, DiffInputLocation right) {
		this.left = left;
		this.right = right;
	}
}
