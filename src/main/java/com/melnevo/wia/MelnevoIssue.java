package com.melnevo.wia;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * An issue (work item) imported from an issue tracker. Custom fields are held as two parallel lists of names and
 * values.
 */
public class MelnevoIssue implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The id of the issue. */
	@JsonProperty("id")
	private final MelnevoIssueId id;

	/** The subject (title). */
	@JsonProperty("subject")
	private @Nullable String subject;

	/** The assignee. */
	@JsonProperty("assignee")
	private @Nullable String assignee;

	/** The author. */
	@JsonProperty("author")
	private @Nullable String author;

	/** The description. */
	@JsonProperty("description")
	private final @Nullable String description;

	/** Creation timestamp (ms). */
	@JsonProperty("created")
	private final long created;

	/** Last update timestamp (ms). */
	@JsonProperty("updated")
	private long updated;

	/** The status as named by the tracker. */
	@JsonProperty("status")
	private @Nullable String status;

	/** Whether the issue is closed. */
	@JsonProperty("closed")
	private boolean closed;

	/** The URL of the issue in the tracker. */
	@JsonProperty("url")
	private final @Nullable String url;

	/** Names of the custom fields, parallel to {@link #additionalFieldValues}. */
	@JsonProperty("additionalFieldNames")
	private final List<String> additionalFieldNames;

	/** Values of the custom fields, parallel to {@link #additionalFieldNames}. */
	@JsonProperty("additionalFieldValues")
	private final List<String> additionalFieldValues;

	/** The id of the parent issue, if any. */
	@JsonProperty("parentId")
	private @Nullable MelnevoIssueId parentId;

	/**
	 * Creates an issue. The parent is given as external id in the same connector as the issue, or {@code null}.
	 */
	public MelnevoIssue(MelnevoIssueId id, @Nullable String subject, @Nullable String assignee, @Nullable String author,
			@Nullable String description, long created, long updated, @Nullable String status, boolean closed,
			@Nullable String url, List<String> additionalFieldNames, List<String> additionalFieldValues,
			@Nullable String parentId) {
		this.id = id;
		this.subject = subject;
		this.assignee = assignee;
		this.author = author;
		this.description = description;
		this.created = created;
		this.updated = updated;
		this.status = status;
		this.closed = closed;
		this.url = url;
		this.additionalFieldNames = new ArrayList<>(additionalFieldNames);
		this.additionalFieldValues = new ArrayList<>(additionalFieldValues);
		if (parentId != null) {
			this.parentId = id.withExternalId(parentId);
		}
	}

	/** Creates an issue only known by id, author and subject (e.g. mentioned in a commit message). */
	public MelnevoIssue(MelnevoIssueId id, long created, @Nullable String author, @Nullable String subject) {
		this(id, subject, null, author, null, created, created, null, false, null, Collections.emptyList(),
				Collections.emptyList(), null);
	}

	/** Creates an issue only known by its id and creation time. */
	public MelnevoIssue(MelnevoIssueId id, long created) {
		this(id, created, null, null);
	}

	/** Copy constructor. */
	public MelnevoIssue(MelnevoIssue other) {
		this.id = other.id;
		this.subject = other.subject;
		this.assignee = other.assignee;
		this.author = other.author;
		this.description = other.description;
		this.created = other.created;
		this.updated = other.updated;
		this.status = other.status;
		this.closed = other.closed;
		this.url = other.url;
		this.additionalFieldNames = new ArrayList<>(other.additionalFieldNames);
		this.additionalFieldValues = new ArrayList<>(other.additionalFieldValues);
		this.parentId = other.parentId;
	}

	/** Returns the id. */
	public MelnevoIssueId getId() {
		return id;
	}

	/** Returns the kind of the issue as shown to users (e.g. in search results). */
	public String getHumanReadableType() {
		return "Issue";
	}

	/** Returns the kind of this work item. */
	public EWorkItemType getWorkItemType() {
		return EWorkItemType.ISSUE;
	}

	/** Returns the uniform path of this item: the root of its work item type, its connector and its external id. */
	public UniformPath getUniformPath() {
		return id.computeUniformPath(getWorkItemType().getUniformPathType());
	}

	/** Returns the internal id as string. */
	public String getIdAsString() {
		return id.getInternalId();
	}

	/** Returns the subject. */
	public @Nullable String getSubject() {
		return subject;
	}

	/** Sets the subject. */
	public void setSubject(@Nullable String subject) {
		this.subject = subject;
	}

	/** Returns the assignee. */
	public @Nullable String getAssignee() {
		return assignee;
	}

	/** Sets the assignee. */
	public void setAssignee(@Nullable String assignee) {
		this.assignee = assignee;
	}

	/** Returns the author. */
	public @Nullable String getAuthor() {
		return author;
	}

	/** Sets the author. */
	public void setAuthor(@Nullable String author) {
		this.author = author;
	}

	/** Returns the description. */
	public @Nullable String getDescription() {
		return description;
	}

	/** Returns the creation timestamp (ms). */
	public long getCreated() {
		return created;
	}

	/** Returns the last update timestamp (ms). */
	public long getUpdated() {
		return updated;
	}

	/** Sets the last update timestamp (ms). */
	public void setUpdated(long updated) {
		this.updated = updated;
	}

	/** Returns the status. */
	public @Nullable String getStatus() {
		return status;
	}

	/** Sets the status. */
	public void setStatus(@Nullable String status) {
		this.status = status;
	}

	/** Returns whether the issue is closed. */
	public boolean isClosed() {
		return closed;
	}

	/** Sets whether the issue is closed. */
	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	/** Returns the URL. */
	public @Nullable String getUrl() {
		return url;
	}

	/** Returns the custom field names (parallel to {@link #getAdditionalFieldValues()}). */
	public List<String> getAdditionalFieldNames() {
		return Collections.unmodifiableList(additionalFieldNames);
	}

	/** Returns the custom field values (parallel to {@link #getAdditionalFieldNames()}). */
	public List<String> getAdditionalFieldValues() {
		return Collections.unmodifiableList(additionalFieldValues);
	}

	/** Returns the value of the custom field with the given name, or {@code null} if the issue has none. */
	public @Nullable String getAdditionalFieldValue(String name) {
		int index = additionalFieldNames.indexOf(name);
		if (index < 0) {
			return null;
		}
		return additionalFieldValues.get(index);
	}

	/** Sets the value of the custom field with the given name, adding the field if missing. */
	public void setCustomField(String name, String value) {
		int index = additionalFieldNames.indexOf(name);
		if (index < 0) {
			additionalFieldNames.add(name);
			additionalFieldValues.add(value);
		} else {
			additionalFieldValues.set(index, value);
		}
	}

	/** Returns the id of the parent issue, if any. */
	public Optional<MelnevoIssueId> getParentId() {
		return Optional.ofNullable(parentId);
	}

	/** Sets the id of the parent issue ({@code null} for none). */
	public void setParentId(@Nullable MelnevoIssueId parentId) {
		this.parentId = parentId;
	}

	@Override
	public String toString() {
		return id + ": " + subject;
	}
}
