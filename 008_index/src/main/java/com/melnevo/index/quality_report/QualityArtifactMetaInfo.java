package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Data class holding all meta information about {@link QualityArtifactWithMetaInfo}s. */
@IndexValueClass(containedInBackup = true)
public class QualityArtifactMetaInfo implements Serializable {

	/**
	 * Changing the serialized fields without care breaks reading values already in the store or in
	 * backups.
	 */
	@Serial
	private static final long serialVersionUID = 1L;

	/**
	 * These keys are both the JSON property names and the creator parameter names; renaming one
	 * breaks binding of existing JSON.
	 */
	private static final String PROPERTY_ID = "id";

	private static final String PROPERTY_NAME = "name";

	private static final String PROPERTY_CREATION_TIMESTAMP = "creationTimestamp";

	private static final String PROPERTY_UPDATED_TIMESTAMP = "updatedTimestamp";

	private static final String PROPERTY_AUTHOR = "author";

	private static final String PROPERTY_COMMENT = "comment";

	private static final String PROPERTY_QUALITY_ARTIFACT_TYPE = "type";

	/**
	 * Unique identifier for the corresponding instance of {@link QualityArtifactWithMetaInfo}. May be
	 * <code>null</code> if the report was not yet stored in the index.
	 */
	@Nullable
	@JsonProperty(PROPERTY_ID)
	private String id;

	/**
	 * The name of the corresponding instance of {@link QualityArtifactWithMetaInfo}.
	 */
	@JsonProperty(PROPERTY_NAME)
	private final String name;

	/**
	 * The creation timestamp of the report
	 */
	@JsonProperty(PROPERTY_CREATION_TIMESTAMP)
	private final long creationTimestamp;

	/**
	 * The timestamp of the last time a slide was changed
	 */
	@JsonProperty(PROPERTY_UPDATED_TIMESTAMP)
	private long updatedTimestamp;

	/**
	 * Name of the author of this report instance.
	 */
	@JsonProperty(PROPERTY_AUTHOR)
	private final String author;

	/**
	 * Optional information about the report.
	 */
	@Nullable
	@JsonProperty(PROPERTY_COMMENT)
	private final String comment;

	@JsonProperty(PROPERTY_QUALITY_ARTIFACT_TYPE)
	private final String type;

	/**
	 * The updated timestamp is not a creator parameter, so every construction, including
	 * deserialization, resets it to the current time.
	 */
	@JsonCreator
	public QualityArtifactMetaInfo(@JsonProperty(PROPERTY_ID) @Nullable String id,
			@JsonProperty(PROPERTY_NAME) String name,
			@JsonProperty(PROPERTY_CREATION_TIMESTAMP) long creationTimestamp,
			@JsonProperty(PROPERTY_AUTHOR) String author,
			@JsonProperty(PROPERTY_COMMENT) @Nullable String comment,
			@JsonProperty(PROPERTY_QUALITY_ARTIFACT_TYPE) String type) {
		this.id = id;
		this.name = name;
		this.creationTimestamp = creationTimestamp;
		this.updatedTimestamp = DateTimeUtils.millisNow();
		this.author = author;
		this.comment = comment;
		this.type = type;
	}

	/** Returns the name of the report. */
	public String getName() {
		return name;
	}

	/**
	 * Called when the artifact is first stored; afterwards the id is expected to stay non-null.
	 */
	public void setId(@NonNull String id) {
		this.id = id;
	}

	@Nullable
	public String getId() {
		return id;
	}

	@Override
	public int hashCode() {
		// Type is left out of both hashCode and equals, so two infos differing only in type
		// compare equal. Both methods use the same fields, keeping them consistent.
		return Objects.hash(id, name, creationTimestamp, updatedTimestamp, author, comment);
	}

	public String getAuthor() {
		return author;
	}

	public String getType() {
		return type;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof QualityArtifactMetaInfo other)) {
			return false;
		}
		// The updated timestamp takes part in equality, so a copy touched at a different time is
		// not equal even with the same id.
		return Objects.equals(id, other.id) && Objects.equals(name, other.name)
				&& Objects.equals(creationTimestamp, other.creationTimestamp) && Objects.equals(author, other.author)
				&& Objects.equals(comment, other.comment) && Objects.equals(updatedTimestamp, other.updatedTimestamp);
	}

	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	@Nullable
	public String getComment() {
		return comment;
	}

	/**
	 * Only the update time is mutable here besides the id; name, author and creation time are
	 * fixed once constructed.
	 */
	public void setUpdatedTimestamp(long updatedTimestamp) {
		this.updatedTimestamp = updatedTimestamp;
	}
}
