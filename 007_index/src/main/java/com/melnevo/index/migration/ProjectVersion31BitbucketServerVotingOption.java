/*
 * Folds the Bitbucket Server "Vote as build status" option into the general voting option of each
 * matching connector, then serializes the configuration back to JSON.
 */
package com.melnevo.index.migration;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;

/**
 * Merges the old Bitbucket Server option "Vote as build status" into the general voting option.
 */
public class ProjectVersion31BitbucketServerVotingOption {

	private static final String GENERAL_VOTE_OPTION_NAME = "Enable Voting for Findings";
	private static final String VOTE_AS_BUILD_STATUS_OPTION_NAME = "Vote as build status";

	/** Migrates the JSON, changing where Bitbucket's option to vote as build status is saved */
	public static String migrate(String json) throws JsonSerializationException {
		ProjectConfigurationHolder projectConfiguration = JsonUtils
				.deserializeFromJson(json, ProjectConfigurationHolder.class);

		// replaceAll updates the connector list in place. The mapping returns the same object it
		// was given, so the list keeps its instances.
		projectConfiguration.connectors.replaceAll(ProjectVersion31BitbucketServerVotingOption::migrateConnectorConfiguration);

		return JsonUtils.serializeToJSON(projectConfiguration);
	}

	private static ConnectorConfiguration migrateConnectorConfiguration(
			ConnectorConfiguration connectorConfiguration) {
		if (ERepositoryConnector.BITBUCKET_SERVER.getReadableName().equals(connectorConfiguration.getType())) {
			boolean isVotingEnabled = Boolean.parseBoolean(connectorConfiguration.getOptionValue(
					GENERAL_VOTE_OPTION_NAME));
			boolean isVotingAsCommitStatusEnabled = Boolean.parseBoolean(connectorConfiguration.getOptionValue(
					VOTE_AS_BUILD_STATUS_OPTION_NAME));

			// Voting stays on only if both flags parse as true. For example, general "true" with
			// build status "false" or missing becomes "false". A missing general option also
			// writes "false" explicitly.
			boolean oldValue = isVotingEnabled && isVotingAsCommitStatusEnabled;
			connectorConfiguration.removeOption(VOTE_AS_BUILD_STATUS_OPTION_NAME);
			connectorConfiguration.setOptionValue(GENERAL_VOTE_OPTION_NAME, Boolean.toString(oldValue));
		}

		return connectorConfiguration;
	}

}
