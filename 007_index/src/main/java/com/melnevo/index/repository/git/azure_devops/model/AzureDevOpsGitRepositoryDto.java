/*
 * Jackson target for a repository with its id, name and remote URL, plus a nested project object.
 */
package com.melnevo.index.repository.git.azure_devops.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AzureDevOpsGitRepositoryDto {
	@JsonProperty("id")
	private String id;
	@JsonProperty("name")
	private String name;
	@JsonProperty("remoteUrl")
	private String remoteUrl;
	@JsonProperty("project")
	private AzureDevOpsGitProjectDto project;

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	public String getRemoteUrl() {
		return remoteUrl;
	}

	/**
	 * Both project getters read from the nested project, so the response must have included it.
	 */
	public String getProjectId() {
		return project.getId();
	}

	public String getProjectName() {
		return project.getName();
	}
}
