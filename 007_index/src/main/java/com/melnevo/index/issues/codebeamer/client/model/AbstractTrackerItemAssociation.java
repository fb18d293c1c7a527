package com.melnevo.index.issues.codebeamer.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Shared shape of incoming and outgoing associations of a tracker item. The subclasses add nothing
 * and only tell the direction apart by type.
 */
public class AbstractTrackerItemAssociation {

	/** Id of the entity. Identifies the entity uniquely */
	@JsonProperty("id")
	int id;

	/** The tracker item */
	@JsonProperty("itemRevision")
	TrackerItemRevision itemRevision;

	/**
	 * Type of the association as the raw string sent by the server.
	 */
	@JsonProperty("type")
	String type;
}
