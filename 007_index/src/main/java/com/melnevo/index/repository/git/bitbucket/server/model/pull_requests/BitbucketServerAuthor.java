package com.melnevo.index.repository.git.bitbucket.server.model.pull_requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.jetbrains.annotations.TestOnly;

/**
 * The BitbucketServerUser who authored the commit/pullrequest.
 */
public record BitbucketServerAuthor(@JsonProperty("user") BitbucketServerUser user) {

	@JsonCreator
	public BitbucketServerAuthor {
	}

	/**
	 * Used for testing instead of the deserialization
	 */
	@TestOnly
	public BitbucketServerAuthor(String name, String displayName, String emailAddress) {
		// Test data is wrapped in a user the same way deserialized JSON nests it under "user".
		this(new BitbucketServerUser(name, displayName, emailAddress));
	}

}
