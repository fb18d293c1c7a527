/*
 * Summarizes the project configuration as a project count plus the sets of languages, repository
 * connectors and issue trackers in use, serialized by Jackson.
 */
package com.melnevo.index.usage_data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.model.EIssueTracker;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Set;

public class ProjectConfigurationOverview {

	@JsonProperty("projectCount")
	private final int projectCount;

	/**
	 * Each set starts as an empty EnumSet and has no setter. Callers fill it through the getter,
	 * which returns the live set, so added values appear in the serialized output.
	 */
	@JsonProperty("languages")
	private final Set<ELanguage> languages = EnumSet.noneOf(ELanguage.class);

	@JsonProperty("repositories")
	private final Set<ERepositoryConnector> repositories = EnumSet.noneOf(ERepositoryConnector.class);

	@JsonProperty("issueTrackers")
	private final Set<EIssueTracker> issueTrackers = EnumSet.noneOf(EIssueTracker.class);

	public ProjectConfigurationOverview(int projectCount) {
		this.projectCount = projectCount;
	}

	public Set<ELanguage> getLanguages() {
		return languages;
	}

	public Set<ERepositoryConnector> getRepositories() {
		return repositories;
	}

	public Set<EIssueTracker> getIssueTrackers() {
		return issueTrackers;
	}
}
