package com.melnevo.index.repository.git.bitbucket.server.model.pull_requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Bitbucket Server user, identified by the JSON field "name", with its display name and email address.
 */
public record BitbucketServerUser(@JsonProperty("name") String name, @JsonProperty("displayName") String displayName,
		@JsonProperty("emailAddress") String emailAddress) {
	@JsonCreator
	public BitbucketServerUser {
	}

	@Override
	@JsonProperty("name")
	public String name() {
		return this.name;
	}
}
