/*
 * Maps a repository push webhook body: an event name plus a data payload naming the acting user
 * and the repository. Unlike the pull request event, the event name is exposed through a getter.
 */
package com.melnevo.index.repository.git.bitbucket.cloud.client.model.webhook;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudRepository;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudUser;

public class BitbucketCloudRepositoryPushEvent {

	@JsonProperty("event")
	private String event;

	@JsonProperty("data")
	private BitbucketCloudRepositoryPushEventPayload payload;

	public String getEvent() {
		return event;
	}

	public BitbucketCloudRepositoryPushEventPayload getPayload() {
		return payload;
	}

	/**
	 * Static nested class, so Jackson can create it without an outer instance.
	 */
	public static class BitbucketCloudRepositoryPushEventPayload {
		@JsonProperty("actor")
		private BitbucketCloudUser actor;

		@JsonProperty("repository")
		private BitbucketCloudRepository repository;

		public BitbucketCloudUser getActor() {
			return actor;
		}

		public BitbucketCloudRepository getRepository() {
			return repository;
		}
	}
}
