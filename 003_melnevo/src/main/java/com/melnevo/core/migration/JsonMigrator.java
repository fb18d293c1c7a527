package com.melnevo.core.migration;

import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.NonNull;

import tools.jackson.databind.node.ObjectNode;

/**
 * Tool that performs JSON migrations for a specific migration path.
 */
public final class JsonMigrator implements IJsonMigrator {

	private final List<? extends IJsonMigration> migrations;

	/**
	 * Singleton instance to return in case no migration is required.
	 */
	public static final JsonMigrator NO_OP_MIGRATOR = new JsonMigrator();

	/** Constructor. Uses the given migrations. */
	public JsonMigrator(IJsonMigration... migrations) {
		this(Arrays.asList(migrations));
	}

	/** Constructor. Uses the given migrations. */
	public JsonMigrator(List<? extends IJsonMigration> migrations) {
		// The list is kept as given, so later changes to it by the caller are seen here as well.
		this.migrations = migrations;
	}

	/** Migrates the given JSON using the internal migrations in the order provided in the constructor. */
	@Override
	public @NonNull String migrate(@Language("JSON") String json) throws MigrationException {
		try {
			// Only a JSON object at the top level can be migrated; an array or scalar root fails
			// the checked cast.
			ObjectNode objectNode =
					(ObjectNode) CCSMAssert.checkedCast(JsonUtils.deserializeFromJson(json), ObjectNode.class);
			// All migrations mutate the same tree in sequence, so each one sees the changes made
			// by those before it and the order of the list matters.
			for (IJsonMigration migration : migrations) {
				migration.migrateJson(objectNode);
			}
			return JsonUtils.serializeToJSON(objectNode);
		} catch (JsonSerializationException e) {
			throw new MigrationException(e);
		}
	}

	/** Returns the migrations this migrator uses. */
	public UnmodifiableList<? extends IJsonMigration> getMigrations() {
		return CollectionUtils.asUnmodifiable(migrations);
	}

}
