package com.melnevo.index.repository.tfs.client.model;

import java.util.Arrays;
import java.util.Optional;

/**
 * The kinds of change of a TFVC item, as the Azure DevOps / TFS REST API names them in the comma-separated change
 * type of a change. {@link #toString()} gives the name the API uses.
 */
public enum ETfvcChangeType {

	/** No change. */
	NONE("none"),

	/** The item was added. */
	ADD("add"),

	/** The content of the item was edited. */
	EDIT("edit"),

	/** The encoding of the item was changed. */
	ENCODING("encoding"),

	/** The item was renamed. */
	RENAME("rename"),

	/** The item was deleted. */
	DELETE("delete"),

	/** A deleted item was restored. */
	UNDELETE("undelete"),

	/** The item was branched from another item. */
	BRANCH("branch"),

	/** Changes of another branch were merged into the item. */
	MERGE("merge"),

	/** The item was locked. */
	LOCK("lock"),

	/** A change of the item was rolled back. */
	ROLLBACK("rollback"),

	/** The item is the source of a rename. */
	SOURCE_RENAME("sourceRename"),

	/** The item is the target of a rename. */
	TARGET_RENAME("targetRename"),

	/** A property of the item was changed. */
	PROPERTY("property"),

	/** All kinds of change. */
	ALL("all");

	/** The name of the change type in the REST API. */
	private final String value;

	ETfvcChangeType(String value) {
		this.value = value;
	}

	/** Returns the change type with the given REST API name (ignoring case), or an empty optional if none has it. */
	public static Optional<ETfvcChangeType> getByValue(String value) {
		return Arrays.stream(values()).filter(changeType -> changeType.value.equalsIgnoreCase(value)).findFirst();
	}

	/** Returns the name of the change type in the REST API. */
	@Override
	public String toString() {
		return value;
	}
}
