/*
 * Jackson target for a commit, holding its id and an optional committer object that getCommitter
 * returns as null when the response omits it.
 */
package com.melnevo.index.repository.git.azure_devops.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.checkerframework.checker.nullness.qual.Nullable;

public class AzureDevOpsGitCommitDto {

	@JsonProperty("commitId")
	private String commitId;

	@JsonProperty("committer")
	private @Nullable AzureDevOpsGitUserDateDto committer;

	public String getCommitId() {
		return commitId;
	}

	public @Nullable AzureDevOpsGitUserDateDto getCommitter() {
		return committer;
	}
}
