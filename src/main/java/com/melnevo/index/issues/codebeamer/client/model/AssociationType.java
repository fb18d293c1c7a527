package com.melnevo.index.issues.codebeamer.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A type of association between two entities, as listed by the association types endpoint. */
public record AssociationType(
		/** Id of the entity. Identifies the entity uniquely */
		@JsonProperty("id") int id,
		/** The name of the association type, e.g. "depends" */
		@JsonProperty("name") String name,
		/** The optional and textual description of the type. */
		@JsonProperty("description") String description) {

	/** Canonical constructor used by Jackson for deserialization. */
	@JsonCreator
	public AssociationType {
	}
}
