/*
 * Describes where a thread is anchored in a file as a path plus start and end positions. Jackson
 * uses the three-argument creator, and the five-int constructor builds the positions from raw line
 * and column numbers.
 */
package com.melnevo.index.repository.git.azure_devops.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Provided class to the API when creating an issue to a pull request. Specifies the place where a comment needs to be inserted
 */
public class AzureDevOpsGitThreadContextDto {

	@JsonProperty("filePath")
	private final String filePath;

	@JsonProperty("rightFileStart")
	private final AzureDevOpsGitFilePositionDto rightFileStart;

	@JsonProperty("rightFileEnd")
	private final AzureDevOpsGitFilePositionDto rightFileEnd;

	@JsonCreator
	public AzureDevOpsGitThreadContextDto(@JsonProperty("filePath") String filePath,
										  @JsonProperty("rightFileStart") AzureDevOpsGitFilePositionDto rightFileStart,
										  @JsonProperty("rightFileEnd") AzureDevOpsGitFilePositionDto rightFileEnd) {
		this.filePath = filePath;
		this.rightFileStart = rightFileStart;
		this.rightFileEnd = rightFileEnd;
	}

	/**
	 * Prefixes the path with a slash, so src/A.java becomes /src/A.java, and a path that already
	 * starts with a slash gets a second one.
	 */
	public AzureDevOpsGitThreadContextDto(String path, int startLine, int startColumn, int endLine, int endColumn) {
		this.filePath = "/" + path;
		this.rightFileEnd = new AzureDevOpsGitFilePositionDto(endLine, endColumn);
		this.rightFileStart = new AzureDevOpsGitFilePositionDto(startLine, startColumn);
	}
}
