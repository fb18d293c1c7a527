/*
 * Wraps the changeEntries array of a response and returns the deserialized list as is, which is
 * null if the field was absent.
 */
package com.melnevo.index.repository.git.azure_devops.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class AzureDevOpsGitIterationChangesDto {
	@JsonProperty("changeEntries")
	private List<AzureDevOpsGitChangeEntryDto> changeEntries;

	public List<AzureDevOpsGitChangeEntryDto> getChangeEntries() {
		return changeEntries;
	}
}
