/*
 * Holds one permission entry read from JSON; Jackson fills every field once through the annotated
 * constructor, and the values cannot change afterwards.
 */
package com.melnevo.index.issues.jira.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class JiraPermission {

	@JsonProperty("id")
	private final String id;

	@JsonProperty("key")
	private final String key;

	@JsonProperty("havePermission")
	private final boolean havePermission;

	@JsonCreator
	public JiraPermission(@JsonProperty("id") String id, @JsonProperty("key") String key,
			@JsonProperty("havePermission") boolean havePermission) {
		this.id = id;
		this.key = key;
		this.havePermission = havePermission;
	}

	public String getId() {
		return id;
	}

	/**
	 * Returns the JSON havePermission flag for this entry.
	 */
	public boolean isHavePermission() {
		return havePermission;
	}

}
