/*
 * Record bound from a GitLab merge request JSON object. Its id is taken from the project-scoped
 * iid key, not from a global id, and getPaths reduces the file changes to their new paths.
 */
package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.gitlab.client.model.GitLabUser;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A GitLab merge request.
 */
public record GitLabMergeRequest(
		@JsonProperty("iid") int id,
		@JsonProperty("title") String title,
		@JsonProperty("state") String state,
		@JsonProperty("description") String description,
		@JsonProperty("source_project_id") int sourceProjectId,
		@JsonProperty("target_project_id") int targetProjectId,
		@JsonProperty("source_branch") String sourceBranch,
		@JsonProperty("target_branch") String targetBranch,
		@JsonProperty("sha") String sha,
		@JsonProperty("diff_refs") GitLabDiffRefs diffRefs,
		@JsonProperty("changes") List<GitLabChange> changes,
		@JsonProperty("created_at") String createdAt,
		@JsonProperty("author") GitLabUser author,
		@JsonProperty("updated_at") String updatedAt
) {
	@JsonCreator
	public GitLabMergeRequest {
	}

	/**
	 * Returns an empty set when changes is empty or null, and it is null when the JSON had no
	 * changes key.
	 */
	public Set<String> getPaths() {
		if (changes == null || changes.isEmpty()) {
			return Collections.emptySet();
		}
		// Collecting into a set means a path touched by several changes appears once, and a change
		// without a new path adds a null element.
		return changes.stream().map(GitLabChange::getNewPath).collect(Collectors.toSet());
	}
}
