/*
 * Jackson target for one change entry, pairing a changed item with its change-type string, which
 * is kept as raw text.
 */
package com.melnevo.index.repository.git.azure_devops.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AzureDevOpsGitChangeEntryDto {
	@JsonProperty("item")
	private AzureDevOpsGitChangeItemDto item;
	@JsonProperty("changeType")
	private String changeType;

	public AzureDevOpsGitChangeItemDto getChangeItem() {
		return item;
	}

	public String getChangeType() {
		return changeType;
	}
}
