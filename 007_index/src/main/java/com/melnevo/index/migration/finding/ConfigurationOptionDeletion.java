/*
 * Removes the old option from the analysis group that the base class located during init, and
 * drops that group as well once no options remain in it.
 */
package com.melnevo.index.migration.finding;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Migration for deleting a configuration option.
 */
public class ConfigurationOptionDeletion extends ConfigurationOptionMigrationBase {

	public ConfigurationOptionDeletion(String optionName, String analysisGroup) {
		super(optionName, analysisGroup);
	}

	@Override
	protected void doMigrateJson(ObjectNode analysisProfile) {
		removeOption(oldOptionName);
	}
}
