/*
 * Holds descriptive metadata of a quality artifact: id, name, author, comment, type and two
 * timestamps. The id can be null until setId assigns it. The update timestamp starts at the moment
 * of construction and can be moved by setUpdatedTimestamp, while all other fields are fixed.
 * equals and hashCode compare every field except type.
 */
package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Defines and stores metadata of quality artifacts
 */
@IndexValueClass(containedInBackup = true)
public class QualityArtifactMetaInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String PROPERTY_ID = "id";

	private static final String PROPERTY_NAME = "name";
	private static final String PROPERTY_CREATION_TIMESTAMP = "creationTimestamp";
	private static final String PROPERTY_UPDATED_TIMESTAMP = "updatedTimestamp";
	private static final String PROPERTY_AUTHOR = "author";
	private static final String PROPERTY_COMMENT = "comment";
	private static final String PROPERTY_QUALITY_ARTIFACT_TYPE = "type";
	
	/**
	 * Left mutable and nullable because it is assigned after construction.
	 */
	@JsonProperty(PROPERTY_ID)
	private @Nullable String id;

	@JsonProperty(PROPERTY_NAME)
	private final String name;
	
	@JsonProperty(PROPERTY_CREATION_TIMESTAMP)
	private final long creationTimestamp;

	/**
	 * Not final, so setUpdatedTimestamp can change it.
	 */
	@JsonProperty(PROPERTY_UPDATED_TIMESTAMP)
	private long updatedTimestamp;

	@JsonProperty(PROPERTY_AUTHOR)
	private final String author;

	@JsonProperty(PROPERTY_COMMENT)
	private final @Nullable String comment;

	@JsonProperty(PROPERTY_QUALITY_ARTIFACT_TYPE)
	private final String type;

	@JsonCreator
	public QualityArtifactMetaInfo(
			@JsonProperty(PROPERTY_ID) String id,
			@JsonProperty(PROPERTY_NAME) String name,
			@JsonProperty(PROPERTY_CREATION_TIMESTAMP) long creationTimestamp,
			@JsonProperty(PROPERTY_AUTHOR) String author,
			@JsonProperty(PROPERTY_COMMENT) @Nullable String comment,
			@JsonProperty(PROPERTY_QUALITY_ARTIFACT_TYPE) String type) {
		this.id = id;
		this.name = name;
		this.creationTimestamp = creationTimestamp;
		// No creator parameter carries this value, so every construction stamps the current time
		// in milliseconds, including when Jackson builds the object.
		this.updatedTimestamp = DateTimeUtils.millisNow();
		this.author = author;
		this.comment = comment;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	/** the id for a quality artifact should only be set by the index */
	public void setId(@NonNull String id) {
		this.id = id;
	}

	public @Nullable String getId() {
		return this.id;
	}

	@Override
	public int hashCode() {
		// Includes id and updatedTimestamp, both of which setters can change, so an instance must
		// not be mutated while it sits in a hash-based collection.
		return Objects.hash(id, name, creationTimestamp, updatedTimestamp, author, comment);
	}

	public String getAuthor() {
		return author;
	}

	public String getType() {
		return type;
	}

	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	public String getComment() {
		return comment;
	}

	public void setUpdatedTimestamp(long updatedTimestamp) {
		this.updatedTimestamp = updatedTimestamp;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof QualityArtifactMetaInfo)) {
			return false;
		}

		QualityArtifactMetaInfo other = (QualityArtifactMetaInfo) obj;

		// type is not compared, so two infos that differ only in type are equal. Because
		// updatedTimestamp is compared, two infos made from the same arguments in different
		// milliseconds are unequal unless the timestamp is reset to match.
		return Objects.equals(id, other.id)
				&& Objects.equals(name, other.name)
				&& Objects.equals(creationTimestamp, other.creationTimestamp)
				&& Objects.equals(author, other.author)
				&& Objects.equals(comment, other.comment)
				&& Objects.equals(updatedTimestamp, other.updatedTimestamp);
	}
}
