package com.melnevo.index.migration.finding;

import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.IJsonMigration;

/**
 * Adds an option with given boolean value to the options of the given analysis profile JSON, unless it is already
 * present.
 */
public class GlobalBooleanOptionAddition implements IJsonMigration {

	private static final String OPTIONS = "options";

	private final boolean value;

	private final String newOptionName;

	public GlobalBooleanOptionAddition(String newOptionName, boolean value) {
		this.newOptionName = newOptionName;
		this.value = value;
	}

	@Override
	public void migrateJson(ObjectNode analysisProfile) {
		// The profile must already contain an "options" object; if it is missing, this call fails.
		ObjectNode options = (ObjectNode) analysisProfile.get(OPTIONS);
		// An existing value is never overwritten, so running this migration twice gives the same
		// result.
		if (options.has(newOptionName)) {
			return;
		}
		options.set(newOptionName, BooleanNode.valueOf(value));
	}

}
