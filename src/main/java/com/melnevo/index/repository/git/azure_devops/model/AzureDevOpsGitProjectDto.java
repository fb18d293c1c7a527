package com.melnevo.index.repository.git.azure_devops.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The Azure DevOps project that owns a repository.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AzureDevOpsGitProjectDto {

	@JsonProperty("id")
	private String id;

	@JsonProperty("name")
	private String name;

	/** The id of the project. */
	public String getId() {
		return id;
	}

	/** The name of the project. */
	public String getName() {
		return name;
	}
}
