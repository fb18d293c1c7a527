package com.melnevo.index.task;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A task of a project: a piece of work (e.g. fixing a set of findings) with its subject, description, people, state,
 * attached findings, code snippets and tags, and the comments written on it (including the automatically documented
 * changes).
 */
@IndexValueClass(containedInBackup = true)
public class Task implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String ID_PROPERTY = "id";
	private static final String SUBJECT_PROPERTY = "subject";
	private static final String AUTHOR_PROPERTY = "author";
	private static final String DESCRIPTION_PROPERTY = "description";
	private static final String ASSIGNEE_PROPERTY = "assignee";
	private static final String CREATED_PROPERTY = "created";
	private static final String UPDATED_PROPERTY = "updated";
	private static final String UPDATED_BY_PROPERTY = "updatedBy";
	private static final String STATUS_PROPERTY = "status";
	private static final String RESOLUTION_PROPERTY = "resolution";
	private static final String FINDINGS_PROPERTY = "findings";
	private static final String TAGS_PROPERTY = "tags";
	private static final String COMMENTS_PROPERTY = "comments";
	private static final String LAST_STATUS_UPDATE_PROPERTY = "lastStatusUpdate";
	private static final String CODE_SNIPPETS_PROPERTY = "codeSnippets";
	private static final String ISSUE_TRACKER_ID_PROPERTY = "issueTrackerId";

	/** The id of the task, unique within its project. */
	@JsonProperty(ID_PROPERTY)
	private int id;

	/** The subject (title) of the task. */
	@JsonProperty(SUBJECT_PROPERTY)
	private String subject;

	/** The user name of the creator. */
	@JsonProperty(AUTHOR_PROPERTY)
	private String author;

	/** The description of the task. */
	@JsonProperty(DESCRIPTION_PROPERTY)
	private @Nullable String description;

	/** The user name of the user the task is assigned to. */
	@JsonProperty(ASSIGNEE_PROPERTY)
	private @Nullable String assignee;

	/** The time of the creation. */
	@JsonProperty(CREATED_PROPERTY)
	private long created;

	/** The time of the last update. */
	@JsonProperty(UPDATED_PROPERTY)
	private long updated;

	/** The user name of the user who updated the task last. */
	@JsonProperty(UPDATED_BY_PROPERTY)
	private @Nullable String updatedBy;

	/** The status of the task. */
	@JsonProperty(STATUS_PROPERTY)
	private ETaskStatus status;

	/** The resolution of the task. */
	@JsonProperty(RESOLUTION_PROPERTY)
	private ETaskResolution resolution;

	/** The findings attached to the task. */
	@JsonProperty(FINDINGS_PROPERTY)
	private @Nullable List<FindingIdWithBranch> findings;

	/** The tags of the task. */
	@JsonProperty(TAGS_PROPERTY)
	private List<String> tags;

	/** The comments on the task, oldest first. */
	@JsonProperty(COMMENTS_PROPERTY)
	private @Nullable List<Comment> comments;

	/** The time the status changed last. */
	@JsonProperty(LAST_STATUS_UPDATE_PROPERTY)
	private long lastStatusUpdate;

	/** The code snippets attached to the task. */
	@JsonProperty(CODE_SNIPPETS_PROPERTY)
	private List<CodeSnippet> codeSnippets;

	/** The id of the issue tracker issue the task is linked to, if any. */
	@JsonProperty(ISSUE_TRACKER_ID_PROPERTY)
	private @Nullable String issueTrackerId;

	/** Creates a task. Missing timestamps count as 0, missing tags and code snippets as none. */
	@JsonCreator
	public Task(@JsonProperty(ID_PROPERTY) int id, @JsonProperty(SUBJECT_PROPERTY) String subject,
			@JsonProperty(AUTHOR_PROPERTY) String author, @JsonProperty(DESCRIPTION_PROPERTY) @Nullable String description,
			@JsonProperty(ASSIGNEE_PROPERTY) @Nullable String assignee, @JsonProperty(CREATED_PROPERTY) @Nullable Long created,
			@JsonProperty(UPDATED_PROPERTY) @Nullable Long updated, @JsonProperty(STATUS_PROPERTY) ETaskStatus status,
			@JsonProperty(RESOLUTION_PROPERTY) ETaskResolution resolution,
			@JsonProperty(FINDINGS_PROPERTY) @Nullable Collection<FindingIdWithBranch> findings,
			@JsonProperty(TAGS_PROPERTY) @Nullable Collection<String> tags,
			@JsonProperty(LAST_STATUS_UPDATE_PROPERTY) @Nullable Long lastStatusUpdate,
			@JsonProperty(CODE_SNIPPETS_PROPERTY) @Nullable Collection<CodeSnippet> codeSnippets) {
		this.id = id;
		this.subject = subject;
		this.author = author;
		this.description = description;
		this.assignee = assignee;
		this.created = orZero(created);
		this.updated = orZero(updated);
		this.status = status;
		this.resolution = resolution;
		this.findings = copyOrNull(findings);
		this.tags = copyOrEmpty(tags);
		this.lastStatusUpdate = orZero(lastStatusUpdate);
		this.codeSnippets = copyOrEmpty(codeSnippets);
	}

	/** Copy constructor. The findings and comments are copied, too. */
	public Task(Task other) {
		this(other.id, other.subject, other.author, other.description, other.assignee, other.created, other.updated,
				other.status, other.resolution, null, other.tags, other.lastStatusUpdate, other.codeSnippets);
		if (other.findings != null) {
			this.findings = CollectionUtils.map(other.findings, FindingIdWithBranch::new);
		}
		this.updatedBy = other.updatedBy;
		this.comments = copyOrNull(other.comments);
		this.issueTrackerId = other.issueTrackerId;
	}

	private static long orZero(@Nullable Long value) {
		if (value == null) {
			return 0;
		}
		return value;
	}

	private static <T> List<T> copyOrEmpty(@Nullable Collection<T> collection) {
		if (collection == null) {
			return new ArrayList<>();
		}
		return new ArrayList<>(collection);
	}

	private static <T> @Nullable List<T> copyOrNull(@Nullable Collection<T> collection) {
		if (collection == null) {
			return null;
		}
		return new ArrayList<>(collection);
	}

	/** Returns the id. */
	public int getId() {
		return id;
	}

	/** Sets the id. */
	public void setId(int id) {
		this.id = id;
	}

	/** Returns the subject. */
	public String getSubject() {
		return subject;
	}

	/** Returns the user name of the author. */
	public String getAuthor() {
		return author;
	}

	/** Sets the user name of the author. */
	public void setAuthor(String author) {
		this.author = author;
	}

	/** Returns the description. */
	public @Nullable String getDescription() {
		return description;
	}

	/** Returns the assignee. */
	public @Nullable String getAssignee() {
		return assignee;
	}

	/** Returns the time of the creation. */
	public long getCreated() {
		return created;
	}

	/** Sets the time of the creation. */
	public void setCreated(long created) {
		this.created = created;
	}

	/** Returns the time of the last update. */
	public long getUpdated() {
		return updated;
	}

	/** Sets the time of the last update. */
	public void setUpdated(long updated) {
		this.updated = updated;
	}

	/** Returns the user name of the user who updated the task last. */
	public @Nullable String getUpdatedBy() {
		return updatedBy;
	}

	/** Sets the user name of the user who updated the task last. */
	public void setUpdatedBy(@Nullable String updatedBy) {
		this.updatedBy = updatedBy;
	}

	/** Returns the status. */
	public ETaskStatus getStatus() {
		return status;
	}

	/** Sets the status. */
	public void setStatus(ETaskStatus status) {
		this.status = status;
	}

	/** Returns the resolution. */
	public ETaskResolution getResolution() {
		return resolution;
	}

	/** Sets the resolution. */
	public void setResolution(ETaskResolution resolution) {
		this.resolution = resolution;
	}

	/** Returns the findings attached to the task (empty if none were set). */
	public List<FindingIdWithBranch> getFindings() {
		if (findings == null) {
			return new ArrayList<>();
		}
		return findings;
	}

	/** Returns the ids of the findings attached to the task. */
	public List<String> getFindingIds() {
		return CollectionUtils.map(getFindings(), FindingIdWithBranch::getFindingId);
	}

	/** Sets the findings attached to the task; {@code null} leaves them out of the JSON form. */
	public void setFindings(@Nullable List<FindingIdWithBranch> findings) {
		this.findings = copyOrNull(findings);
	}

	/** Returns the tags. */
	public List<String> getTags() {
		return tags;
	}

	/** Sets the tags. */
	public void setTags(List<String> tags) {
		this.tags = copyOrEmpty(tags);
	}

	/** Returns the comments on the task, oldest first, or {@code null} if they were left out. */
	public @Nullable List<Comment> getComments() {
		return comments;
	}

	/** Sets the comments on the task; {@code null} leaves them out of the JSON form. */
	public void setComments(@Nullable List<Comment> comments) {
		this.comments = copyOrNull(comments);
	}

	/**
	 * Adds a comment.
	 *
	 * @param changeComment Whether the comment documents changes of the task (instead of being written by a user).
	 */
	public void addComment(String author, long date, String text, boolean changeComment) {
		if (comments == null) {
			comments = new ArrayList<>();
		}
		comments.add(new Comment(author, date, text, changeComment));
	}

	/** Returns the time the status changed last. */
	public long getLastStatusUpdate() {
		return lastStatusUpdate;
	}

	/** Sets the time the status changed last. */
	public void setLastStatusUpdate(long lastStatusUpdate) {
		this.lastStatusUpdate = lastStatusUpdate;
	}

	/** Returns the code snippets. */
	public List<CodeSnippet> getCodeSnippets() {
		return codeSnippets;
	}

	/** Returns the id of the issue tracker issue the task is linked to, or {@code null}. */
	public @Nullable String getIssueTrackerId() {
		return issueTrackerId;
	}

	/** A comment on a task. */
	@IndexValueClass(containedInBackup = true)
	public static class Comment implements Serializable {

		private static final long serialVersionUID = 1L;

		private static final String AUTHOR_PROPERTY = "author";
		private static final String DATE_PROPERTY = "date";
		private static final String TEXT_PROPERTY = "text";
		private static final String CHANGE_COMMENT_PROPERTY = "changeComment";

		/** The user name of the author. */
		@JsonProperty(AUTHOR_PROPERTY)
		private final String author;

		/** The time the comment was written. */
		@JsonProperty(DATE_PROPERTY)
		private final long date;

		/** The text of the comment. */
		@JsonProperty(TEXT_PROPERTY)
		private final String text;

		/** Whether the comment documents changes of the task (instead of being written by a user). */
		@JsonProperty(CHANGE_COMMENT_PROPERTY)
		private final boolean changeComment;

		/** Creates a comment. */
		@JsonCreator
		public Comment(@JsonProperty(AUTHOR_PROPERTY) String author, @JsonProperty(DATE_PROPERTY) long date,
				@JsonProperty(TEXT_PROPERTY) String text, @JsonProperty(CHANGE_COMMENT_PROPERTY) boolean changeComment) {
			this.author = author;
			this.date = date;
			this.text = text;
			this.changeComment = changeComment;
		}

		/** Returns the user name of the author. */
		public String getAuthor() {
			return author;
		}
	}
}
