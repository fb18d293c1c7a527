/*
 * Deserializes the project configuration and, for nine repository connector types, sets "Enable
 * Testing integration for merge requests" from the value of "Enable Test Gap integration for merge
 * requests", then serializes again. Other repository types and non-repository connectors pass
 * through unchanged. The old option is copied, not removed, so both names remain on the migrated
 * connectors.
 */
package com.melnevo.index.migration;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;

import java.util.EnumSet;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;

/**
 * Migrates the {@value #ENABLE_TEST_GAP_INTEGRATION_OPTION_NAME} option to
 * {@value #ENABLE_TESTING_INTEGRATION_OPTION_NAME} option for all repository connectors that previously had the test
 * gap option.
 */
public class ProjectVersion45RepositoryConnectorsAddTestingIntegrationOption {

	private static final String ENABLE_TESTING_INTEGRATION_OPTION_NAME = "Enable Testing integration for merge requests";
	private static final String ENABLE_TEST_GAP_INTEGRATION_OPTION_NAME = "Enable Test Gap integration for merge requests";
	/**
	 * GIT and TFS are repository connectors that are not in this set, so they keep their options
	 * as they are.
	 */
	private static final EnumSet<ERepositoryConnector> CONNECTOR_TYPES_TO_MIGRATE = EnumSet.of(
			ERepositoryConnector.GERRIT, ERepositoryConnector.ARTIFICIAL_MERGE_REQUEST,
			ERepositoryConnector.SCM_MANAGER, ERepositoryConnector.BITBUCKET_SERVER, ERepositoryConnector.GITEA,
			ERepositoryConnector.AZURE_DEVOPS_GIT, ERepositoryConnector.GITLAB, ERepositoryConnector.GITHUB,
			ERepositoryConnector.BITBUCKET);

	/** Entry point for migration */
	public static String migrate(String json) throws JsonSerializationException {
		ProjectConfigurationHolder holder = JsonUtils.deserializeFromJson(json, ProjectConfigurationHolder.class);
		holder.connectors
				.replaceAll(ProjectVersion45RepositoryConnectorsAddTestingIntegrationOption::migrateConnectorConfiguration);

		return JsonUtils.serializeToJSON(holder);
	}

	private static ConnectorConfiguration migrateConnectorConfiguration(ConnectorConfiguration connectorConfiguration) {

		ERepositoryConnector repositoryConnectorType = ERepositoryConnector.findByReadableName(connectorConfiguration.getType());
		// findByReadableName gives null for any type that is not a repository connector, and such
		// connectors are returned before any option is read.
		if (repositoryConnectorType == null) {
			// Skip over non-repository connector types since the option is specific to repositories
			return connectorConfiguration;
		}

		if (CONNECTOR_TYPES_TO_MIGRATE.contains(repositoryConnectorType)) {

			// Boolean.parseBoolean ignores case and returns false for null, so "TRUE" becomes
			// "true", while an absent or unrecognised value becomes "false".
			boolean isTestGapIntegrationEnabled = Boolean.parseBoolean(
					connectorConfiguration.getOptionValue(ENABLE_TEST_GAP_INTEGRATION_OPTION_NAME));

			// The new option is written for every listed connector, even one that never had the
			// old option; in that case it is set to "false".
			connectorConfiguration.setOptionValue(ENABLE_TESTING_INTEGRATION_OPTION_NAME,
					Boolean.toString(isTestGapIntegrationEnabled));
		}

		return connectorConfiguration;
	}
}
