/*
 * Parses the configuration as a generic ObjectNode tree rather than the holder model. When no
 * branchingConfiguration key exists, it attaches a default with a single catch-all branch entry.
 * JsonSerializationException is wrapped in MigrationException, which is the only checked exception
 * the IJsonMigrator method declares here.
 */
package com.melnevo.index.migration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.MigrationException;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.NonNull;

/**
 * v55:
 * Add default for the `branchingConfiguration` field to the project configuration.
 */
public class ProjectVersion55AddBranchingConfigurationMigration implements IJsonMigrator {
	private static final String BRANCHING_CONFIGURATION_PROPERTY = "branchingConfiguration";

	private static final String BRANCH_CONFIGURATIONS_PROPERTY = "branchConfigurations";
	private static final String BRANCH_PATTERN_PROPERTY = "branchNamePattern";

	private static final String START_DATE_PROPERTY = "startDate";

	@Override
	public @NonNull @Language("JSON") String migrate(@Language("JSON") String projectConfigurationAsJson)
			throws MigrationException {
		try {
			ObjectNode projectConfiguration = JsonUtils.deserializeFromJson(
					projectConfigurationAsJson,
					ObjectNode.class
			);
			// has() is true for any value under the key, including JSON null. In that case the
			// original string is returned unchanged rather than reserialized, so its formatting is
			// kept as it was.
			if (projectConfiguration.has(BRANCHING_CONFIGURATION_PROPERTY)) {
				// If the branching configuration is already present, we do not need to add it again
				return projectConfigurationAsJson;
			}
			ObjectNode branchingConfiguration = createBranchingConfigurationWithNoRestriction();
			projectConfiguration.set(BRANCHING_CONFIGURATION_PROPERTY, branchingConfiguration);
			return JsonUtils.serializeToJSON(projectConfiguration);
		} catch (JsonSerializationException e) {
			throw new MigrationException(e);
		}
	}

	/**
	 * Builds {"branchConfigurations":[{"branchNamePattern":".*","startDate":"no restriction"}]}, a
	 * single entry whose pattern matches every branch name and whose start date places no limit.
	 */
	private static ObjectNode createBranchingConfigurationWithNoRestriction() {
		ObjectMapper mapper = JsonUtils.getObjectMapper();
		ObjectNode branchingConfig = mapper.createObjectNode();
		ArrayNode branchConfigurationsArray = mapper.createArrayNode();
		ObjectNode catchAllBranches = mapper.createObjectNode();
		catchAllBranches
				.set(BRANCH_PATTERN_PROPERTY, mapper.valueToTree(".*"));
		catchAllBranches.set(START_DATE_PROPERTY, mapper.valueToTree("no restriction"));
		branchConfigurationsArray.add(catchAllBranches);
		branchingConfig.set(BRANCH_CONFIGURATIONS_PROPERTY, branchConfigurationsArray);
		return branchingConfig;
	}
}
