/*
 * Renames connector option keys and identifier option names through a fixed table, leaving names
 * that aren't in the table as they are. replaceAll swaps each list element for a newly built
 * ConnectorConfiguration, so the holder's connector list must be modifiable.
 */
package com.melnevo.index.migration;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;

import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.intellij.lang.annotations.Language;

/**
 * v56: Renames all "repository identifier", "repository name" options to the more descriptive "connector identifier" and "repository path".
 */
public class ProjectVersion56RenameRepositoryIdentifierAndConnectorOptions {

	/**
	 * Keys must match exactly, including case. "Repository name" becomes "Repository Path", while
	 * "repository name" is left as it is.
	 */
	private static final Map<String, String> OPTION_NAME_RENAMES = Map.of(
			"Repository identifier", "Connector Identifier",
			"Repository name", "Repository Path",
			"Prepend repository identifier", "Prepend Connector Identifier",
			"Issue Connector identifier", "Issue Connector Identifier",
			"Requirements Connector identifier", "Requirements Connector Identifier",
			"SCA Connector identifier", "SCA Connector Identifier"
	);

	public static String migrate(@Language("JSON") String projectConfigurationJson) throws JsonSerializationException {
		ProjectConfigurationHolder holder =
				JsonUtils.deserializeFromJson(projectConfigurationJson, ProjectConfigurationHolder.class);

		holder.connectors.replaceAll(ProjectVersion56RenameRepositoryIdentifierAndConnectorOptions::renameConnectorOptions);

		return JsonUtils.serializeToJSON(holder);
	}

	/**
	 * Only the type, the identifier option name and the options are carried into the new object.
	 */
	private static ConnectorConfiguration renameConnectorOptions(ConnectorConfiguration connectorConfiguration) {
		String identifierOptionName = connectorConfiguration.getIdentifierOptionName();
		// The identifier option name goes through the same table, so it stays consistent with the
		// renamed option key it points to.
		String newIdentifierOptionName = OPTION_NAME_RENAMES.getOrDefault(identifierOptionName, identifierOptionName);
		ConnectorConfiguration migratedConfig = new ConnectorConfiguration(connectorConfiguration.getType(), newIdentifierOptionName);
		// requireNonNull throws NullPointerException for a connector whose options map is null,
		// which aborts the whole migration.
		for (var option : Objects.requireNonNull(connectorConfiguration.getOptions()).entrySet()) {
			// If an old and a new name are both present, they map to the same key in the new
			// configuration.
			String optionName = OPTION_NAME_RENAMES.getOrDefault(option.getKey(), option.getKey());
			migratedConfig.setOptionValue(optionName, option.getValue());
		}
		return migratedConfig;
	}

}
