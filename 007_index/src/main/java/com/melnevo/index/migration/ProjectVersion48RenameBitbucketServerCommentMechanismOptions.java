/*
 * Rewrites a project configuration JSON so that Bitbucket Server connectors carry their two
 * comment-mechanism options under new names. The old values are kept, or fixed defaults are used
 * when they are absent. migrate deserializes the JSON, passes each connector through
 * migrateConnectorConfiguration via replaceAll, and serializes the result. Connectors of other
 * types pass through unchanged.
 */
package com.melnevo.index.migration;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;

import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;

/** Migrates {@code melnevo.json} to version 48. */
public class ProjectVersion48RenameBitbucketServerCommentMechanismOptions {

	private static final String OLD_PULL_REQUEST_COMMENTS_OPTION_NAME = "Add Detailed Line Comments For Findings as Pull Request Comments";
	private static final String OLD_CODE_INSIGHTS_REPORT_COMMENTS_OPTION_NAME = "Add Detailed Line Comments For Findings as Code Insights Report";

	private static final String NEW_PULL_REQUEST_COMMENTS_OPTION_NAME = "Add Detailed Line Comments For Findings and Test Gaps as Pull Request Comments";
	private static final String NEW_CODE_INSIGHTS_REPORT_COMMENTS_OPTION_NAME = "Add Detailed Line Comments For Findings and Test Gaps as Code Insights Report";

	/**
	 * Written as strings through Boolean.toString, so an absent option becomes "false" here and
	 * "true" for the code insights report.
	 */
	private static final boolean PULL_REQUEST_COMMENTS_DEFAULT = false;
	private static final boolean CODE_INSIGHTS_REPORT_COMMENTS_DEFAULT = true;
	private static final String BITBUCKET_SERVER_CONNECTOR_TYPE = "Bitbucket Server (On-Premise)";

	public static String migrate(String json) throws JsonSerializationException {
		ProjectConfigurationHolder projectConfiguration =
				JsonUtils.deserializeFromJson(json, ProjectConfigurationHolder.class);

		projectConfiguration.connectors.replaceAll(
				ProjectVersion48RenameBitbucketServerCommentMechanismOptions::migrateConnectorConfiguration);

		return JsonUtils.serializeToJSON(projectConfiguration);
	}

	private static ConnectorConfiguration migrateConnectorConfiguration(
			ConnectorConfiguration connectorConfiguration) {

		// equals is called on the constant, so a connector with a null type is skipped rather than
		// throwing.
		if (BITBUCKET_SERVER_CONNECTOR_TYPE.equals(connectorConfiguration.getType())) {

			// When the old option is missing, getOptionValue yields null and the new option gets
			// "false"; an existing old value such as "true" is copied verbatim.
			connectorConfiguration.setOptionValue(NEW_PULL_REQUEST_COMMENTS_OPTION_NAME,
					Optional.ofNullable(connectorConfiguration.getOptionValue(OLD_PULL_REQUEST_COMMENTS_OPTION_NAME))
							.orElse(Boolean.toString(PULL_REQUEST_COMMENTS_DEFAULT))
			);

			connectorConfiguration.setOptionValue(NEW_CODE_INSIGHTS_REPORT_COMMENTS_OPTION_NAME,
					Optional.ofNullable(connectorConfiguration.getOptionValue(OLD_CODE_INSIGHTS_REPORT_COMMENTS_OPTION_NAME))
							.orElse(Boolean.toString(CODE_INSIGHTS_REPORT_COMMENTS_DEFAULT))
			);

			// The old keys are removed only after both values have been read; removing them first
			// would make both new options fall back to their defaults.
			connectorConfiguration.removeOptions(Set.of(
					OLD_PULL_REQUEST_COMMENTS_OPTION_NAME,
					OLD_CODE_INSIGHTS_REPORT_COMMENTS_OPTION_NAME
			));
		}
		// The same instance is returned, modified in place.
		return connectorConfiguration;
	}
}
