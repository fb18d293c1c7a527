/*
 * Repository data shared by the check run, status, pull request and push payloads: full name and
 * clone URL.
 */
package com.melnevo.service.webhook.github.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public record RepositoryPayload(@JsonProperty("full_name") String fullName,
								@JsonProperty("clone_url") String cloneUrl) {

	@JsonProperty("full_name")
	@Override
	public String fullName() {
		return fullName;
	}

	@JsonProperty("clone_url")
	@Override
	public String cloneUrl() {
		return cloneUrl;
	}
}
