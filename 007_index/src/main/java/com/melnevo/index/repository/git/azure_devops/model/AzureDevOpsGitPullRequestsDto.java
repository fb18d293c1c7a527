/*
 * Wraps the value array of a pull request list response, exposed unchanged through getValues.
 */
package com.melnevo.index.repository.git.azure_devops.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class AzureDevOpsGitPullRequestsDto {
	@JsonProperty("value")
	private List<AzureDevOpsGitPullRequestDto> values;

	public List<AzureDevOpsGitPullRequestDto> getValues() {
		return values;
	}
}
