/*
 * Binds a check run's name and head_sha from webhook JSON, exposing the JSON key head_sha as the
 * component headCommitSha.
 */
package com.melnevo.service.webhook.github.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public record CheckRunPayLoad(@JsonProperty("name") String name, @JsonProperty("head_sha") String headCommitSha) {

	@JsonProperty("name")
	@Override
	public String name() {
		return name;
	}

	@JsonProperty("head_sha")
	@Override
	public String headCommitSha() {
		return headCommitSha;
	}
}
