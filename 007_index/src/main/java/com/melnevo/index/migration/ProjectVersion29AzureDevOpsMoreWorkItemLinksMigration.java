/*
 * Rewrites a project configuration JSON by turning the old boolean parent-link option of Azure
 * DevOps connectors into a link-role option, then serializes the result back to JSON.
 */
package com.melnevo.index.migration;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERequirementsManagementTool;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;

/** Migrates the old boolean Option for the Azure DevOps link type */
public class ProjectVersion29AzureDevOpsMoreWorkItemLinksMigration {

	private static final String OLD_CONFIGURATION_OPTION = "Retrieve parent links";
	private static final String NEW_CONFIGURATION_OPTION = "Included work item link roles";

	/** Migrates the json based on the predefine steps */
	public static String migrate(String json) throws JsonSerializationException {
		ProjectConfigurationHolder projectConfiguration = JsonUtils
				.deserializeFromJson(json, ProjectConfigurationHolder.class);

		for (ConnectorConfiguration connector : projectConfiguration.connectors) {
			// Connectors are matched by their readable type name, and all other types pass through
			// unchanged.
			if (ERequirementsManagementTool.AZURE_DEVOPS.getReadableName()
					.equals(connector.getType())) {
				migrateAzureDevOpsConnectorConfiguration(connector);
			}
		}

		return JsonUtils.serializeToJSON(projectConfiguration);
	}

	private static void migrateAzureDevOpsConnectorConfiguration(ConnectorConfiguration connector) {
		String oldValue = connector.getOptionValue(OLD_CONFIGURATION_OPTION);

		// The old option is dropped whatever its value was.
		connector.removeOption(OLD_CONFIGURATION_OPTION);

		// Boolean.parseBoolean yields false for null or any text other than "true" in any case. So
		// a missing or "false" option adds nothing, and only "true" produces "Parent".
		if (Boolean.parseBoolean(oldValue)) {
			connector.setOptionValue(NEW_CONFIGURATION_OPTION, "Parent");
		}
	}
}
