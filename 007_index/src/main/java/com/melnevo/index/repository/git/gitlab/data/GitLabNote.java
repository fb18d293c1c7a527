/*
 * Holds one GitLab comment note bound from JSON. Most fields come straight from their keys. The
 * nested author object is reduced to its username by a private setter, and the timestamp strings
 * stay raw until a getter parses them.
 */
package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

/**
 * A note (i.e. a commentary).
 */
@SuppressWarnings("unused")
public class GitLabNote {

	@JsonProperty("id")
	private long id;

	@JsonProperty("body")
	private String body;

	/**
	 * Has no JSON key of its own and is set only by the author setter below.
	 */
	private String username;

	@JsonProperty("position")
	private GitLabPosition position;

	@JsonProperty("updated_at")
	private String updatedAt;

	@JsonProperty("created_at")
	private String createdAt;

	@JsonProperty("resolved")
	private boolean resolved;

	@JsonProperty("system")
	private boolean system;

	public GitLabNote() {
	}

	public GitLabNote(String body) {
		this.body = body;
	}

	public GitLabNote(String body, GitLabPosition position) {
		this.body = body;
		this.position = position;
	}

	/**
	 * Jackson passes the author object here as a map, and only username is kept; an author without
	 * it leaves username null.
	 */
	@JsonProperty("author")
	private void unpackNameFromNestedObject(Map<String, String> author) {
		username = author.get("username");
	}

	public long getId() {
		return id;
	}

	public String getBody() {
		return body;
	}

	public String getUsername() {
		return username;
	}

	public GitLabPosition getPosition() {
		return position;
	}

	/**
	 * Parses on each call and drops the offset, giving the local time as written; a null or
	 * malformed string throws.
	 */
	public LocalDateTime getUpdatedAt() {
		return LocalDateTime.parse(updatedAt, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
	}

	public LocalDateTime getCreatedAt() {
		return LocalDateTime.parse(createdAt, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
	}

	/** Whether this note references a resolved code discussion. */
	public boolean isResolved() {
		return resolved;
	}

	public boolean isSystemNote() {
		return system;
	}

	@Override
	public String toString() {
		return "GitLabNote{" + "id=" + id + ", body='" + body + '\'' + ", position=" + position + '}';
	}

}
