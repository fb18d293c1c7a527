/*
 * Removes one named entry from the profile's options object, and drops the options object itself
 * once it becomes empty.
 */
package com.melnevo.index.migration.finding;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.IJsonMigration;

/**
 * Deletes one option in the given analysis profile JSON.
 */
public class GlobalOptionDeletion implements IJsonMigration {

	private static final String OPTIONS = "options";

	private final String optionName;

	public GlobalOptionDeletion(String optionName) {
		this.optionName = optionName;
	}

	@Override
	public void migrateJson(ObjectNode analysisProfile) {
		ObjectNode options = (ObjectNode) analysisProfile.get(OPTIONS);
		// An absent option leaves the profile untouched, even an already empty options object.
		if (!options.has(optionName)) {
			return;
		}

		options.remove(optionName);
		// Once the last option is removed, the whole options key goes too, so this step never
		// leaves an empty options object behind.
		if (options.isEmpty()) {
			analysisProfile.remove(OPTIONS);
		}
	}

}
