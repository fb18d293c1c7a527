package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A project as Gerrit's projects endpoint lists it. Only the ID is read; the other fields of the entity (name,
 * parent, state, web links, ...) are skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProjectInfo {
	private static final String ID_PROPERTY = "id";

	/**
	 * The URL-encoded project name, e.g. {@code team%2Fapp} for the project {@code team/app}.
	 */
	@JsonProperty(ID_PROPERTY)
	private final String id;

	/** Creates the project with the given URL-encoded name. */
	@JsonCreator
	public ProjectInfo(@JsonProperty(ID_PROPERTY) String id) {
		this.id = id;
	}

	/** Returns the URL-encoded project name. */
	public String getId() { return id; }
}
