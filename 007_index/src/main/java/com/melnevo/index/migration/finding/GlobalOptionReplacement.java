/*
 * Moves the value node stored under one options key to another key, keeping the node itself; if
 * the new key already exists, its value is overwritten.
 */
package com.melnevo.index.migration.finding;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.IJsonMigration;

/**
 * Renames one option in the given analysis profile JSON.
 */
public class GlobalOptionReplacement implements IJsonMigration {

	private static final String OPTIONS = "options";

	private final String oldOptionName;

	private final String newOptionName;

	public GlobalOptionReplacement(String oldOptionName, String newOptionName) {
		this.oldOptionName = oldOptionName;
		this.newOptionName = newOptionName;
	}

	@Override
	public void migrateJson(ObjectNode analysisProfile) {
		ObjectNode options = (ObjectNode) analysisProfile.get(OPTIONS);
		// When the old key is absent nothing changes, so a second run finds no old key and does
		// nothing.
		if (!options.has(oldOptionName)) {
			return;
		}

		JsonNode optionValue = options.get(oldOptionName);
		// Because removal comes before setting, equal old and new names put the value back rather
		// than losing it.
		options.remove(oldOptionName);
		options.set(newOptionName, optionValue);
	}

}
