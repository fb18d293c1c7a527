/*
 * Holds one field description that Jackson reads from JSON. The creator constructor fills id, name
 * and schema, and Jackson sets the custom flag directly on its field. The getters read the
 * schema's type and custom URI straight from that schema.
 */
package com.melnevo.index.issues.jira;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Classes used to parse the constant response of the Jira API when fetching custom field details */
public class FieldDetails {
	@JsonProperty("id")
	private final String id;
	@JsonProperty("name")
	private final String name;
	@JsonProperty("schema")
	private final Schema schema;
	@JsonProperty("custom")
	boolean custom;

	public static class Schema {
		@JsonProperty("type")
		String type;

		@JsonProperty("custom")
		String custom;
	}

	@JsonCreator
	public FieldDetails(@JsonProperty("id") String id, @JsonProperty("name") String name,
			@JsonProperty("schema") Schema schema) {
		this.id = id;
		this.name = name;
		this.schema = schema;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isCustom() {
		return custom;
	}

	/**
	 * Reads through schema without a null check, so callers need hasSchema() to be true first.
	 */
	public String getType() {
		return schema.type;
	}

	public String getCustomUri() {
		return schema.custom;
	}

	public boolean hasSchema() {
		return schema != null;
	}
}
