/*
 * Adds a branchingConfiguration object to a project configuration JSON when it has none, allowing
 * every branch name with no start-date restriction. migrate parses the text into a Jackson
 * ObjectNode and leaves it unchanged if the property is already present. Otherwise it inserts the
 * node built by createBranchingConfigurationWithNoRestriction and serializes the tree again.
 */
package com.melnevo.index.migration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.CustomJsonMigrator;
import com.melnevo.core.migration.MigrationException;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.NonNull;

/**
 * <p>
 * Migrates a project configuration from version 55 to 56.
 * </p>
 * <p>
 * This migration adds a default branching configuration.
 * </p>
 */
public class ProjectVersion55AddBranchingConfigurationMigration implements CustomJsonMigrator {

	private static final String BRANCHING_CONFIGURATION_PROPERTY = "branchingConfiguration";
	private static final String BRANCH_CONFIGURATIONS_PROPERTY = "branchConfigurations";
	private static final String BRANCH_PATTERN_PROPERTY = "branchNamePattern";
	private static final String START_DATE_PROPERTY = "startDate";

	/**
	 * Performs the migration to the project configuration JSON.
	 */
	@Override
	@Language("JSON")
	public @NonNull String migrate(@Language("JSON") String json) throws MigrationException {
		try {
			ObjectNode projectConfiguration = JsonUtils.deserializeFromJson(json, ObjectNode.class);

			// Returning the original string rather than a reserialized tree keeps an
			// already-migrated configuration exactly as it was.
			if (projectConfiguration.has(BRANCHING_CONFIGURATION_PROPERTY)) {
				return json;
			}

			ObjectNode branchingConfiguration = createBranchingConfigurationWithNoRestriction();
			projectConfiguration.set(BRANCHING_CONFIGURATION_PROPERTY, branchingConfiguration);

			return JsonUtils.serializeToJSON(projectConfiguration);
		} catch (JsonSerializationException e) {
			// Parse and write failures surface as MigrationException, the only checked exception
			// this method declares.
			throw new MigrationException(e);
		}
	}

	/**
	 * Builds {"branchConfigurations":[{"branchNamePattern":".*","startDate":"no restriction"}]}.
	 * The pattern .* matches any branch name, and startDate is the literal text "no restriction",
	 * not a date value.
	 */
	private static ObjectNode createBranchingConfigurationWithNoRestriction() {
		ObjectMapper mapper = JsonUtils.getObjectMapper();
		ObjectNode branchingConfig = mapper.createObjectNode();
		ArrayNode branchConfigurationsArray = mapper.createArrayNode();

		ObjectNode catchAllBranches = mapper.createObjectNode();
		catchAllBranches.set(BRANCH_PATTERN_PROPERTY, mapper.valueToTree(".*"));
		catchAllBranches.set(START_DATE_PROPERTY, mapper.valueToTree("no restriction"));

		branchConfigurationsArray.add(catchAllBranches);
		branchingConfig.set(BRANCH_CONFIGURATIONS_PROPERTY, branchConfigurationsArray);
		return branchingConfig;
	}

}
