/*
 * Rewrites a project configuration JSON so each connector with the old Bitbucket Server type is
 * replaced by a new Data Center connector carrying the same options. migrate deserializes the
 * JSON, maps each connector through renameBitbucketConnectorType with replaceAll, and serializes
 * the result.
 */
package com.melnevo.index.migration;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;

import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;

/**
 * Migrates {@code melnevo.json} to version 49.
 * <p>
 * In this version, the connector type of Bitbucket was changed. All configured Bitbucket Server connectors are
 * changed to Bitbucket Data Center connectors.
 */
public class ProjectVersion49RenameBitbucketServerToDataCenter {

	/**
	 * The same type string that version 48 matches, so connectors it migrated are renamed here.
	 */
	private static final String OLD_CONNECTOR_TYPE = "Bitbucket Server (On-Premise)";
	private static final String NEW_CONNECTOR_TYPE = "Bitbucket Data Center (On-Premise)";

	public static String migrate(String json) throws JsonSerializationException {
		ProjectConfigurationHolder projectConfiguration = JsonUtils.deserializeFromJson(json,
				ProjectConfigurationHolder.class);

		projectConfiguration.connectors.replaceAll(
				ProjectVersion49RenameBitbucketServerToDataCenter::renameBitbucketConnectorType);

		return JsonUtils.serializeToJSON(projectConfiguration);
	}

	private static ConnectorConfiguration renameBitbucketConnectorType(
			ConnectorConfiguration connectorConfiguration) {
		// equals is called on the constant, so a null type returns the connector untouched.
		if (!OLD_CONNECTOR_TYPE.equals(connectorConfiguration.getType())) {
			return connectorConfiguration;
		}

		ConnectorConfiguration migratedConfig = new ConnectorConfiguration(
				NEW_CONNECTOR_TYPE,
				"Repository identifier"
		);

		// requireNonNull throws NullPointerException when the old connector has no options map,
		// which aborts the whole migration.
		for (Map.Entry<String, String> option : Objects.requireNonNull(connectorConfiguration.getOptions()).entrySet()) {
			migratedConfig.setOptionValue(option.getKey(), option.getValue());
		}

		// Only the option entries are carried into the new connector.
		return migratedConfig;


	}
}
