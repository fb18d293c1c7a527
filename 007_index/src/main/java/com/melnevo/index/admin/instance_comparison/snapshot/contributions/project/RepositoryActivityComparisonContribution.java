/*
 * Holds a project's repository log entries as a serializable comparison contribution that Jackson
 * rebuilds through the annotated constructor. It exposes no keyed values, so the entries travel
 * with the snapshot but add nothing to value-by-value comparison.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.IInstanceComparisonValue;
import com.melnevo.index.repository.RepositoryLogEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Contains the repository log entries of a project.
 */
@IndexValueClass
public class RepositoryActivityComparisonContribution extends ProjectComparisonContributionBase {

	private static final long serialVersionUID = 1L;

	private static final String REPOSITORY_LOG_ENTRIES_PROPERTY = "repositoryLogEntries";

	@JsonProperty(REPOSITORY_LOG_ENTRIES_PROPERTY)
	private final List<RepositoryLogEntry> repositoryLogEntries;

	@JsonCreator
	public RepositoryActivityComparisonContribution(@JsonProperty("contributor") String contributor,
													@JsonProperty("project") String project,
													@JsonProperty(REPOSITORY_LOG_ENTRIES_PROPERTY) List<RepositoryLogEntry> repositoryLogEntries) {
		super(contributor, project);
		// Copies the list so later changes to the caller's list do not alter the stored entries. A
		// null list fails here.
		this.repositoryLogEntries = new ArrayList<>(repositoryLogEntries);
	}

	@Override
	public Map<String, ? extends IInstanceComparisonValue> getValues() {
		// Returns an empty map, so the log entries never produce a keyed difference.
		return Collections.emptyMap();
	}
}
