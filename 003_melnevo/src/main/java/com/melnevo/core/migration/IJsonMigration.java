package com.melnevo.core.migration;

import tools.jackson.databind.node.ObjectNode;

/**
 * A single migration on a JSON file. This simply migrates the JsonNode. Serialization and deserialization are handled
 * by the layer above.
 */
public interface IJsonMigration {

	/**
	 * Mutates the given raw {@link ObjectNode} tree (read from the {@code *.json} file) in place.
	 * @param objectNode The root JSON node. You can mutate the tree – removing, adding or renaming nodes.
	 */
	void migrateJson(ObjectNode objectNode);

}
