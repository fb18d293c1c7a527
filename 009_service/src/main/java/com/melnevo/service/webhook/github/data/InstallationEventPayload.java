/*
 * Binds a GitHub installation event to its action string, the installation and the repositories
 * array. GitHubAppInstallationEventHandler maps that array to full names and stores them when the
 * action is created.
 */
package com.melnevo.service.webhook.github.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.github.dto.GitHubRepository;
import com.melnevo.core.authenticate.github.dto.Installation;

public record InstallationEventPayload(@JsonProperty("action") String action,
									   @JsonProperty("installation") Installation installation,
									   @JsonProperty("repositories") GitHubRepository[] repositories) {

	@JsonProperty("action")
	@Override
	public String action() {
		return action;
	}

	@JsonProperty("installation")
	@Override
	public Installation installation() {
		return installation;
	}

	/**
	 * The array field itself is returned, so callers share it with the record.
	 */
	@JsonProperty("repositories")
	@Override
	public GitHubRepository[] repositories() {
		return repositories;
	}
}
