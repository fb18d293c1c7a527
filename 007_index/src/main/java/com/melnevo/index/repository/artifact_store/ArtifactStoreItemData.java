/*
 * Holds one item listed by the artifact store, built either by Jackson from a JSON object with
 * path, name, created and size keys, or directly with an epoch-millisecond timestamp. The created
 * string is parsed once in the constructor into creationTimestamp, which the getters, equality and
 * hashing use instead of the raw string. isMetadata checks the joined path for a metadata folder
 * segment.
 */
package com.melnevo.index.repository.artifact_store;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.Objects;

/**
 * Wrapper containing all relevant information of an item returned by the ArtifactStorage Api.
 */
public class ArtifactStoreItemData {

	/**
	 * Wrapped in slashes so that only a whole path segment named __metadata__ matches, not a name
	 * that merely contains it.
	 */
	private static final String METADATA_MARKER = "/%s/".formatted("__metadata__");

	private static final String PATH_PROPERTY = "path";

	private static final String NAME_PROPERTY = "name";

	private static final String CREATED_PROPERTY = "created";

	private static final String SIZE_PROPERTY = "size";

	@JsonProperty(PATH_PROPERTY) public final String path;

	@JsonProperty(NAME_PROPERTY) public final String name;

	@JsonProperty(CREATED_PROPERTY) private final String created;

	@JsonProperty(SIZE_PROPERTY) private final long contentLength;

	/**
	 * Stays -1 when the JSON has no created value.
	 */
	private long creationTimestamp = -1;

	@JsonCreator
	public ArtifactStoreItemData(@JsonProperty(PATH_PROPERTY) String path, @JsonProperty(NAME_PROPERTY) String name,
								 @JsonProperty(CREATED_PROPERTY) String created, @JsonProperty(SIZE_PROPERTY) long contentLength) {
		this.path = path;
		this.name = name;
		this.created = created;
		this.contentLength = contentLength;
		if (created != null) {
			// A created string that the formatter cannot parse, or one that does not resolve to an
			// instant, throws here, so building the item fails.
			this.creationTimestamp = Instant.from(SimpleArtifactStoreClientBase.DATE_FORMATTER.parse(created)).toEpochMilli();
		}
	}

	/**
	 * Creates an ItemData object with a timestamp
	 */
	ArtifactStoreItemData(String path, String name, long creationTimestamp, long contentLength) {
		this.path = path;
		this.name = name;
		this.creationTimestamp = creationTimestamp;
		// created is left null, so items built this way are identified only by the timestamp.
		this.created = null;
		this.contentLength = contentLength;
	}

	/**
	 * Returns the size of the item in bytes.
	 */
	public long getContentLength() {
		return contentLength;
	}

	/**
	 * Returns the unix timestamp of the creation of the item.
	 */
	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	/**
	 * Returns the full artifact path of the item.
	 */
	public String getFullPath() {
		// For path "a/b" and name "c.jar" this gives "a/b/c.jar"; no slash is trimmed, so a path
		// ending in "/" yields a double slash.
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
		// contentLength is not compared, so items that differ only in size are equal; hashCode
		// uses the same three fields.
		return creationTimestamp == itemData.creationTimestamp &&
			Objects.equals(path, itemData.path) &&
			Objects.equals(name, itemData.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(path, name, creationTimestamp);
	}

	public boolean isMetadata() {
		return getFullPath().contains(METADATA_MARKER);
	}
}
