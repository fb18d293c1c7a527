package com.melnevo.index.repository.git.bitbucket.server.model.pull_requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Bitbucket Server user, identified here only by the JSON field "name".
 */
public record BitbucketServerUser(@JsonProperty("name") String name) {
	@JsonCreator
	public BitbucketServerUser {
	}

	@Override
	@JsonProperty("name")
	public String name() {
		return this.name;
	}
}
