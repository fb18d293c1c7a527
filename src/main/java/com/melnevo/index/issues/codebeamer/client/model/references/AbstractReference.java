package com.melnevo.index.issues.codebeamer.client.model.references;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Reference to an entity of the Codebeamer REST API (user, tracker, tracker item, choice option, ...): its id, its
 * name and the name of the reference type. Jackson picks the subclass from the "type" property, which the reference
 * also keeps; a type name not listed here fails deserialization.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
@JsonSubTypes({
		@JsonSubTypes.Type(value = AbstractTrackerItemReference.class, name = "AbstractTrackerItemReference"),
		@JsonSubTypes.Type(value = ArtifactReferenceField.class, name = "ArtifactReferenceField"),
		@JsonSubTypes.Type(value = AssociationTypeReference.class, name = "AssociationTypeReference"),
		@JsonSubTypes.Type(value = AttachmentReference.class, name = "AttachmentReference"),
		@JsonSubTypes.Type(value = ChoiceOptionReference.class, name = "ChoiceOptionReference"),
		@JsonSubTypes.Type(value = CommentReference.class, name = "CommentReference"),
		@JsonSubTypes.Type(value = DependencyEntityReference.class, name = "DependencyEntityReference"),
		@JsonSubTypes.Type(value = DownstreamTrackerItemReference.class, name = "DownstreamTrackerItemReference"),
		@JsonSubTypes.Type(value = FieldReference.class, name = "FieldReference"),
		@JsonSubTypes.Type(value = ProjectBaselineReference.class, name = "ProjectBaselineReference"),
		@JsonSubTypes.Type(value = ProjectReference.class, name = "ProjectReference"),
		@JsonSubTypes.Type(value = ProjectRoleReference.class, name = "ProjectRoleReference"),
		@JsonSubTypes.Type(value = ReportReference.class, name = "ReportReference"),
		@JsonSubTypes.Type(value = RepositoryReference.class, name = "RepositoryReference"),
		@JsonSubTypes.Type(value = RoleReference.class, name = "RoleReference"),
		@JsonSubTypes.Type(value = SharedFieldReference.class, name = "SharedFieldReference"),
		@JsonSubTypes.Type(value = TrackerBaselineReference.class, name = "TrackerBaselineReference"),
		@JsonSubTypes.Type(value = TrackerItemReference.class, name = "TrackerItemReference"),
		@JsonSubTypes.Type(value = TrackerReference.class, name = "TrackerReference"),
		@JsonSubTypes.Type(value = TrackerTypeReference.class, name = "TrackerTypeReference"),
		@JsonSubTypes.Type(value = UpstreamTrackerItemReference.class, name = "UpstreamTrackerItemReference"),
		@JsonSubTypes.Type(value = UserGroupReference.class, name = "UserGroupReference"),
		@JsonSubTypes.Type(value = UserReference.class, name = "UserReference"),
		@JsonSubTypes.Type(value = WikiPageReference.class, name = "WikiPageReference"),
		@JsonSubTypes.Type(value = WorkingSetReference.class, name = "WorkingSetReference")})
public abstract class AbstractReference {

	/** Id of the referenced entity. */
	@JsonProperty("id")
	int id;

	/** Name of the referenced entity. */
	@JsonProperty("name")
	String name;

	/** Name of the reference type, e.g. "UserReference". */
	@JsonProperty("type")
	String type;

	/** Returns the id of the referenced entity. */
	public int getId() {
		return id;
	}

	/** Returns the name of the referenced entity. */
	public String getName() {
		return name;
	}

	/** Returns the name of the reference type. */
	public String getType() {
		return type;
	}
}
