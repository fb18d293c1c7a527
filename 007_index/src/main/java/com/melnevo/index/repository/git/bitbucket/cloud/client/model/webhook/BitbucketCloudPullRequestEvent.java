/*
 * Maps a pull request webhook body: an event name and a data payload holding the acting user, the
 * repository and the pull request. Only the payload is exposed; the event string is read from JSON
 * but has no getter.
 */
package com.melnevo.index.repository.git.bitbucket.cloud.client.model.webhook;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudRepository;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudUser;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest.BitbucketCloudPullRequest;

public class BitbucketCloudPullRequestEvent {
	@JsonProperty("event")
	private String event;

	@JsonProperty("data")
	private BitbucketCloudPullRequestEventPayload payload;

	public BitbucketCloudPullRequestEventPayload getPayload() {
		return payload;
	}

	/**
	 * Static nested class, so Jackson can instantiate it without an enclosing event instance.
	 */
	public static class BitbucketCloudPullRequestEventPayload {
		@JsonProperty("actor")
		private BitbucketCloudUser actor;

		@JsonProperty("repository")
		private BitbucketCloudRepository repository;

		@JsonProperty("pullrequest")
		private BitbucketCloudPullRequest pullRequest;

		public BitbucketCloudPullRequest getPullRequest() {
			return pullRequest;
		}

		public BitbucketCloudUser getActor() {
			return actor;
		}

		public BitbucketCloudRepository getRepository() {
			return repository;
		}
	}
}
