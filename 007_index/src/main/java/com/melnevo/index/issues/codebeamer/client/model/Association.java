package com.melnevo.index.issues.codebeamer.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.codebeamer.client.model.references.AbstractReference;
import com.melnevo.index.issues.codebeamer.client.model.references.AssociationTypeReference;
import com.melnevo.index.issues.codebeamer.client.model.references.UserReference;

/**
 * One association between two entities. TrackerItem uses the from, to and type fields to group
 * related item ids by relation name.
 */
public record Association(
		/** Id of the baseline this reference points to if this is a baseline reference */
		@JsonProperty("baselineId") int baselineId,
		/** Specifies whether suspect is to be propagated in both directions. (Can be used as an alternative to propagateDependency and propagateReverseDependency ) */
		@JsonProperty("biDirectionalPropagation") boolean biDirectionalPropagation,
		/** Timestamp when the entity was created. In ISO8601 format */
		@JsonProperty("createdAt") String createdAt,
		/** The user who created the entity */
		@JsonProperty("createdBy") UserReference createdBy,
		/** The optional and textual description of the object. */
		@JsonProperty("description") String description,
		/** The optional format of the description, can be PlainText/Html/Wiki */
		@JsonProperty("descriptionFormat") EDescriptionFormat descriptionFormat,
		/** The originating entity */
		@JsonProperty("from") AbstractReference from,
		/** Id of the entity. Identifies the entity uniquely */
		@JsonProperty("id") int id,
		/** The optional and textual name of the object. */
		@JsonProperty("name") String name,
		@JsonProperty("propagatingDependencies") boolean propagatingDependencies,
		@JsonProperty("propagatingSuspects") boolean propagatingSuspects,
		@JsonProperty("reversePropagation") boolean reversePropagation,
		/** The target entity */
		@JsonProperty("to") AbstractReference to,
		/** Describes what the association is about. Link to the type object */
		@JsonProperty("type") AssociationTypeReference type,
		@JsonProperty("url") String url) {
	@JsonCreator
	public Association {
	}
}
