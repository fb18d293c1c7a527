/*
 * Carries one commit status as a mutable JSON object. Jackson builds it from key and name, setters
 * then fill state, description and url, and each field is written under its annotated property
 * name.
 */
package com.melnevo.index.repository.git.bitbucket.server.model.commit_status;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.jetbrains.annotations.TestOnly;

public class CommitStatus {

	private static final String KEY_PROPERTY = "key";
	private static final String NAME_PROPERTY = "name";

	/**
	 * These three values are the state strings this class names, but setState accepts any string,
	 * not only these.
	 */
	public static final String SUCCESSFUL_STATUS = "SUCCESSFUL";
	public static final String FAILED_STATUS = "FAILED";
	public static final String IN_PROGRESS_STATUS = "INPROGRESS";
	@JsonProperty(KEY_PROPERTY)
	private String key;

	@JsonProperty("parent")
	private String parent;

	@JsonProperty("state")
	private String state;

	@JsonProperty(NAME_PROPERTY)
	private @Nullable String name;

	@JsonProperty("description")
	private String description;

	@JsonProperty("url")
	private String url;

	@JsonCreator
	public CommitStatus(@JsonProperty(KEY_PROPERTY) String key, @JsonProperty(NAME_PROPERTY) @Nullable String name) {
		this.key = key;
		// parent is copied from key here, and no method in this class changes it afterwards.
		this.parent = key;
		this.name = name;
	}

	@TestOnly
	public CommitStatus(String key, String name, String state) {
		this(key, name);
		this.state = state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public @Nullable String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getState() {
		return state;
	}

	public String getKey() {
		return key;
	}
}
