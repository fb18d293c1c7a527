/*
 * Holds one page of a Jira project search bound from JSON by Jackson, with paging data.
 */
package com.melnevo.index.issues.jira.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

public record JiraProjectSearchResponse(@JsonProperty("values") JiraProject[] projects,
										@JsonProperty("isLast") boolean isLastPage,
										@JsonProperty("nextPage") @Nullable String nextPage) {

	public Optional<String> getNextPage() {
		return Optional.ofNullable(nextPage);
	}

	public List<JiraProject> getProjects() {
		// Arrays.asList gives a fixed-size view backed by the record's array, so setting an
		// element changes that array.
		return Arrays.asList(projects);
	}
}
