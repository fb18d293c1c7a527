/*
 * Describes one item in an artifact store: its directory path, name, creation time and size. It
 * can be read from JSON, where the "created" string is parsed into epoch milliseconds, or built
 * inside the package directly from a timestamp. Equality and hashing use path, name and creation
 * timestamp but not size. The full path joins path and name with a slash and is used by the
 * include/exclude filters and by the metadata check.
 */
package com.melnevo.index.repository.artifact_store;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.time.Instant;
import java.util.Objects;

public class ArtifactStoreItemData implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The marker is wrapped in slashes so that only a whole path segment counts:
	 * "a/__metadata__/x.json" is metadata, but "a/__metadata__x/y" and "p/__metadata__" (with no
	 * trailing slash) are not.
	 */
	private static final String METADATA_MARKER = "/%s/".formatted("__metadata__");
	private static final String PATH_PROPERTY = "path";
	private static final String NAME_PROPERTY = "name";
	private static final String CREATED_PROPERTY = "created";
	private static final String SIZE_PROPERTY = "size";
	@JsonProperty(PATH_PROPERTY)
	public final String path;
	@JsonProperty(NAME_PROPERTY)
	public final String name;
	@JsonProperty(CREATED_PROPERTY)
	private final String created;
	@JsonProperty(SIZE_PROPERTY)
	private final long contentLength;
	/**
	 * Stays -1 when the JSON has no created value.
	 */
	private long creationTimestamp = -1L; // epoch milliseconds, -1 if unknown

	@JsonCreator
	public ArtifactStoreItemData(@JsonProperty(PATH_PROPERTY) String path, @JsonProperty(NAME_PROPERTY) String name, @JsonProperty(CREATED_PROPERTY) String created, @JsonProperty(SIZE_PROPERTY) long contentLength) {
		this.path = path;
		this.name = name;
		this.created = created;
		this.contentLength = contentLength;
		if (created != null) {
			// An unparsable date makes construction fail with a DateTimeException.
			creationTimestamp = Instant.from(SimpleArtifactStoreClientBase.DATE_FORMATTER.parse(created)).toEpochMilli();
		}
	}

	ArtifactStoreItemData(String path, String name, long creationTimestamp, long contentLength) {
		this.path = path;
		this.name = name;
		this.creationTimestamp = creationTimestamp;
		// Items built this way keep no raw date string, only the timestamp.
		this.created = null;
		this.contentLength = contentLength;
	}

	/**
	 * Returns the content length of the item.
	 */
	public long getContentLength() {
		return contentLength;
	}

	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	public String getFullPath() {
		// For example, path "libs/core" and name "a.jar" give "libs/core/a.jar"; an empty path
		// gives "/a.jar".
		return path + "/" + name;
	}

	@Override
	public String toString() {
		return "ItemData{" +
				"path='" + path + '\'' +
				", name='" + name + '\'' +
				", creationTimestamp='" + creationTimestamp + '\'' +
				'}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		ArtifactStoreItemData itemData = (ArtifactStoreItemData) o;
		// Two items that differ only in size or in the raw created string compare equal, as long
		// as their parsed timestamps match.
		return creationTimestamp == itemData.creationTimestamp && Objects.equals(path, itemData.path) && Objects.equals(name, itemData.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(path, name, creationTimestamp);
	}

	public boolean isMetadata() {
		return getFullPath().contains(METADATA_MARKER);
	}
}
