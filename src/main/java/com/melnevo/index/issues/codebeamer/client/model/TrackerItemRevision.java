package com.melnevo.index.issues.codebeamer.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Reference to one revision of a tracker item: the item's id and its version.
 */
public class TrackerItemRevision {

	/** Id of the tracker item. */
	@JsonProperty("id")
	int id;

	/** Version of the tracker item. */
	@JsonProperty("version")
	int version;

	/** Returns the id of the tracker item. */
	public int id() {
		return id;
	}
}
