/*
 * One comment inside a pull request thread. Jackson builds it from four fields through the creator
 * constructor, while the content-only constructor makes a new outgoing comment. The isDeleted flag
 * decides which comments the thread's getComments keeps.
 */
package com.melnevo.index.repository.git.azure_devops.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class AzureDevOpsGitThreadCommentDto {

	@JsonProperty("id")
	private int id;

	@JsonProperty("content")
	private final String content;

	@JsonProperty("parentCommentId")
	private int parentCommentId;

	@JsonProperty("isDeleted")
	private boolean isDeleted;

	@JsonCreator
	public AzureDevOpsGitThreadCommentDto(
			@JsonProperty("content") String content,
			@JsonProperty("id") int id,
			@JsonProperty("parentCommentId") int parentCommentId,
			@JsonProperty("isDeleted") boolean isDeleted
	) {
		this.content = content;
		this.id = id;
		this.parentCommentId = parentCommentId;
		this.isDeleted = isDeleted;
	}

	/**
	 * Leaves id and parentCommentId at zero and isDeleted false, so a newly built comment is never
	 * treated as deleted.
	 */
	public AzureDevOpsGitThreadCommentDto(String content) {
		this.content = content;
	}

	public int getId() {
		return id;
	}

	public String getContent() {
		return content;
	}

	public int getParentCommentId() {
		return parentCommentId;
	}

	public boolean isDeleted() {
		return isDeleted;
	}
}
