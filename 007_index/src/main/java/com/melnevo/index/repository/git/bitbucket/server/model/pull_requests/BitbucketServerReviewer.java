/*
 * Reviewer entry of a pull request, holding only the user object read from the JSON field user.
 */
package com.melnevo.index.repository.git.bitbucket.server.model.pull_requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public record BitbucketServerReviewer(@JsonProperty("user") BitbucketServerUser user) {

	@JsonCreator
	public BitbucketServerReviewer {
	}

	@Override
	@JsonProperty("user")
	public BitbucketServerUser user() {
		return this.user;
	}
}
