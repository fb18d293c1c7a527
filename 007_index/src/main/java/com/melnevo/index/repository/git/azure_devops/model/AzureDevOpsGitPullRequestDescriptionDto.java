/*
 * Holds a pull request description in a public final field, which Jackson fills through the
 * annotated constructor and callers can also set when building one to send.
 */
package com.melnevo.index.repository.git.azure_devops.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Class holding description of pull request. */
public class AzureDevOpsGitPullRequestDescriptionDto {

	@JsonProperty(value = "description")
	public final String description;

	@JsonCreator
	public AzureDevOpsGitPullRequestDescriptionDto(@JsonProperty("description") String description) {
		this.description = description;
	}
}
