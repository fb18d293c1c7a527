package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Jackson binds the JSON fields "id" and "message" to the record components, and any other fields
 * of the commit are left out.
 */
public record GitLabCommit(@JsonProperty("id") String id, @JsonProperty("message") String message) {

	/** The id of the commit. */
	@JsonProperty("id")
	@Override
	public String id() {
		return id;
	}

	/** The complete commit message. */
	@JsonProperty("message")
	@Override
	public String message() {
		return message;
	}
}
