package com.melnevo.index.migration;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;

/**
 * Migrates the test gap integration options for all repository connectors:
 * <ul>
 *     <li>The option {@code Enable Test Gap Badges} takes the value of the option {@code Enable Test Gap integration
 *     for merge requests}, if that is set.</li>
 *     <li>The name of the option {@code Detailed Line Comments Limit} has been changed to {@code Detailed Line Comments
 *     Limit for Findings}</li>
 * </ul>
 */
public class ProjectVersion42TestGapIntegrationOptionsMigration {

	private static final String TEST_GAP_INTEGRATION_OPTION_NAME = "Enable Test Gap integration for merge requests";
	private static final String TEST_GAP_BADGE_OPTION_NAME = "Enable Test Gap Badges";
	private static final String NEW_FINDINGS_LIMIT_NAME = "Detailed Line Comments Limit for Findings";
	private static final String OLD_FINDINGS_LIMIT_NAME = "Detailed Line Comments Limit";

	/** Entry point for migration */
	public static String migrate(String json) throws JsonSerializationException {
		ProjectConfigurationHolder holder = JsonUtils.deserializeFromJson(json, ProjectConfigurationHolder.class);
		holder.connectors
				.replaceAll(
						ProjectVersion42TestGapIntegrationOptionsMigration::migrateConnectorConfiguration);

		return JsonUtils.serializeToJSON(holder);
	}

	private static ConnectorConfiguration migrateConnectorConfiguration(ConnectorConfiguration connectorConfiguration) {
		// Looking up by readable name gives null for any type that is not a repository connector.
		ERepositoryConnector repositoryConnectorType = ERepositoryConnector.findByReadableName(connectorConfiguration.getType());
		if (repositoryConnectorType == null) {
			// Skip over non-repository connector types since the options are specific to repositories
			return connectorConfiguration;
		}

		String findingsCommentLimit = connectorConfiguration.getOptionValue(OLD_FINDINGS_LIMIT_NAME);
		if (findingsCommentLimit != null) {
			// The old limit is moved under its new name only when present, so the value survives
			// the rename.
			connectorConfiguration.removeOption(OLD_FINDINGS_LIMIT_NAME);
			connectorConfiguration.setOptionValue(NEW_FINDINGS_LIMIT_NAME, findingsCommentLimit);
		}

		String enableTestGapIntegration = connectorConfiguration.getOptionValue(TEST_GAP_INTEGRATION_OPTION_NAME);
		// The badge option copies the integration value only when one is set, overwriting any
		// badge value already there; the integration option itself is kept.
		if (enableTestGapIntegration != null) {
			connectorConfiguration.setOptionValue(TEST_GAP_BADGE_OPTION_NAME, enableTestGapIntegration);
		}

		return connectorConfiguration;
	}
}
