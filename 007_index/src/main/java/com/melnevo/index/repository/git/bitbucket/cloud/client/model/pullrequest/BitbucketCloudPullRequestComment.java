/*
 * A pull request comment as exchanged with Bitbucket Cloud: an optional numeric id and a content
 * object holding the raw text.
 */
package com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest;

import com.fasterxml.jackson.annotation.JsonProperty;

public record BitbucketCloudPullRequestComment(@JsonProperty("id") Integer id,
		@JsonProperty("content") BitbucketCloudComment comment) {

	/**
	 * Builds a comment from text alone, leaving the id null.
	 */
	public BitbucketCloudPullRequestComment(String commentContent) {
		this(null, new BitbucketCloudComment(commentContent));
	}

	public String getRawContent() {
		return comment.raw();
	}

	@JsonProperty("id")
	public Integer id() {
		return id;
	}

	@JsonProperty("content")
	public BitbucketCloudComment comment() {
		return comment;
	}
}
