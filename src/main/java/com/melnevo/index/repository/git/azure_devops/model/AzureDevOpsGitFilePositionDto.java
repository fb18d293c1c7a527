package com.melnevo.index.repository.git.azure_devops.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A position in a file of a pull request thread context: the line and the offset (column) in that line, both
 * starting at 1.
 */
public class AzureDevOpsGitFilePositionDto {

	@JsonProperty("line")
	private final int line;

	@JsonProperty("offset")
	private final int offset;

	@JsonCreator
	public AzureDevOpsGitFilePositionDto(@JsonProperty("line") int line, @JsonProperty("offset") int offset) {
		this.line = line;
		this.offset = offset;
	}
}
