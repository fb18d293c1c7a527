/*
 * Deserializes the project configuration and, for every Bitbucket Server connector, writes fixed
 * values for both inline-comment mechanism options before serializing again. The other connectors
 * in the list are returned unchanged.
 */
package com.melnevo.index.migration;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;

/**
 * Sets the options 'Add Detailed Line Comments For Findings as Pull Request Comments' and 'Add Detailed Line Comments
 * For Findings as Code Insights Report' to their default values for Bitbucket Server connectors.
 */
public class ProjectVersion35BitbucketServerMergeRequestAnnotationMechanism {

	/**
	 * Each option name is paired with the boolean written for it: pull request comments are turned
	 * off and the Code Insights report is turned on.
	 */
	private static final String INLINE_COMMENTS_VIA_PULL_REQUEST_COMMENTS = "Add Detailed Line Comments For Findings as Pull Request Comments";
	private static final boolean INLINE_COMMENTS_VIA_PULL_REQUEST_COMMENTS_DEFAULT = false;
	private static final String INLINE_COMMENTS_VIA_CODE_INSIGHTS_REPORT = "Add Detailed Line Comments For Findings as Code Insights Report";
	private static final boolean INLINE_COMMENTS_VIA_CODE_INSIGHTS_REPORT_DEFAULT = true;

	/** Entry point migration */
	public static String migrate(String json) throws JsonSerializationException {
		ProjectConfigurationHolder holder = JsonUtils.deserializeFromJson(json, ProjectConfigurationHolder.class);
		holder.connectors.replaceAll(
				ProjectVersion35BitbucketServerMergeRequestAnnotationMechanism::migrateConnectorConfiguration);
		return JsonUtils.serializeToJSON(holder);
	}

	private static ConnectorConfiguration migrateConnectorConfiguration(ConnectorConfiguration connectorConfiguration) {
		// Only a connector whose type equals the Bitbucket Server readable name is changed; all
		// other types skip both writes.
		if (ERepositoryConnector.BITBUCKET_SERVER.getReadableName().equals(connectorConfiguration.getType())) {
			// Both values are set unconditionally, overwriting whatever the connector held before,
			// and are stored as the strings "false" and "true".
			connectorConfiguration.setOptionValue(INLINE_COMMENTS_VIA_PULL_REQUEST_COMMENTS,
					Boolean.toString(INLINE_COMMENTS_VIA_PULL_REQUEST_COMMENTS_DEFAULT));
			connectorConfiguration.setOptionValue(INLINE_COMMENTS_VIA_CODE_INSIGHTS_REPORT,
					Boolean.toString(INLINE_COMMENTS_VIA_CODE_INSIGHTS_REPORT_DEFAULT));
		}
		return connectorConfiguration;
	}
}
