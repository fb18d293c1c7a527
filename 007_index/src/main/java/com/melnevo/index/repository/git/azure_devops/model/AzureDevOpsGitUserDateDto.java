/*
 * Record carrying a single date string, kept as text and not parsed.
 */
package com.melnevo.index.repository.git.azure_devops.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public record AzureDevOpsGitUserDateDto(
		@JsonProperty("date") String date
) { }
