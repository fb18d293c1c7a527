package com.melnevo.index.repository.git.azure_devops.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The item (file or folder) that a change of a pull request iteration concerns.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AzureDevOpsGitChangeItemDto {

	@JsonProperty("path")
	private String path;

	/** The repository path of the item, starting with a slash. */
	public String getPath() {
		return path;
	}
}
