/*
 * Holds a mutable list of installation repositories, filled from the JSON "repositories" array or
 * through addAll, and finds entries by full name.
 */
package com.melnevo.core.authenticate.github.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class InstallationRepositories {

	@JsonProperty("repositories")
	private final List<InstallationRepository> repositories;

	public InstallationRepositories() {
		repositories = new ArrayList<>();
	}

	/**
	 * Compares full names ignoring case and returns the first match or an empty Optional;
	 * repositoryName must be non-null because equalsIgnoreCase is called on it.
	 */
	public Optional<InstallationRepository> getRepositoryByFullName(String repositoryName) {
		return repositories.stream().filter(repo -> repositoryName.equalsIgnoreCase(repo.getFullName()))
				.findFirst();
	}

	/**
	 * Returns a snapshot, so later addAll calls do not change it.
	 */
	public ImmutableList<InstallationRepository> getRepositories() {
		return ImmutableList.copyOf(repositories);
	}

	public void addAll(List<InstallationRepository> installationRepositories) {
		this.repositories.addAll(installationRepositories);
	}
}
