package com.melnevo.core.migration;

import org.solmerio.engine.commons.util.JsonUtils;
import org.jspecify.annotations.NonNull;

import tools.jackson.databind.JsonNode;

/**
 * A migrator that simply returns a known result - which shall be returned when you call {@link #migrate(String)}.
 */
public final class JsonMigratorWithKnownResult implements IJsonMigrator {

	private final @NonNull String resultJson;

	/** Constructor. */
	public JsonMigratorWithKnownResult(@NonNull String resultJson) {
		this.resultJson = resultJson;
	}

	/** Constructor. Serializes the given node to the known result. */
	public JsonMigratorWithKnownResult(@NonNull JsonNode jsonNode) {
		this(JsonUtils.serializeToJSON(jsonNode));
	}

	@Override
	public @NonNull String migrate(String json) throws MigrationException {
		// The input is ignored entirely; every call returns the same result fixed at construction.
		return resultJson;
	}
}
