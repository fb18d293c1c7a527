package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Who created and who last modified an architecture, and when (timestamps in milliseconds). Each
 * half may be unset.
 */
public class ArchitectureCreationModificationInfo implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The name of the JSON property holding {@link #createdBy}. */
	private static final String CREATED_BY_PROPERTY = "createdBy";

	/** The name of the JSON property holding {@link #creationDate}. */
	private static final String CREATION_DATE_PROPERTY = "creationDate";

	/** The name of the JSON property holding {@link #lastModifiedBy}. */
	private static final String LAST_MODIFIED_BY_PROPERTY = "lastModifiedBy";

	/** The name of the JSON property holding {@link #modificationDate}. */
	private static final String MODIFICATION_DATE_PROPERTY = "modificationDate";

	/** The creator. */
	@JsonProperty(CREATED_BY_PROPERTY)
	private @Nullable String createdBy;

	/** The creation timestamp. */
	@JsonProperty(CREATION_DATE_PROPERTY)
	private @Nullable Long creationDate;

	/** The last modifier. */
	@JsonProperty(LAST_MODIFIED_BY_PROPERTY)
	private @Nullable String lastModifiedBy;

	/** The last modification timestamp. */
	@JsonProperty(MODIFICATION_DATE_PROPERTY)
	private @Nullable Long modificationDate;

	/** Full constructor. */
	@JsonCreator
	public ArchitectureCreationModificationInfo(@JsonProperty(CREATED_BY_PROPERTY) @Nullable String createdBy,
			@JsonProperty(CREATION_DATE_PROPERTY) @Nullable Long creationDate,
			@JsonProperty(LAST_MODIFIED_BY_PROPERTY) @Nullable String lastModifiedBy,
			@JsonProperty(MODIFICATION_DATE_PROPERTY) @Nullable Long modificationDate) {
		this.createdBy = createdBy;
		this.creationDate = creationDate;
		this.lastModifiedBy = lastModifiedBy;
		this.modificationDate = modificationDate;
	}

	/** Creates the info of a new architecture, without modification. */
	public ArchitectureCreationModificationInfo(String createdBy, long creationDate) {
		this(createdBy, creationDate, null, null);
	}

	/** Returns the info of an architecture created by the given user at the given time. */
	public static ArchitectureCreationModificationInfo createCreationInfo(String createdBy,
			@Nullable Long creationDate) {
		return new ArchitectureCreationModificationInfo(createdBy, creationDate, null, null);
	}

	/** Returns the info of an architecture last modified by the given user at the given time. */
	public static ArchitectureCreationModificationInfo createModificationInfo(String lastModifiedBy,
			@Nullable Long modificationDate) {
		return new ArchitectureCreationModificationInfo(null, null, lastModifiedBy, modificationDate);
	}

	/** Returns the creator. */
	public @Nullable String getCreatedBy() {
		return createdBy;
	}

	/** Sets the creator. */
	public void setCreatedBy(@Nullable String createdBy) {
		this.createdBy = createdBy;
	}

	/** Returns the creation timestamp. */
	public @Nullable Long getCreationDate() {
		return creationDate;
	}

	/** Sets the creation timestamp. */
	public void setCreationDate(@Nullable Long creationDate) {
		this.creationDate = creationDate;
	}

	/** Returns the last modifier. */
	public @Nullable String getLastModifiedBy() {
		return lastModifiedBy;
	}

	/** Sets the last modifier. */
	public void setLastModifiedBy(@Nullable String lastModifiedBy) {
		this.lastModifiedBy = lastModifiedBy;
	}

	/** Returns the last modification timestamp. */
	public @Nullable Long getModificationDate() {
		return modificationDate;
	}

	/** Sets the last modification timestamp. */
	public void setModificationDate(@Nullable Long modificationDate) {
		this.modificationDate = modificationDate;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ArchitectureCreationModificationInfo other && Objects.equals(createdBy, other.createdBy)
				&& Objects.equals(creationDate, other.creationDate)
				&& Objects.equals(lastModifiedBy, other.lastModifiedBy)
				&& Objects.equals(modificationDate, other.modificationDate);
	}

	@Override
	public int hashCode() {
		return Objects.hash(createdBy, creationDate, lastModifiedBy, modificationDate);
	}
}
