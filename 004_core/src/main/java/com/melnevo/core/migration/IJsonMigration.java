package com.melnevo.core.migration;

import com.fasterxml.jackson.databind.node.ObjectNode;

/** Interface for in-place migrations on JSON trees. */
public interface IJsonMigration {

	/**
	 * Takes a JSON object tree and modifies it in-place. This will be called with JSON content stored via
	 * {@link MelnevoVersionContainer#toJson(Object, IJsonFileVersion)}.
	 */
	void migrateJson(ObjectNode json);
}
