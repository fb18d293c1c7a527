/*
 * Models a pull request comment thread, both as read from JSON and as built to open a new thread.
 * Jackson uses the five-argument creator, while the path and context constructors build outgoing
 * threads with one comment and an active status, and the single-argument constructor carries only
 * a status. isResolved checks the status against a fixed set. getComments drops deleted comments,
 * while printThreadComments joins the content of every stored comment.
 */
package com.melnevo.index.repository.git.azure_devops.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

public class AzureDevOpsGitPullRequestThreadDto {

	public static final String STATUS_FIXED = "fixed";

	public static final String STATUS_CLOSED = "closed";

	private static final String STATUS_ACTIVE = "active";

	/**
	 * Statuses counted as resolved, so any other status, including active, makes isResolved false.
	 */
	private static final Set<String> RESOLVED_STATES = Set.of(STATUS_FIXED, STATUS_CLOSED, "byDesign", "wontFix");

	@JsonProperty("id")
	private int id;

	@JsonProperty("isDeleted")
	private boolean isDeleted;

	@JsonProperty("threadContext")
	private AzureDevOpsGitThreadContextDto threadContext;

	@JsonProperty("comments")
	private List<AzureDevOpsGitThreadCommentDto> comments;

	@JsonProperty("status")
	private final String status;

	@JsonCreator
	public AzureDevOpsGitPullRequestThreadDto(
			@JsonProperty("id") int id,
			@JsonProperty("isDeleted") boolean isDeleted,
			@JsonProperty("threadContext") AzureDevOpsGitThreadContextDto threadContext,
			@JsonProperty("comments") List<AzureDevOpsGitThreadCommentDto> comments,
			@JsonProperty("status") String status
	) {
		this.id = id;
		this.isDeleted = isDeleted;
		this.threadContext = threadContext;
		this.comments = comments;
		this.status = status;
	}

	/** Create new issue comment thread. */
	public AzureDevOpsGitPullRequestThreadDto(String path, String comment, int startLine, int startColumn, int endLine, int endColumn) {
		// The context constructor adds a leading slash to the path, while id and isDeleted stay at
		// their defaults of zero and false.
		this.threadContext = new AzureDevOpsGitThreadContextDto(path, startLine, startColumn, endLine, endColumn);
		this.comments = Collections.singletonList(new AzureDevOpsGitThreadCommentDto(comment));
		this.status = STATUS_ACTIVE;
	}

	/** Create a new comment thread. */
	public AzureDevOpsGitPullRequestThreadDto(String comment, AzureDevOpsGitThreadContextDto threadContext) {
		this.comments = Collections.singletonList(new AzureDevOpsGitThreadCommentDto(comment));
		this.threadContext = threadContext;
		this.status = STATUS_ACTIVE;
	}

	/** Create a status object corresponding to what this class usually deserializes. */
	public AzureDevOpsGitPullRequestThreadDto(String status) {
		this.status = status;
	}

	public int getId() {
		return id;
	}

	public boolean isDeleted() {
		return isDeleted;
	}

	public boolean isResolved() {
		return RESOLVED_STATES.contains(status);
	}

	public AzureDevOpsGitThreadContextDto getThreadContext() {
		return threadContext;
	}

	public List<AzureDevOpsGitThreadCommentDto> getComments() {
		// Keeps only comments whose isDeleted flag is false, so callers never see removed comments
		// here.
		return CollectionUtils.filter(comments, comment -> !comment.isDeleted());
	}

	public String printThreadComments() {
		StringBuilder builder = new StringBuilder();
		// Ends each comment's content with a newline, so comments "a" and "b" give "a\nb\n";
		// deleted comments are included because the unfiltered list is used.
		comments.forEach(comment -> builder.append(comment.getContent()).append("\n"));
		return builder.toString();
	}

}
