/*
 * Wraps the value array of a thread list response, mapping JSON value onto the field that
 * getValues returns.
 */
package com.melnevo.index.repository.git.azure_devops.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class AzureDevOpsGitPullRequestThreadsDto {
	@JsonProperty("value")
	private List<AzureDevOpsGitPullRequestThreadDto> values;

	public List<AzureDevOpsGitPullRequestThreadDto> getValues() {
		return values;
	}
}
