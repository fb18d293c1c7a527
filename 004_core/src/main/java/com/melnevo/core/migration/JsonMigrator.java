package com.melnevo.core.migration;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Given a set of JSON migrations, can perform a migration on one JSON string. */
public class JsonMigrator {

	/** Migrations that change the JSON in place. */
	private final List<? extends IJsonMigration> migrations;

	/** Constructor. */
	public JsonMigrator(IJsonMigration... migrations) {
		this(Arrays.asList(migrations));
	}

	/** Constructor. */
	public JsonMigrator(List<? extends IJsonMigration> migrations) {
		this.migrations = migrations;
	}

	/**
	 * Takes the given JSON and migrates its contents. This will be called with JSON content stored via
	 * {@link MelnevoVersionContainer#toJson(Object, IJsonFileVersion)}.
	 *
	 * @param json the JSON string to deserialize
	 * @return the migrated JSON string
	 */
	public String migrate(String json) throws MigrationException {
		try {
			// The input must be a JSON object at the root; a root array or scalar fails the
			// checked cast.
			ObjectNode objectNode = CCSMAssert.checkedCast(JsonUtils.deserializeFromJson(json), ObjectNode.class);
			// Migrations run in list order on one shared tree, so a later migration sees every
			// earlier change.
			for (IJsonMigration migration : migrations) {
				migration.migrateJson(objectNode);
			}
			return JsonUtils.serializeToJSON(objectNode);
		} catch (JsonSerializationException e) {
			throw new MigrationException(e);
		}
	}

}
