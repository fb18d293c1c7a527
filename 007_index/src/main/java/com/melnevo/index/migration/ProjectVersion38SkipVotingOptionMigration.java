/*
 * Deserializes the project configuration and removes the skip-voting option from every connector
 * whose type is not in VOTING_CONNECTOR_LIST, then serializes the result. Connectors whose type is
 * listed keep the option.
 */
package com.melnevo.index.migration;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;

import java.util.Collections;
import java.util.Set;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;

/**
 * Removes the option skip voting on merge requests for non voting connectors
 */
public class ProjectVersion38SkipVotingOptionMigration {

	/**
	 * These are the readable names of the connectors that keep the option; membership is tested
	 * against the connector's type string.
	 */
	private static final Set<String> VOTING_CONNECTOR_LIST = Set.of(ERepositoryConnector.GIT.getReadableName(),
			ERepositoryConnector.BITBUCKET.getReadableName(), ERepositoryConnector.GITHUB.getReadableName(),
			ERepositoryConnector.GITLAB.getReadableName(), ERepositoryConnector.AZURE_DEVOPS_GIT.getReadableName(),
			ERepositoryConnector.SCM_MANAGER.getReadableName(),
			ERepositoryConnector.ARTIFICIAL_MERGE_REQUEST.getReadableName());

	/** Entry point for migration */
	public static String migrate(String json) throws JsonSerializationException {
		ProjectConfigurationHolder holder = JsonUtils.deserializeFromJson(json, ProjectConfigurationHolder.class);
		holder.connectors
				.replaceAll(ProjectVersion38SkipVotingOptionMigration::migrateSkipVotingOption);
		return JsonUtils.serializeToJSON(holder);
	}

	private static ConnectorConfiguration migrateSkipVotingOption(ConnectorConfiguration connectorConfiguration) {
		// There is no other type filter, so any type that is not listed loses the option, whether
		// or not it is a repository connector.
		if (!VOTING_CONNECTOR_LIST.contains(
				connectorConfiguration.getType())) {
			connectorConfiguration.removeOptions(Collections.singleton("Skip Voting on merge requests without relevant changes"));
		}
		return connectorConfiguration;
	}
}
