package com.melnevo.core.migration;

import com.fasterxml.jackson.databind.JsonNode;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.util.JsonUtils;

/**
 * {@link IJsonMigrator} that returns a fixed, known result, regardless of the
 * given input.
 */
public class JsonMigratorWithKnownResult implements IJsonMigrator {

	// the result of the migration
	private final @NonNull String resultJson;

	/** Creates a new instance that always returns the given result. */
	public JsonMigratorWithKnownResult(@NonNull String resultJson) {
		// The input passed to migrate is ignored entirely, so this result must already be in the
		// target version's format.
		this.resultJson = resultJson;
	}

	/** Creates a new instance that always returns the given result. */
	public JsonMigratorWithKnownResult(@NonNull JsonNode jsonNode) {
		// Serializing once here means every migrate call returns the same string without
		// re-serializing the node.
		this(JsonUtils.serializeToJSON(jsonNode));
	}

	/** Returns the known result. */
	@Override
	@NonNull
	public String migrate(String json) throws MigrationException {
		return resultJson;
	}
}
