package com.melnevo.index.issues.jira.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Body of a Jira Cloud bulk fetch request, which returns the issues of the given ids or keys (at most 100) with the
 * given fields and expansions.
 *
 * @param issueIdsOrKeys
 *            the ids or keys of the issues to fetch
 * @param expand
 *            the parts of the issues to expand, e.g. "changelog" and "renderedFields"
 * @param fields
 *            the fields to return for each issue
 */
public record JiraBulkFetchIssuesRequestBody(@JsonProperty("issueIdsOrKeys") List<String> issueIdsOrKeys,
		@JsonProperty("expand") List<String> expand, @JsonProperty("fields") List<String> fields) {
}
