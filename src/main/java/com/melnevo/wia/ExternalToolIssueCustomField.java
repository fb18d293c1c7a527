package com.melnevo.wia;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

import org.jspecify.annotations.Nullable;

/** A custom field of an external issue tracker: its id, readable name, type and, once read, a value. */
public class ExternalToolIssueCustomField implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The id of the field in the tool. */
	@JsonProperty("id")
	private final String id;

	/** The readable name. */
	@JsonProperty("name")
	private final String name;

	/** Whether the field holds user names. */
	@JsonProperty("userName")
	private final boolean userName;

	/** The type of the field as named by the tool. */
	@JsonProperty("type")
	private final @Nullable String type;

	/** The value read for a work item. */
	@JsonProperty("value")
	private @Nullable String value;

	/** Constructor. */
	public ExternalToolIssueCustomField(String id, String name, boolean userName, @Nullable String type) {
		this.id = id;
		this.name = name;
		this.userName = userName;
		this.type = type;
	}

	/** Constructor for a field of unknown type. */
	public ExternalToolIssueCustomField(String id, String name, boolean userName) {
		this(id, name, userName, null);
	}

	/** Returns the ids of the given fields. */
	public static List<String> getIds(List<ExternalToolIssueCustomField> fields) {
		return fields.stream().map(ExternalToolIssueCustomField::getId).toList();
	}

	/** Returns the names of the given fields. */
	public static List<String> getNames(List<ExternalToolIssueCustomField> fields) {
		return fields.stream().map(ExternalToolIssueCustomField::getName).toList();
	}

	/** Returns the id. */
	public String getId() {
		return id;
	}

	/** Returns the readable name. */
	public String getName() {
		return name;
	}

	/** Returns whether the field holds user names. */
	public boolean isUserName() {
		return userName;
	}

	/** Returns the type. */
	public @Nullable String getType() {
		return type;
	}

	/** Returns the value read for a work item, or {@code null} if none was read. */
	public @Nullable String getValue() {
		return value;
	}

	/** Sets the value read for a work item. */
	public void setValue(@Nullable String value) {
		this.value = value;
	}
}
