/*
 * Keeps only the repository of a push event; no other key of the body is bound here.
 */
package com.melnevo.service.webhook.github.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public record PushEventPayload(@JsonProperty("repository") RepositoryPayload repository) {

	@JsonProperty("repository")
	@Override
	public RepositoryPayload repository() {
		return repository;
	}
}
