/*
 * Holds one page of a Jira search that returns only issue ids, bound from JSON by Jackson; callers
 * read the ids and, until the last page, the token for the next request.
 */
package com.melnevo.index.issues.jira.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.Nullable;

public record JiraIssueIdSearchResponse(
		@JsonProperty("issues") List<JiraIssueId> issues,
		@JsonProperty("isLast") boolean isLastPage,
		@JsonProperty("nextPageToken") @Nullable String nextPageToken) {

	public List<String> getIssueIds() {
		return CollectionUtils.map(issues, JiraIssueId::id);
	}

	public Optional<String> getNextPageToken() {
		// Empty when the response held null or no nextPageToken field.
		return Optional.ofNullable(nextPageToken);
	}

	private record JiraIssueId(@JsonProperty("id") String id) {
	}

}
