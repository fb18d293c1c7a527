package com.melnevo.index.repository.git.azure_devops.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Representation of the context inside the status. Tells which service reported the status.
 */
public class AzureDevOpsGitStatusContextDto {

	@JsonProperty("name")
	private final String name;

	@JsonProperty("genre")
	private final String genre;

	/**
	 * Jackson uses this constructor so the fields stay final.
	 */
	@JsonCreator
	public AzureDevOpsGitStatusContextDto(
			@JsonProperty("name") String name,
			@JsonProperty("genre") String genre
	) {
		this.name = name;
		this.genre = genre;
	}
}
