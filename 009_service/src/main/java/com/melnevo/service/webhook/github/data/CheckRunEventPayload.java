/*
 * Maps a GitHub check run webhook body onto a record whose fields keep the JSON names action,
 * check_run and repository, all three of which GitHubCheckRunEventHandler reads.
 */
package com.melnevo.service.webhook.github.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.github.data.CheckRun;

public record CheckRunEventPayload(@JsonProperty("action") String action,
								   @JsonProperty("check_run") CheckRun checkRun,
								   @JsonProperty("repository") RepositoryPayload repository) {

	/**
	 * Accessors repeat the JsonProperty names so writing the record out uses the same snake_case
	 * keys.
	 */
	@JsonProperty("action")
	@Override
	public String action() {
		return action;
	}

	@JsonProperty("check_run")
	@Override
	public CheckRun checkRun() {
		return checkRun;
	}

	@JsonProperty("repository")
	@Override
	public RepositoryPayload repository() {
		return repository;
	}
}
